/*
 * Hosts the test-browsing screens in one container and swaps them by a mode code, with a side
 * drawer of categories and a yearly subscription purchase. onCreate reads the intent extras for
 * list position, category and an optional test list, starts billing, and then shows either the
 * load-all screen or one category's tests. Each public init method sets the static CODE_FRAGMENT
 * and calls initFragment, which builds the matching fragment and replaces the container.
 * onBackPressed reads the same code together with ITEM_POSITION to decide where back leads.
 * onResume rebuilds the drawer from DataRepository and refreshes the subscription status there,
 * which the billing callbacks also update.
 */
package com.velmeto.app.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeto.app.DEecrypt.DecryptModel;
import com.velmeto.app.R;
import com.velmeto.app.adapters.CategoriesAdapter;
import com.velmeto.app.audio.AudioListActivity;
import com.velmeto.app.fragments.BuyGoldStatus_DialogFragment;
import com.velmeto.app.fragments.LoadFullFragment;
import com.velmeto.app.fragments.ResultFragment;
import com.velmeto.app.fragments.ResultProcessingFragment;
import com.velmeto.app.fragments.SelectCategoryFragment;
import com.velmeto.app.fragments.TestDescriptionFragment;
import com.velmeto.app.fragments.TestFragment;
import com.velmeto.app.fragments.TestsByCategoryFragment;
import com.velmeto.app.repository.DataRepository;
import com.velmeto.app.util.AppF;
import com.velmeto.app.util.AppTypeFace;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Активити вывода списка тестов
 */
