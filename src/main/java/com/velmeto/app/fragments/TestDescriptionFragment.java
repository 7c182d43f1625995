/*
 * Shows the title, picture and description of the repository's current test, and a button that
 * either starts the test or, for a gold test without a gold subscription, asks the hosting
 * activity for a purchase dialog. onResume fills the views, which onCreateView must have created
 * first. For tests that may be started, it calls loadFile, which downloads the test archive
 * through DataService unless the preview file is already in the external cache. While the download
 * runs, a self-rescheduling runnable advances the progress bar. Two broadcast receivers,
 * registered just before the download, stop the runnable and either reveal the button or hide it
 * with an error toast; onDestroyView stops the runnable and unregisters them.
 */
package com.velmeto.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeto.app.R;
import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.repository.DataRepository;
import com.velmeto.app.services.DataService;
import com.velmeto.app.util.AppTypeFace;
import com.velmeto.app.util.CheckConnection;
import com.bumptech.glide.Glide;

import java.io.File;

public class TestDescriptionFragment extends Fragment implements View.OnClickListener {


    private ImageView bgImageView;
    private TextView tvDescriptionTitle;
    private TextView tvDescription;
    private ProgressBar progressBar;
    private Button goNext;
    /**
     * -1 means no test was set, and onResume then leaves every view untouched.
     */
    private int idTestParameter = -1;
    private BroadcastReceiver finishError;
    private BroadcastReceiver finishSuccess;
    private Handler handler = new Handler();
    /**
     * Advances the bar by 10 and posts itself again after 500 ms, so it keeps running until one of
     * the receivers or onDestroyView removes it; after five ticks the bar has gained 50.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            progressBar.incrementProgressBy(10);
            handler.postDelayed(this, 500);
        }
    };
    /**
     * Read by onClick to choose between starting the test and opening the purchase dialog;
     * recomputed on each onResume that has a test id.
     */
    public boolean isNeedGold = false;
    /**
     * Set by the first loadFile call that passes its guard, so later onResume calls never start a
     * second download or register the receivers twice.
     */
    private boolean isStartLoad = false;

