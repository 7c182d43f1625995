/*
 * Shows a launch screen with a random quote and its author, then moves on to the tests list or the
 * category screen. On a plain launch, with no "test_list" extra, onStart asks DataService to start
 * loading and counts launches for the rate prompt. When a test list is passed in, onResume parses
 * the categories file and then the tests file into the shared DataRepository before navigating.
 * The Continue button and the end of that parser chain both go through gotoNextActivity, where
 * nextCount lets only the first call navigate and finish the activity.
 */
package com.velmeto.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeto.app.AppWisdom;
import com.velmeto.app.GlobalCategoryActivity;
import com.velmeto.app.R;
import com.velmeto.app.async.function.Function;
import com.velmeto.app.dialog.RateDialog;
import com.velmeto.app.entity.Wrapper;
import com.velmeto.app.http.Client;
import com.velmeto.app.json.CategoriesJsonParser;
import com.velmeto.app.json.ImageChecker;
import com.velmeto.app.json.TestsListJsonParser;
import com.velmeto.app.models.Category;
import com.velmeto.app.models.Test;
import com.velmeto.app.repository.DataRepository;
import com.velmeto.app.services.DataService;
import com.velmeto.app.util.AppTypeFace;
import com.velmeto.app.util.FileNameContainer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.List;
import java.util.Random;

public class IndexActivity extends Activity implements View.OnClickListener {

    TextView tvText;
    TextView tvAuthor;
    Button btNext;

    /**
     * Counts calls to gotoNextActivity since the last reset, and only the call that brings it to 1
     * navigates.
     */
    int nextCount = 0;
    private View pb;
    /**
     * Set before the parser chain starts, so a second onResume does not start another chain while
     * one is running.
     */
    private boolean clicked;

