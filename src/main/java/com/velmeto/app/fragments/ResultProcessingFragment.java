/*
 * Shows a short simulated progress bar, then switches to the result screen. onResume starts a
 * worker thread that waits 10 ms per step and posts each step of 2 to the main thread through a
 * Handler. Once progress passes 100, the thread asks TestsListActivity for the result fragment.
 * onPause interrupts the thread and drops any pending posts.
 */
package com.velmeto.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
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

public class ResultProcessingFragment extends Fragment {

    private TextView headerText;
    private ProgressBar progressBar;
    /**
     * Only the posted main-thread updates raise this value, always by 2; from 0 it takes 51 steps
     * to reach 102 and end the loop, which is at least about half a second.
     */
    private int progress;
    private TextView textView;
    private Thread thread;
    private Handler handler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("Fragment manager", "ResultProcessingFragment action onAttach()");
        getActivity().findViewById(R.id.llHeader).setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the action bar title on every resume.
        headerText.setText("");
        handler = new Handler();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (progress <= 100) {
                    try {
                        Thread.sleep(10);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(progress += 2);
                                // The label is capped at 100 because the last step takes progress
                                // to 102.
                                String t = "<b>" + (progress <= 100 ? String.valueOf(progress) : "100") + "</b>";
                                t += "%";
                                textView.setText(Html.fromHtml(getActivity().getString(R.string.loading) + " " + t));
                            }
                        });
                    } catch (InterruptedException e) {
                        // Stopped by onPause; the next onResume goes on from this progress.
                        return;
                    }
                }
                ((TestsListActivity) getActivity()).initResultFragment();
            }
        });

        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        thread.interrupt();
        // Drops updates that are already queued, so no step lands while the fragment is paused and
        // progress stays where the thread stopped.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Fragment manager", "ResultProcessingFragment action onCreateView()");
        View fragmentView = inflater.inflate(R.layout.result_processing_fragment, container, false);

        progressBar = (ProgressBar)fragmentView.findViewById(R.id.pbResultProcessing);
        textView = (TextView)fragmentView.findViewById(R.id.tvResultProcessing);
        headerText = (TextView)getActivity().findViewById(R.id.tvActionBarTitle);
        ImageView headerLogo = (ImageView)getActivity().findViewById(R.id.ivActionBarLogo);
        headerLogo.setVisibility(View.VISIBLE);


        return fragmentView;
    }
}
