/*
 * Shows a progress screen while a background task refreshes the stored tests list and downloads
 * archives for tests not yet loaded, then reports back to TestsListActivity. newInstance stores an
 * optional list of test numbers in the arguments, onCreate reads it back, and each onCreateView
 * starts an ImageAsyncTask with it. The task compares the server's list stamp with the one kept in
 * the app_rater preferences and rewrites the list files when needed. It then fetches each selected
 * archive in turn, publishing progress after each one, and ends with completeLoading, or with
 * cancelLoading after a network or archive failure.
 */
package com.velmeto.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeto.app.R;
import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.entity.Test;
import com.velmeto.app.entity.TestWithNum;
import com.velmeto.app.entity.Wrapper;
import com.velmeto.app.http.Client;
import com.velmeto.app.http.NetworkException;
import com.velmeto.app.json.ImageChecker;
import com.velmeto.app.util.AppTypeFace;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class LoadFullFragment extends Fragment implements View.OnClickListener {

    private TextView headerText;
    private ProgressBar progressBar;
    private TextView textView;
    private ImageAsyncTask imageAsyncTask;
    private ArrayList<String> testList;

    public static LoadFullFragment newInstance(ArrayList<String> testList) {
        LoadFullFragment fragment = new LoadFullFragment();
        Bundle args = new Bundle();

        // Stored as a Serializable so the list survives re-creation of the fragment; a null list
        // is stored as null and read back as null in onCreate.
        args.putSerializable("test_list", testList);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Unchecked cast; this key is written only by newInstance, which always puts an
            // ArrayList<String> or null there.
            testList = (ArrayList<String>) getArguments().getSerializable("test_list");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("Fragment manager", "LoadFullFragment action onAttach()");
        // Shows the activity's header bar, as the other screens in this package also do when they
        // attach.
        getActivity().findViewById(R.id.llHeader).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The task is cancelled before the activity is told, so a running download stops at its
        // next isCancelled check; a cancelled task never reaches onPostExecute, so it cannot also
        // call completeLoading.
        if (imageAsyncTask != null)
            imageAsyncTask.cancel(true);
        ((TestsListActivity) getActivity()).cancelLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Fragment manager", "LoadFullFragment action onCreateView()");
        View fragmentView = inflater.inflate(R.layout.load_full_fragment, container, false);

        progressBar = (ProgressBar)fragmentView.findViewById(R.id.pbResultProcessing);
        progressBar.setProgress(0);
        textView = (TextView)fragmentView.findViewById(R.id.tvResultProcessing);
        TextView tv1 = (TextView) fragmentView.findViewById(R.id.textView1);
        tv1.setTypeface(AppTypeFace.getTypeFace(getActivity(), AppTypeFace.LIGHT));
        TextView tv2 = (TextView) fragmentView.findViewById(R.id.textView2);
        tv2.setTypeface(AppTypeFace.getTypeFace(getActivity(), AppTypeFace.LIGHT));

        fragmentView.findViewById(R.id.button_cancel).setOnClickListener(this);
        headerText = (TextView)getActivity().findViewById(R.id.tvActionBarTitle);
        ImageView headerLogo = (ImageView)getActivity().findViewById(R.id.ivActionBarLogo);
        headerLogo.setVisibility(View.VISIBLE);

        // A new task is started each time the view is created, and cancelled when it is destroyed.
        imageAsyncTask = new ImageAsyncTask(getActivity(), testList);
        imageAsyncTask.execute();
        // Clears the action bar title, leaving only the logo made visible above.
        headerText.setText("");

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageAsyncTask.cancel(true);
    }

    /**
     * doInBackground runs off the main thread; the fragment's views are touched only from
     * onProgressUpdate and onPostExecute, which AsyncTask runs on the main thread.
     */
    public class ImageAsyncTask extends AsyncTask<Void, Integer, Void> {

        private Context context;
        private List<String> testList;
        private List<Integer> images;
        private boolean error = false;

        public ImageAsyncTask(Context context, List<String> testList) {
            this.context = context;
            this.testList = testList;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Waits 1.5 s before any network call; cancel(true) interrupts this sleep, the
                // interruption is only logged, and the work goes on until the download loop checks
                // isCancelled.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                SharedPreferences prefs = context.getSharedPreferences("app_rater",
                        Context.MODE_PRIVATE);
                // check_date is the server list stamp saved last time; the default 0 means any
                // positive server stamp triggers a fetch on first run. DataService saves the same
                // stamp with a copy of its own, so a missing test_list is fetched too, when the
                // server has a list (a stamp above 0); a check with no answer throws.
                Long check_date = prefs.getLong("check_date", 0);

                Long check = Client.getInstance(context).checkTestList();
                // For example, a saved stamp of 3 and a server stamp of 5 cause a refetch; with
                // equal stamps the list is refetched only if the test_list file is gone.
                if (check > check_date || (check > 0 && !context.getFileStreamPath("test_list").exists())) {
                    String json = Client.getInstance(context).getTestList();
                    Gson gson = new Gson();
                    // The list is parsed with a plain Gson, then written back with gson1, which
                    // keeps only @Expose fields, to the private file test_list.
                    Wrapper wrapper = gson.fromJson(json, Wrapper.class);
                    Gson gson1 = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    try {
                        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("test_list", Context.MODE_PRIVATE)));
                        bw.write(gson1.toJson(wrapper));
                        bw.close();
                        for(Test test : wrapper.getTests()){
                            // Each test also goes to its own file named test_ plus its id (test_7
                            // for id 7), with the list's URL prefix copied in, and is written by
                            // the plain Gson so fields without @Expose are kept too.
                            BufferedWriter bww = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("test_"+test.getId(), Context.MODE_PRIVATE)));
                            test.setURL_PREFIX(wrapper.getURL_PREFIX());
                            bww.write(gson.toJson(test));
                            bww.close();
                        }
                        // The stamp is stored once every file is written, so a later run fetches
                        // the list again if writing one of them failed.
                        prefs.edit().putLong("check_date", check).apply();
                    } catch (IOException e) {
                        // A write failure is only logged: the stamp keeps its old value and the
                        // archive step below still runs.
                        e.printStackTrace();
                    }
                }

                Client client = Client.getInstance(context);

                ImageChecker imageChecker = new ImageChecker();
                List<TestWithNum> imagesTemp = imageChecker.getUnloadedTests(context);
                images = new ArrayList<>();
                // Keeps unloaded tests whose number is in testList, or all of them without a list
                // (the drawer's load button), then downloads by id.
                for (TestWithNum t : imagesTemp)
                    if (testList == null || testList.contains("" + t.getNumber()))
                        images.add(t.getId());

                // With nothing to download, control falls through to the final return with error
                // still false, so onPostExecute calls completeLoading.
                if (images.size() > 0) {
                    for (int i = 0; i < images.size(); i++) {
                        if (isCancelled())
                            break;
                        try {
                            // Archives are fetched one at a time; an IOException ends the task at
                            // once with error set, and the archives already fetched stay marked as
                            // loaded.
                            client.getArchive(images.get(i));
                            SharedPreferences.Editor editor = prefs.edit();
                            // Marks the test as loaded with its id as both key and value, so id 42
                            // is stored under key "42" with value 42.
                            editor.putInt(String.valueOf(images.get(i)), images.get(i));
                            editor.apply();

                            // Passes the loop index rather than a percentage; onProgressUpdate
                            // turns it into one.
                            publishProgress(i);
                        } catch (IOException e) {
                            error = true;
                            return null;
                        }
                    }
                    return null;
                }
            } catch (NetworkException e) {
                // The tests list could not be checked or fetched: the load is cancelled.
                e.printStackTrace();
                error = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // An update that arrives after the fragment has lost its activity throws a
            // NullPointerException, which is swallowed so the task keeps going.
            try {
                // Percent of archives done: with 4 archives, index 2 gives (2 + 1) / 4 * 100 = 75.
                int progress = (int) (((float) (values[0] + 1) / (float) images.size()) * 100F);
                progressBar.setProgress(progress);

                String t = "<b>" + (progress <= 100 ? String.valueOf(progress) : "100") + "</b>";
                t += "%";
                textView.setText(Html.fromHtml(getActivity().getString(R.string.loading) + " " + t));
            }
            catch (NullPointerException ignored) {}
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // error is set only by a failed list check or fetch, or by a failed archive download;
            // a cancelled task skips this method entirely.
            if (error)
                ((TestsListActivity) getActivity()).cancelLoading();
            else
                ((TestsListActivity) getActivity()).completeLoading();
        }
    }
}