    private ViewGroup root_view;
    private ProgressBar progressBar;
    /**
     * Test list received through the "test_list" extra; null means a plain launch.
     */
    private Serializable testList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index);
        initUI();
        ((AppWisdom) getApplication()).getTracker(AppWisdom.TrackerName.APP_TRACKER);
    }

    private void initUI() {
        tvText = (TextView) findViewById(R.id.tvLogoText);
        tvAuthor = (TextView) findViewById(R.id.tvLogoAuthor);
        btNext = (Button) findViewById(R.id.flIndexContinue);
        btNext.setOnClickListener(this);
        tvText.setTypeface(AppTypeFace.getTypeFace(this, AppTypeFace.ITALIC));
        tvText.setClickable(true);
        tvText.setOnClickListener(this);
        tvAuthor.setTypeface(AppTypeFace.getTypeFace(this, AppTypeFace.BOLD));
        btNext.setTypeface(AppTypeFace.getTypeFace(this, AppTypeFace.SEMIBOLD));
        pb = findViewById(R.id.pbIndexLoading);
        root_view = (ViewGroup) findViewById(R.id.root_view);
        progressBar = (ProgressBar) findViewById(R.id.pbResultProcessing);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ProgressBar bar = new ProgressBar(this);
        bar.setLayoutParams(layoutParams);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // The extra is read again on every start, so a null here decides on each start whether
        // loading and rate counting run.
        testList = getIntent().getSerializableExtra("test_list");
        if (testList == null) {
            startLoading();
            rateDialog();
        }
    }

    /**
     * Counts launches in the "app_rater" preferences while "rated" is false. From the third
     * counted launch on, every launch shows RateDialog: counts 1 and 2 show nothing, and counts 3,
     * 4 and so on each show it.
     */
    private void rateDialog() {
        SharedPreferences prefs = getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        Boolean rated = prefs.getBoolean("rated", false);
        if (!rated) {
            Integer start_count = prefs.getInt("start_count", 0);
            start_count++;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("start_count", start_count);
            // apply writes the new count in the background, so onStart is not blocked on disk.
            editor.apply();
            if (start_count >= 3) {
                RateDialog dialog = new RateDialog(this);
                dialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        changeText();
        // When a test list was passed in, loading and navigation start by themselves instead of
        // waiting for the Continue button.
        if (testList != null) {
            goToNext();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resetting the counter lets gotoNextActivity navigate once more after the activity comes
        // back to the foreground. One that has navigated is finishing and keeps its count, so a
        // parse that ends later opens nothing more.
        if (!isFinishing()) {
            nextCount = 0;
        }
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Picks a random quote index. Russian has 32 quotes and other languages have 12: nextInt(32)
     * gives 0 to 31, and adding 1 gives 1 to 32. The index is then used to look up the string
     * resources "text_" + ri and "author_" + ri by name, so every index in the range needs both
     * resources; a missing name gives id 0, and getString then throws.
     */
    private void changeText() {
        int ri;
        if (getResources().getString(R.string.lang).equals("ru")) {
            Random rnd = new Random();
            ri = rnd.nextInt(32) + 1;
        } else {
            Random rnd = new Random();
            ri = rnd.nextInt(12) + 1;
        }
        String text = getResources().getString(getResources().getIdentifier("text_" + ri, "string", getPackageName()));
        String author = getResources().getString(getResources().getIdentifier("author_" + ri, "string", getPackageName()));
        tvText.setText(text);
        tvAuthor.setText(author);
    }

    private void gotoNextActivity(Serializable testListx) {
        // Both the Continue button and the parser chain call this method. Only the first call
        // navigates, and later calls do nothing until onStop resets the count.
        nextCount++;
        if (nextCount == 1) {
            pb.setVisibility(View.GONE);
            clicked = false;
            // A test list opens TestsListActivity and carries the list along; otherwise the
            // category screen opens.
            if (testListx != null) {
                Intent intent = new Intent(this, TestsListActivity.class);
                intent.putExtra("test_list", testListx);
                // Clearing the field keeps a later onResume from starting goToNext again.
                this.testList = null;
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, GlobalCategoryActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

    private void notifyError() {
        Toast.makeText(this, R.string.parse_error, Toast.LENGTH_SHORT).show();
        pb.setVisibility(View.GONE);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Chains two parsers. The tests list is parsed only after the categories succeed. Each result
     * is stored in DataRepository, and the repository is marked loaded before gotoNextActivity
     * runs. Either failure shows the parse-error toast through notifyError.
     */
    private void goToNext() {
        if (!clicked) {
            clicked = true;
            final DataRepository dataRepository = DataRepository.getInstance();
            pb.setVisibility(View.VISIBLE);
            // Inside the anonymous Function classes, this refers to the Function, so the Activity
            // is kept here for the second parser.
            final Activity activity = this;
            new CategoriesJsonParser(this).onError(new Function<Void>() {
                @Override
                public void perform(Void parameter) {
                    notifyError();
                }
            }).onSuccess(new Function<List<Category>>() {
                @Override
                public void perform(List<Category> parameter) {
                    dataRepository.setCategories(parameter);
                    new TestsListJsonParser(activity).onError(new Function<Void>() {
                        @Override
                        public void perform(Void parameter) {

                            notifyError();
                        }
                    }).onSuccess(new Function<List<Test>>() {
                        @Override
                        public void perform(List<Test> parameter) {

                            dataRepository.setTests(parameter);
                            dataRepository.setLoaded(true);
                            gotoNextActivity(testList);
                        }
                    }).execute(FileNameContainer.getTestsListFileName());
                }
            }).execute(FileNameContainer.getCategoriesFileName());
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flIndexContinue:
                // The button and the parser chain can both reach this call; nextCount turns
                // whichever call comes second into a no-op.
                gotoNextActivity(testList);

                break;
            case R.id.tvLogoText:
                changeText();
                break;
        }
    }

    private void startLoading() {
        DataService.startActionAudioList(this);
        DataService.startActionTestsList(this);
    }

    /**
     * Downloads the test list only when the server's check value is greater than the stored
     * check_date. For example, stored 100 and server 120 leads to a download, while server 100
     * skips it. The list is written to the file "test_list", and each test is written to its own
     * "test_<id>" file.
     */
    private void loadTestList() {
        SharedPreferences prefs = getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        Long check_date = prefs.getLong("check_date", 0);
        Long check = Client.getInstance(getApplicationContext()).checkTestList();
        if (check > check_date) {
            String s = Client.getInstance(getApplicationContext()).getTestList();
            Gson gson = new Gson();
            Wrapper wrapper = gson.fromJson(s, Wrapper.class);

            // This Gson writes only fields marked @Expose into the list file, while the per-test
            // files below use the plain Gson and write every field.
            Gson json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            try {
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("test_list", Context.MODE_PRIVATE)));
                bw.write(json.toJson(wrapper));
                bw.close();
                // check_date is stored once the list file is written and before the per-test files
                // are written.
                prefs.edit().putLong("check_date", check).apply();
                for (com.velmeto.app.entity.Test test : wrapper.getTests()) {
                    bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("test_" + test.getId(), Context.MODE_PRIVATE)));
                    // Each test gets the wrapper's URL prefix, so its own file carries the prefix
                    // without the list.
                    test.setURL_PREFIX(wrapper.getURL_PREFIX());
                    bw.write(gson.toJson(test));
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void checkLoaded() {
        ImageChecker imageChecker = new ImageChecker();
        // ImageChecker returns the ids whose images are missing; this local testList hides the
        // field of the same name.
        List<Integer> testList = imageChecker.getUnloadedImages(this);
        if (testList.size() != 0) {
            ((AppWisdom) getApplication()).loadImages(testList);
        }
    }


    private void setPercent(int percent) {
        progressBar.setProgress(percent);
    }

    /**
     * Swaps the progress bar and the Continue button so that only one of them is visible at a
     * time.
     */
    private void showProgress(final boolean showParam) {
        if (showParam) {
            progressBar.setVisibility(View.VISIBLE);
            btNext.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            btNext.setVisibility(View.VISIBLE);
        }
    }
}