    private void initReceivers() {
        finishSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.removeCallbacks(runnable);
                progressBar.setVisibility(View.GONE);
                goNext.setVisibility(View.VISIBLE);

            }
        };
        // The success and error receivers use different action strings, so each outcome reaches
        // only its own handler.
        IntentFilter successFilter = new IntentFilter("com.velmeto.app.services.finish.testarchive");
        getActivity().registerReceiver(finishSuccess, successFilter);

        finishError = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.removeCallbacks(runnable);
                progressBar.setVisibility(View.GONE);
                goNext.setVisibility(View.INVISIBLE);
                Toast.makeText(getActivity(), R.string.parse_error, Toast.LENGTH_LONG).show();
            }
        };
        IntentFilter errorFilter = new IntentFilter("com.velmeto.app.services.finish.testarchivee");
        getActivity().registerReceiver(finishError, errorFilter);
    }

    /**
     * Unregistering a receiver that was never registered makes the platform throw, which happens
     * whenever loadFile started no download; the empty catch absorbs that case.
     */
    private void unregisterReceiver() {
        try {
            getActivity().unregisterReceiver(finishError);
            getActivity().unregisterReceiver(finishSuccess);
        } catch (Exception ex) {
        }
    }

    public void setIdTestParameter(int idTestParameter) {
        this.idTestParameter = idTestParameter;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (idTestParameter != -1) {
            DataRepository dataRepository = DataRepository.getInstance();
            progressBar.setVisibility(View.GONE);
            // Gold case: type "1" and no gold subscription. No archive is downloaded then, and the
            // button gets the buy label.
            if (dataRepository.getCurrentTest().getType().equals("1") && !dataRepository.isSubscribeGoldStatus()) { //Gold
                initGoldButton();
                isNeedGold = true;
            } else {
                isNeedGold = false;
                initDefaultButton();
                loadFile(dataRepository);
            }

            String uriPicture = dataRepository.getCurrentTest().getTitle_url();
            // The cache file is named after the text after the last slash, so a URL ending in
            // /img/a.png is looked up as a.png; without a slash lastIndexOf gives -1 and the whole
            // string is used.
            String name = uriPicture.substring(uriPicture.lastIndexOf("/") + 1);
            File resFile = new File(getActivity().getExternalCacheDir(), name);

            // Loads the cached copy when present, otherwise the remote address.
            if (!resFile.exists()) {
                Glide.with(this).load(uriPicture).asBitmap().into(bgImageView);
            } else {
                Glide.with(this).load(resFile).asBitmap().into(bgImageView);
            }
            tvDescriptionTitle.setText(dataRepository.getCurrentTest().getTitle().toUpperCase());
            tvDescription.setText(dataRepository.getCurrentTest().getDescription());
        }
    }

    private void initGoldButton() {
        goNext.setBackgroundResource(R.drawable.button_gold);
        // Span bounds on the upper-cased label, end exclusive: characters 4 to 9 are recoloured by
        // default and 9 to 14 when the lang resource is "ru". The label must be at least colorEnd
        // characters long, or setSpan throws.
        int colorBegin = 4;
        int colorEnd = 10;
        if (getString(R.string.lang).equals("ru")) {
            colorBegin = 9;
            colorEnd = 15;
        }
        Spannable textGold = new SpannableString(getString(R.string.bt_get_gold).toUpperCase());
        textGold.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.second_gold_color)), colorBegin, colorEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        goNext.setText(textGold);
    }

    /**
     * Sets background, text colour and label together, replacing the gold look whenever the test
     * may be started.
     */
    public void initDefaultButton() {
        goNext.setBackgroundResource(R.drawable.button_selector);
        goNext.setTextColor(getResources().getColor(R.color.white));
        goNext.setText(R.string.next);

    }

    public void loadFile(DataRepository dataRepository) {
        if (!isStartLoad) {
            isStartLoad = true;
            // A preview file already present in the external cache counts as loaded; nothing is
            // then downloaded or shown, and the button keeps its current visibility.
            String preview = dataRepository.getCurrentTest().getPreview_url().substring(dataRepository.getCurrentTest().getPreview_url().lastIndexOf("/") + 1);
            File file = new File(getActivity().getExternalCacheDir(), preview);
            if (!file.exists()) {
                if (CheckConnection.isActiveConnected(getActivity())) {
                    // Receivers are registered before the service starts, so a finish broadcast
                    // cannot arrive unheard. The bar is reset to 0, and the runnable's first
                    // direct call both advances it to 10 and schedules the next tick.
                    initReceivers();
                    DataService.startActionTestArchive(getActivity(), dataRepository.getCurrentTest().getId());
                    progressBar.setProgress(0);
                    runnable.run();
                    progressBar.setVisibility(View.VISIBLE);
                    goNext.setVisibility(View.INVISIBLE);
                } else {
                    // Without a connection the button is hidden and isStartLoad stays true, so
                    // resuming the screen does not try the download again.
                    goNext.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), R.string.data_lost, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("Fragment manager", "TestDescriptionFragment action onAttach()");
        // Hides the activity's shared header, which TestFragment and TestsByCategoryFragment make
        // visible again.
        activity.findViewById(R.id.llHeader).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.test_description_fragment, container, false);

        bgImageView = (ImageView) fragmentView.findViewById(R.id.ivTestDescription);
        tvDescriptionTitle = (TextView) fragmentView.findViewById(R.id.tvDescriptionTitle);
        tvDescription = (TextView) fragmentView.findViewById(R.id.tvDescription);
        tvDescriptionTitle.setTypeface(AppTypeFace.getTypeFace(getActivity(), AppTypeFace.SEMIBOLD));
        tvDescriptionTitle.setLineSpacing(-25, 1);
        ImageView backButton = (ImageView) fragmentView.findViewById(R.id.back_button);
        backButton.setClickable(true);
        backButton.setOnClickListener(this);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.pbResultProcessing);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
        goNext = (Button) fragmentView.findViewById(R.id.flDescriptionContinue);
        goNext.setTypeface(AppTypeFace.getTypeFace(getActivity(), AppTypeFace.SEMIBOLD));
        tvDescription.setTypeface(AppTypeFace.getTypeFace(getActivity(), AppTypeFace.REGULAR));
        goNext.setOnClickListener(this);
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // stop the progress animation if the download is still running
        handler.removeCallbacks(runnable);
        unregisterReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flDescriptionContinue:
                // The flag from the last onResume decides: a plain test goes to the question
                // screen with its id, and a gold one opens the purchase dialog only when the host
                // is TestsListActivity.
                if (!isNeedGold) {
                    ((TestsListActivity) getActivity()).initTestFragment(idTestParameter);

                } else {
                    FragmentActivity activity = getActivity();
                    if(activity instanceof TestsListActivity) {
                        ((TestsListActivity) activity).onBuyDialog();
                    }

                }
                break;
            case R.id.back_button:
                getActivity().onBackPressed();
                break;
        }
    }
}
