/*
 * Shows audio categories as swipeable tabs, each a grid of audio items, and holds paid items
 * behind a yearly subscription. onCreate wires the side drawer and starts LoadTask, whose result
 * goes to show(), which builds the ViewPager and stores the category list that onItemClick later
 * searches. Tapping an item opens PlayerActivity for free items or for subscribers, otherwise the
 * buy dialog, whose onBuyClick drives the billing processor. Subscription state lives in
 * DataRepository's gold flag, which onResume, the billing callbacks and onBuyClick set from
 * isSubscribed once the subscription is found.
 */
package com.velmeto.app.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velmeto.app.DEecrypt.DecryptModel;
import com.velmeto.app.GlobalCategoryActivity;
import com.velmeto.app.R;
import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.adapters.CategoriesAdapter;
import com.velmeto.app.audio.entity.Audio;
import com.velmeto.app.audio.entity.AudioCategory;
import com.velmeto.app.audio.player.PlayerActivity;
import com.velmeto.app.audio.service.MediaManager;
import com.velmeto.app.audio.tabs.SlidingTabLayout;
import com.velmeto.app.fragments.BuyGoldStatus_DialogFragment;
import com.velmeto.app.http.ConnectionException;
import com.velmeto.app.repository.DataRepository;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioListActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, View.OnClickListener,
        BuyGoldStatus_DialogFragment.OnGoldListener {
    /**
     * Categories shown in the pager; null until show() runs, and onItemClick searches it for the
     * tapped audio's category.
     */
    private List<AudioCategory> list;
    private LoadTask loadTask;
    private View rootView;
    private ProgressBar progressBar;
    private SlidingTabLayout tabLayout;
    private ViewGroup mainView;
    private ViewPager viewPager;
    /**
     * Bitmaps keyed by Audio, filled only through addBitmap and read through getBitmap.
     */
    private Map<Audio, Bitmap> bitmapMap = new HashMap<>();

    private DrawerLayout drawerLayout;
    private ExpandableListView drawerList;
    private View drawerView;
    /**
     * Written in onItemClick together with the matching intent extras; static, so shared across
     * instances and readable without the intent.
     */
    public static AudioCategory categoryA;
    public static int positionA;
    /**
     * Stays null when the user already had gold status at onCreate, because initBilling is then
     * skipped.
     */
    BillingProcessor bp;
    /**
     * Becomes true only in onBillingInitialized; until then onBuyClick shows a toast instead of
     * subscribing.
     */
    boolean readyBP = false;

    DecryptModel decrypt = new DecryptModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_list);
        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.hide();
        if (!DataRepository.getInstance().isSubscribeGoldStatus()) {
            initBilling();

        }
        findViewById(R.id.llActionBarLeftButton).setOnClickListener(this);
        drawerView = findViewById(R.id.cat_view);
        drawerList = (ExpandableListView) findViewById(R.id.lvDrawerList);
        drawerLayout = (DrawerLayout) findViewById(R.id.dlCategories);
        rootView = findViewById(R.id.root);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
                R.string.drawer_close) {
            // Offset reached by the previous slide event, used as the start of the next animation
            // on the pre-Honeycomb path.
            private float lastTranslate = 0.0f;

            @Override
            @SuppressLint("NewApi")
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Shift the content along with the opening drawer
                float moveFactor = (drawerList.getWidth() * slideOffset);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    rootView.setTranslationX(moveFactor);
                } else {
                    // Older APIs lack setTranslationX, so a zero-length animation that keeps its
                    // end state is used instead; it starts from lastTranslate so each frame
                    // continues from the last position.
                    TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
                    anim.setDuration(0);
                    anim.setFillAfter(true);
                    rootView.startAnimation(anim);

                    lastTranslate = moveFactor;
                }
            }

        };
        // The toggle serves here only as the drawer listener that drives the slide effect above.
        drawerLayout.setDrawerListener(mDrawerToggle);
        drawerList.setOnChildClickListener(this);
        drawerList.setOnGroupClickListener(this);

        mainView = (ViewGroup) findViewById(R.id.pager);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.blue));
        tabLayout.setViewPager(viewPager);
        // Loads categories off the UI thread; the pager is built only when the result arrives.
        loadList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume from the repository, so the drawer reflects the repository's
        // current contents.
        final CategoriesAdapter adapter = new CategoriesAdapter(this,
                DataRepository.getInstance().getCategories(), DataRepository.getInstance().getCategoriesAudio());
        drawerList.setAdapter(adapter);
        staticStopService();
        if (!DataRepository.getInstance().isSubscribeGoldStatus() && bp != null) {
            // Reloads owned purchases and, if the yearly subscription is among them and
            // isSubscribed confirms it, stores gold status; nothing here sets the flag back to
            // false.
            if (bp.loadOwnedPurchasesFromGoogle())
                for (String str : bp.listOwnedSubscriptions()) {
                    Log.e("onResume", "Restore sub " + str);
                    if (str.equals("wisdom_year_subscription")) {
                        if (bp.isSubscribed("wisdom_year_subscription")) {
                            Log.e("onResume", "Purchased GOLD");
                            DataRepository.getInstance().setSubscribeGoldStatus(bp.isSubscribed("wisdom_year_subscription"));
                        }
                    }
                }
        }
    }

    /**
     * Created on the main thread with the activity, so the posted Runnables run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Repeats the stop at 0.5 s, 1 s and 2 s after the call, so playback that starts within that
     * window is stopped as well.
     */
    private void staticStopService() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MediaManager.staticStop(AudioListActivity.this);
            }
        }, 500);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MediaManager.staticStop(AudioListActivity.this);
            }
        }, 1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MediaManager.staticStop(AudioListActivity.this);
            }
        }, 2000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops playback whenever this screen leaves the foreground, in addition to the delayed
        // stops posted on resume.
        MediaManager.staticStop(this);
        // Pauses Glide's requests tied to this activity.
        Glide.with(this).onStop();
    }

    private void loadList() {
        // A cancelled AsyncTask skips onPostExecute, so only the newest load can reach show().
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new LoadTask(this);
        loadTask.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AudioListAdapter adapter = (AudioListAdapter) parent.getAdapter();
        final Audio audio = adapter.getItem(position);
        // Type 0 is free and type 1 needs gold status; type 1 without gold, or any other type,
        // falls through to the buy dialog.
        if (audio.getType() == 0 || (audio.getType() == 1 && DataRepository.getInstance().isSubscribeGoldStatus())) {
            Intent intent = new Intent(this, PlayerActivity.class);

            // The player is only opened when the audio's category is known
            for (AudioCategory cat : list)
                if (cat.getId().equals(audio.getCategory())) {
                    intent.putExtra("audio_group", cat);
                    categoryA=cat;
                    // Index within the tapped grid, which is that category's audio list, so the
                    // player gets the category plus the item's place in it.
                    intent.putExtra("audio_position", position);
                    positionA=position;
                    startActivity(intent);
                    break;
                }
        } else
            new BuyGoldStatus_DialogFragment().show(getFragmentManager(), "tag");
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // Drawer child views carry a Map tag whose "id" holds an Integer; a missing key would fail
        // with a NullPointerException on unboxing.
        Map<String, Object> map = (Map<String, Object>) v.getTag();
        int idCategory = (Integer) map.get("id");
        // Group 1 opens that category's tests and closes this screen. Group 2 switches to tab
        // childPosition, once the list has loaded. Other groups do nothing.
        switch (groupPosition) {
            case 1:
                Intent intent = new Intent(this, TestsListActivity.class);
                intent.putExtra("category", idCategory);
                startActivity(intent);
                finish();
                break;
            case 2:
                if (viewPager != null)
                    viewPager.setCurrentItem(childPosition);
                drawerLayout.closeDrawers();
                break;
        }
        // Returning true marks every child click handled, including those in groups that do
        // nothing.
        return true;
    }

    /**
     * Only group 0 is consumed: it opens the global category screen and finishes this one. Other
     * groups return false, so the list expands or collapses them as usual.
     */
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        boolean b = false;
        switch (groupPosition) {
            case 0:
                Intent intent = new Intent(this, GlobalCategoryActivity.class);
                startActivity(intent);
                b = true;
                finish();
                break;
        }
        return b;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llActionBarLeftButton:
                drawerLayout.openDrawer(drawerView);
                break;
        }
    }

    /**
     * Category load: onPreExecute and onPostExecute run on the UI thread around the background
     * fetch. A null result makes onPostExecute call loadList again at once, so loading repeats
     * until data arrives.
     */
    private class LoadTask extends AsyncTask<Void, Void, List<AudioCategory>> {
        private Context context;

        private LoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<AudioCategory> doInBackground(Void... args) {
            List<AudioCategory> list = null;
            try {
                list = DataRepository.getInstance().getCategoriesAudio();
            } catch (ConnectionException ignored) {
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<AudioCategory> list) {
            progressBar.setVisibility(View.GONE);
            super.onPostExecute(list);
            if (list != null) {
                show(list);
                // The pager area becomes visible only after show() has attached an adapter.
                mainView.setVisibility(View.VISIBLE);
            } else {
                loadList();
            }
        }
    }

    public void addBitmap(Audio audio, Bitmap bitmap) {
        bitmapMap.put(audio, bitmap);
    }

    public Bitmap getBitmap(Audio audio) {
        return bitmapMap.get(audio);
    }

    /**
     * Stores the list for onItemClick, builds the pager, opens the tab given by the intent extra
     * "i" (0 when absent) and then binds the tab strip to the now non-null pager.
     */
    private void show(List<AudioCategory> list) {
        this.list=list;
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(list);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps one page on each side alive; pages further away are removed through destroyItem
        // and rebuilt through instantiateItem.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);

        int i = getIntent().getIntExtra("i", 0);
        viewPager.setCurrentItem(i);
        tabLayout.setViewPager(viewPager);
        tabLayout.setVisibility(View.VISIBLE);
    }

    public class SectionsPagerAdapter extends PagerAdapter {
        private final List<AudioCategory> list;
        /**
         * Number of upcoming getItemPosition calls that report POSITION_NONE; for example 2 makes
         * the next two queried pages be dropped and recreated on the following
         * notifyDataSetChanged.
         */
        private int changing;

        public SectionsPagerAdapter(List<AudioCategory> list) {
            this.list = list;
        }

        @Override
        public int getItemPosition(Object object) {
            if (changing > 0) {
                changing--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return list.get(position).getName();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a fresh grid and AudioListAdapter over that category's audio, with
            // this activity handling item clicks; the returned view is also the key object that
            // isViewFromObject compares.
            View view = getLayoutInflater().inflate(R.layout.item_audio_list_pager, container, false);
            GridView listView = (GridView) view.findViewById(R.id.list_view);
            AudioListAdapter adapter = new AudioListAdapter(AudioListActivity.this, list.get(position).getAudioList());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(AudioListActivity.this);
            // An empty selector drawable replaces the grid's default pressed highlight.
            listView.setSelector(new StateListDrawable());
            adapter.notifyDataSetChanged();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }


    /**
     * Creates the billing processor with a handler that keeps DataRepository's gold flag and
     * readyBP in step with billing events.
     */
    private void initBilling() {
        bp = new BillingProcessor(this, decrypt.decrypt("JdWVj6bZm8ZVu4dTVY6UXokikgqsMr05wFcZ3lQgWyTwix7noUWnVqKV4agYNBuSQX7fWY+H4UH1VGlhBKDVq8f0+NvsyXeywFwvcHTnK+Bnsk3ZuZpEGnhmIuBiOc32BFdXtOJKNBkIhSfEfZHHFzGWz3WZUSgcfrSV0eviTJ9aiB2DP03lrLs7lw1qa80CaEfytNv0W/yTHO5F8ukqYRAkqb1O7+bZdUgdsEdNN78XeS0aYW9E6hBiJHxO8a1uRtT8uc5BRyrcyRIxzD4Fosi9QGAQ3Y6vKAFT3p7qS9H9CiH30ZA+iU2klBtm44e3v3XsHphENHaQypTEkuF+wVNADIove/ftRciTkMOZh/joglYpmFjAqH7dWZ4yXgipVXJgHYR+Li+9bQO3c737RJd8gLW7FDeesCqFG9zyqbS1IyIiza5Zki+Oh7thxBfB5Sh8T1zllfY41VpXbsPlh9RW3NeNw5DvK66d59mYrsElInnI2J2lZ2U5dyBQKW4eC3RP80btUGVeHsFEoWcozQ=="), null,
                new BillingProcessor.IBillingHandler() {
                    @Override
                    public void onProductPurchased(String productId, TransactionDetails details) {
                        Log.e("Purchase", "Purchased " + productId+" - "+details.productId);
                        // Only the yearly subscription changes gold status; other product ids are
                        // just logged.
                        if (productId.equals("wisdom_year_subscription")) {
                            Log.e("Purchase", "Purchased GOLD");
                            DataRepository.getInstance().setSubscribeGoldStatus(bp.isSubscribed("wisdom_year_subscription"));
                        }
                    }

                    @Override
                    public void onPurchaseHistoryRestored() {
                        Log.e("Purchase", "HistoryRestored ");
                        // Same check as in onResume, run when the purchase history has been
                        // restored.
                        if (bp.loadOwnedPurchasesFromGoogle())
                            for (String str : bp.listOwnedSubscriptions()) {
                                Log.e("Purchase", "Restore sub " + str);
                                if (str.equals("wisdom_year_subscription")) {
                                    if (bp.isSubscribed("wisdom_year_subscription")) {
                                        Log.e("Purchase", "Purchased GOLD");
                                        DataRepository.getInstance().setSubscribeGoldStatus(bp.isSubscribed("wisdom_year_subscription"));
                                    }
                                }
                            }
                    }

                    @Override
                    public void onBillingError(int errorCode, Throwable error) {
                        Log.e("Purchase", "onBillingError ");
                    }

                    @Override
                    public void onBillingInitialized() {
                        readyBP = true;
                    }

                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets first claim on the result of its purchase flow; anything it
        // does not handle goes to the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // bp exists only when initBilling ran, so release is guarded.
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBuyClick() {
        Log.e("Purchase","isSubs "+bp.isSubscribed("wisdom_year_subscription"));
        Log.e("Purchase","Details "+bp.getSubscriptionListingDetails("wisdom_year_subscription"));
        Log.e("Purchase","TransactionDetails "+bp.getSubscriptionTransactionDetails("wisdom_year_subscription"));
        if (!readyBP)
            Toast.makeText(this, R.string.dontConnectInPlayMarket, Toast.LENGTH_LONG).show();
        else if (!bp.isSubscribed("wisdom_year_subscription")) {
            bp.subscribe(this, "wisdom_year_subscription");
        } else {
            if (bp.isSubscribed("wisdom_year_subscription"))
                DataRepository.getInstance().setSubscribeGoldStatus(bp.isSubscribed("wisdom_year_subscription"));
        }
    }
}