public class TestsListActivity extends FragmentActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, BuyGoldStatus_DialogFragment.OnGoldListener {
    /**
     * This instance's fragment manager; the billing callback uses it to find the description
     * fragment.
     */
    private FragmentManager fragmentManager;
    private DrawerLayout drawerLayout;
    private ExpandableListView drawerList;
    private View drawerView;
    private TextView headerText;
    /**
     * Static, so the current screen code outlives this instance and is shared with any other
     * instance. Every init method sets it before calling initFragment, and both initFragment and
     * onBackPressed switch on it.
     */
    private static int CODE_FRAGMENT = -1;
    /**
     * Static category id from the last drawer child click. onBackPressed compares it with
     * AppF.ALL_TESTS_INDEX to choose between the full category list and that category's tests.
     */
    private static int ITEM_POSITION = 0;
    /**
     * List position handed to the category and tests fragments through setListPositionShow. It is
     * read from the "position" extra, set by initTestDescriptionFragment, reset to 0 on a drawer
     * click and written back to the intent on restart.
     */
    private int ITEM_CLICK = 0;
    private View rootView, headerView;
    private int idCategory;
    /**
     * Non-null only when the launching intent carried a "test_list" extra. It selects the load-all
     * screen in onCreate and keeps onResume from finishing when the repository has no categories.
     */
    private ArrayList<String> testList;
    BillingProcessor bp;
    /**
     * Set only by onBillingInitialized; onBuyClick uses bp only once this is true.
     */
    boolean readyBP = false;
    DecryptModel decrypt = new DecryptModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categories_list);

        initUI();

        // Must be set before any initFragment call below; initUI only wires listeners, which fire
        // later.
        fragmentManager = getSupportFragmentManager();

        ITEM_CLICK = getIntent().getIntExtra("position", 0);

        idCategory = getIntent().getIntExtra("category", 0);

        testList = null;
        Serializable s = getIntent().getSerializableExtra("test_list");
        // The extra is cast unchecked to a list of strings; without the extra testList stays null.
        if (s != null) testList = (ArrayList<String>) s;

        // Billing starts before the first fragment is shown, and readyBP stays false until its
        // initialized callback runs.
        initBilling();

        if (testList != null) {
            initLoadFullFragment();
        } else {
            initTestByCategoryFragment(idCategory);
        }
    }

    private void initUI() {
        // Switches to the load-all screen with the current testList, which is null when the
        // activity was opened for a category.
        findViewById(R.id.button_load).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initLoadFullFragment();
                drawerLayout.closeDrawers();
            }
        });

        findViewById(R.id.llActionBarLeftButton).setOnClickListener(this);
        drawerView = findViewById(R.id.cat_view);
        drawerList = (ExpandableListView) findViewById(R.id.lvDrawerList);
        drawerList.setOnChildClickListener(this);
        drawerList.setOnGroupClickListener(this);
        drawerLayout = (DrawerLayout) findViewById(R.id.dlCategories);
        rootView = findViewById(R.id.flDrawerContainer);

        // The toggle serves only as a drawer listener, so that the content slides along with the
        // drawer.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            private float lastTranslate = 0.0f;

            @SuppressLint("NewApi")
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The offset runs from 0 to 1, so a 300 px wide list at half-open moves the
                // content 150 px.
                float moveFactor = (drawerList.getWidth() * slideOffset);
                // From Honeycomb on, the view is moved directly. Older versions use a zero-length
                // animation from the last offset that keeps its end state, so lastTranslate must
                // be updated on every call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    rootView.setTranslationX(moveFactor);
                } else {
                    TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
                    anim.setDuration(0);
                    anim.setFillAfter(true);
                    rootView.startAnimation(anim);
                    lastTranslate = moveFactor;
                }
            }
        };
        drawerLayout.setDrawerListener(mDrawerToggle);

        headerText = (TextView) findViewById(R.id.tvActionBarTitle);
        headerView = findViewById(R.id.llHeader);
        headerView.setVisibility(View.VISIBLE);
    }


    /**
     * Replaces the single container with a new fragment chosen by CODE_FRAGMENT and tagged with
     * the matching AppF name, so it can be found later, as the billing callback does for the
     * description. parametr is a category id for the tests list and a test id for the test and
     * description screens; the other cases ignore it. Nothing is added to the back stack, so back
     * navigation comes from onBackPressed.
     */
    private void initFragment(int parametr) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (CODE_FRAGMENT) {

            case AppF.FRAGMENT_CATEGORY: //Главный лист категорий (список)
                SelectCategoryFragment selectCategoryFragment = new SelectCategoryFragment();
                selectCategoryFragment.setListPositionShow(ITEM_CLICK);
                transaction.replace(R.id.flFragmentContainer, selectCategoryFragment, AppF.FRAGMENT_CATEGORY_S);
                break;
            case AppF.FRAGMENT_TESTS: //Список тестов выбранной категории
                TestsByCategoryFragment testsByCategoryFragment = new TestsByCategoryFragment();
                testsByCategoryFragment.setIdCategoryParameter(parametr);
                testsByCategoryFragment.setListPositionShow(ITEM_CLICK);
                transaction.replace(R.id.flFragmentContainer, testsByCategoryFragment, AppF.FRAGMENT_TESTS_S);
                break;
            case AppF.FRAGMENT_TEST_ITEM: //Выбранный тест
                TestFragment testFragment = new TestFragment();
                testFragment.setIdTestParameter(parametr);
                transaction.replace(R.id.flFragmentContainer, testFragment, AppF.FRAGMENT_TEST_ITEM_S);
                break;
            case AppF.FRAGMENT_RESULT: //Результат
                ResultFragment resultFragment = new ResultFragment();
                transaction.replace(R.id.flFragmentContainer, resultFragment, AppF.FRAGMENT_RESULT_S);
                break;

            case AppF.FRAGMENT_DESCRIPTION: //Описание теста
                TestDescriptionFragment testDescriptionFragment = new TestDescriptionFragment();
                testDescriptionFragment.setIdTestParameter(parametr);
                transaction.replace(R.id.flFragmentContainer, testDescriptionFragment, AppF.FRAGMENT_DESCRIPTION_S);
                break;

            case AppF.FRAGMENT_PROCESSING: //Результат обработанный
                ResultProcessingFragment resultProcessingFragment = new ResultProcessingFragment();
                transaction.replace(R.id.flFragmentContainer, resultProcessingFragment, AppF.FRAGMENT_PROCESSING_S);
                break;

            case AppF.FRAGMENT_LOAD_FULL: //Загрузить все
                LoadFullFragment loadFullFragment = LoadFullFragment.newInstance(testList);
                transaction.replace(R.id.flFragmentContainer, loadFullFragment, AppF.FRAGMENT_LOAD_FULL_S);
                break;
        }
        transaction.commit();
    }


    /**
     * With end set, restarts this activity with its own intent, adding the current list position
     * and category and dropping a load screen's test list. The new instance reopens that
     * category's list there.
     */
    public void initSelectCategoryFragment(boolean end) {
        if (end) {
            // Reuses the launching intent, so extras not overwritten here keep their values.
            Intent intent = getIntent();
            intent.putExtra("position", ITEM_CLICK);
            intent.putExtra("category", idCategory);
            intent.removeExtra("test_list");
            startActivity(intent);
            // Finishing leaves only the restarted instance.
            finish();
        } else {
            CODE_FRAGMENT = AppF.FRAGMENT_CATEGORY;
            initFragment(-1);
        }
    }


    public void completeLoading() {
        Intent intent = new Intent(this, IndexActivity.class);
        // With CLEAR_TOP, an IndexActivity already in the task is brought forward and the
        // activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    public void cancelLoading() {
        // Cancelling the load shows the full category list in place.
        CODE_FRAGMENT = AppF.FRAGMENT_CATEGORY;
        initFragment(-1);
    }


    private void initTestByCategoryFragment(int idCategory) {
        CODE_FRAGMENT = AppF.FRAGMENT_TESTS;
        // Records the category so that a restart through initSelectCategoryFragment(true) reopens
        // it.
        this.idCategory = idCategory;
        initFragment(idCategory);
    }


    public void initTestFragment(int idTest) {
        CODE_FRAGMENT = AppF.FRAGMENT_TEST_ITEM;
        initFragment(idTest);
    }


    public void initResultFragment() {
        CODE_FRAGMENT = AppF.FRAGMENT_RESULT;
        initFragment(-1);
    }


    public void initTestDescriptionFragment(int idTest, int position) {
        // Stores the clicked list position so that returning to a list can show it there.
        ITEM_CLICK = position;
        CODE_FRAGMENT = AppF.FRAGMENT_DESCRIPTION;
        initFragment(idTest);
    }


    public void initLoadFullFragment() {
        CODE_FRAGMENT = AppF.FRAGMENT_LOAD_FULL;
        initFragment(-1);
    }


    public void initResultProcessingFragment() {
        CODE_FRAGMENT = AppF.FRAGMENT_PROCESSING;
        initFragment(-1);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // With neither categories in the repository nor a test list there is nothing to show, so
        // the activity replaces its intent and finishes.
        if (DataRepository.getInstance().getCategories() == null && testList == null) {
            setIntent(new Intent(TestsListActivity.this, IndexActivity.class));
            this.finish();
        } else {
            // The adapter is rebuilt on every resume from the current repository data, so the
            // drawer reflects any changes.
            CategoriesAdapter categoriesAdapter = new CategoriesAdapter(this,
                    DataRepository.getInstance().getCategories(), DataRepository.getInstance().getCategoriesAudio());
            drawerList.setAdapter(categoriesAdapter);

            headerText.setTypeface(AppTypeFace.getTypeFace(this, AppTypeFace.REGULAR));

            if (bp != null) {
                // Reloads owned purchases. This path passes isSubscribed only after it returned
                // true, so it can set the gold status to true but never clear it.
                if (bp.loadOwnedPurchasesFromGoogle()) {
                    List<String> l = bp.listOwnedSubscriptions();
                    for (String s : l) {
                        if (s.equals("wisdom_year_subscription")) {
                            if (bp.isSubscribed("wisdom_year_subscription")) {
                                DataRepository.getInstance().setSubscribeGoldStatus(bp.isSubscribed("wisdom_year_subscription"));
                            }
                        }
                    }
                }
            }

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.llActionBarLeftButton: //открыть дровер категорий
                drawerLayout.openDrawer(drawerView);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back from a list screen leaves the activity. From a test, result or description it
        // returns to the list chosen by ITEM_POSITION: all categories when it equals
        // ALL_TESTS_INDEX, otherwise that category's tests. Until a drawer child is clicked
        // ITEM_POSITION is 0, so 0 is used as the category. Processing and load-all fall to the
        // default case.
        switch (CODE_FRAGMENT) {
            case AppF.FRAGMENT_CATEGORY:
                super.onBackPressed();
                break;

            case AppF.FRAGMENT_TESTS:
                super.onBackPressed();
                break;

            case AppF.FRAGMENT_TEST_ITEM:
                if (ITEM_POSITION == AppF.ALL_TESTS_INDEX) {
                    initSelectCategoryFragment(false);
                } else {
                    initTestByCategoryFragment(ITEM_POSITION);
                }
                break;

            case AppF.FRAGMENT_RESULT:
                if (ITEM_POSITION == AppF.ALL_TESTS_INDEX) {
                    initSelectCategoryFragment(false);
                } else {
                    initTestByCategoryFragment(ITEM_POSITION);
                }
                break;


            case AppF.FRAGMENT_DESCRIPTION:
                if (ITEM_POSITION == AppF.ALL_TESTS_INDEX) {
                    initSelectCategoryFragment(false);
                } else {
                    initTestByCategoryFragment(ITEM_POSITION);
                }
                break;
            default:
                super.onBackPressed();
                break;
        }
    }


    @Override
    public void onDestroy() {
        // Releases the billing connection before the superclass teardown.
        if (bp != null) bp.release();
        super.onDestroy();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Each child view carries a tag map whose "id" entry is the category id. The entry must be
        // present, since unboxing a null throws.
        Map<String, Integer> m = (Map<String, Integer>) v.getTag();
        int idCategory = m.get("id");

        ITEM_POSITION = idCategory;
        // The newly chosen list is shown from position 0.
        ITEM_CLICK = 0;
        if (idCategory == AppF.ALL_TESTS_INDEX) {
            initSelectCategoryFragment(false);
        } else {
            initTestByCategoryFragment(idCategory);
        }

        headerView.setVisibility(View.VISIBLE);

        drawerLayout.closeDrawers();

        // For group 2 the container is still replaced first; then AudioListActivity opens with the
        // child position as "i" and this activity finishes.
        switch (groupPosition) {
            case 2://Audio
                Intent intent = new Intent(this, AudioListActivity.class);
                intent.putExtra("i", childPosition);
                startActivity(intent);
                this.finish();
                break;
        }
        return true;
    }


    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                long id) {
        // Group 0 closes the activity and consumes the click. Other groups return false, so the
        // list expands or collapses them as usual.
        boolean result = false;
        switch (groupPosition) {

            case 0://інфо
                this.finish();
                result = true;
                break;
        }
        return result;
    }


    public void onBuyDialog() {
        BuyGoldStatus_DialogFragment buyGoldStatus_DialogFragment = new BuyGoldStatus_DialogFragment();
        // Uses the platform fragment manager, not the support one held in fragmentManager.
        buyGoldStatus_DialogFragment.show(getFragmentManager(), "tag");
    }


    @Override
    public void onBuyClick() {
        // Before onBillingInitialized, a toast reports that there is no store connection. An
        // already subscribed user gets the gold status set to true instead of a new purchase flow.
        if (!readyBP) {
            Toast.makeText(this, R.string.dontConnectInPlayMarket, Toast.LENGTH_LONG).show();
        } else {
            if (!bp.isSubscribed("wisdom_year_subscription")) {
                bp.subscribe(this, "wisdom_year_subscription");
            } else {
                if (bp.isSubscribed("wisdom_year_subscription")) {
                    DataRepository.getInstance().setSubscribeGoldStatus(bp.isSubscribed("wisdom_year_subscription"));
                }
            }
        }
    }


    private void initBilling() {
        // The processor receives a string from DecryptModel.decrypt and a null second argument.
        // Its handler reacts to a completed purchase and to initialization, and leaves restores
        // and errors empty.
        bp = new BillingProcessor(this, decrypt.decrypt("JdWVj6bZm8ZVu4dTVY6UXokikgqsMr05wFcZ3lQgWyTwix7noUWnVqKV4agYNBuSQX7fWY+H4UH1VGlhBKDVq8f0+NvsyXeywFwvcHTnK+Bnsk3ZuZpEGnhmIuBiOc32BFdXtOJKNBkIhSfEfZHHFzGWz3WZUSgcfrSV0eviTJ9aiB2DP03lrLs7lw1qa80CaEfytNv0W/yTHO5F8ukqYRAkqb1O7+bZdUgdsEdNN78XeS0aYW9E6hBiJHxO8a1uRtT8uc5BRyrcyRIxzD4Fosi9QGAQ3Y6vKAFT3p7qS9H9CiH30ZA+iU2klBtm44e3v3XsHphENHaQypTEkuF+wVNADIove/ftRciTkMOZh/joglYpmFjAqH7dWZ4yXgipVXJgHYR+Li+9bQO3c737RJd8gLW7FDeesCqFG9zyqbS1IyIiza5Zki+Oh7thxBfB5Sh8T1zllfY41VpXbsPlh9RW3NeNw5DvK66d59mYrsElInnI2J2lZ2U5dyBQKW4eC3RP80btUGVeHsFEoWcozQ=="), null, new BillingProcessor.IBillingHandler() {

            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                if (productId.equals("wisdom_year_subscription")) {
                    DataRepository.getInstance().setSubscribeGoldStatus(bp.isSubscribed("wisdom_year_subscription"));

                    // After the purchase, a description fragment found by its tag is unlocked in
                    // place: the gold flag is cleared, the default button restored and the file
                    // loaded from the repository.
                    Fragment f = fragmentManager.findFragmentByTag(AppF.FRAGMENT_DESCRIPTION_S);
                    if (f != null && f instanceof TestDescriptionFragment) {
                        ((TestDescriptionFragment) f).isNeedGold = false;
                        ((TestDescriptionFragment) f).initDefaultButton();
                        ((TestDescriptionFragment) f).loadFile(DataRepository.getInstance());
                    }
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
            }

            @Override
            public void onBillingInitialized() {
                readyBP = true;
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // bp handles its own purchase results first; any result it does not claim goes to the
        // superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
