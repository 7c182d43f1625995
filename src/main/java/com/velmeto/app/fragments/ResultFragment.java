/*
 * Shows the result the user reached in the current test, with its image and text and buttons to
 * share, repeat the test or go back to the list. onResume and share both read the test and the
 * result index from the TestManager taken when the fragment was built. Both name the cached image
 * after the last segment of its URL. onResume also records the result as read through
 * DataRepository.addReadTest and sets the read flag on the matching test in the repository's
 * in-memory list.
 */
package com.velmeto.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeto.app.R;
import com.velmeto.app.activities.TestsListActivity;
import com.velmeto.app.logic.TestManager;
import com.velmeto.app.models.Result;
import com.velmeto.app.models.Test;
import com.velmeto.app.repository.DataRepository;
import com.velmeto.app.util.AppTypeFace;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

public class ResultFragment extends Fragment implements View.OnClickListener {

    private ImageView ivResult;
    private TextView tvResultDescription;
    /**
     * Fetched once, when the fragment is constructed, so this fragment keeps using whichever
     * TestManager was current at that time.
     */
    TestManager testManager = TestManager.currentInstance();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getActivity().findViewById(R.id.llHeader).setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        int resultIndex = testManager.getResultIndex();
        // List.get throws IndexOutOfBoundsException if the stored index is outside the test's
        // results.
        String uriPicture = testManager.getTest().getResults().get(resultIndex).getImage_url();
        // The cached image is named by the URL's last path segment, e.g. ".../img/r3.jpg" becomes
        // "r3.jpg" in the external cache dir; without a local copy it is loaded from the URL, and a
        // result with no image URL shows none.
        String name = uriPicture != null ? uriPicture.substring(uriPicture.lastIndexOf("/") + 1) : "";
        // With an empty name the File points at the cache dir itself, which is not a file, so the
        // branch below loads nothing for a null URL.
        File resFile = new File(getActivity().getExternalCacheDir(), name);
        if (!resFile.isFile()) {
            if (uriPicture != null) {
                Glide.with(this).load(uriPicture).asBitmap().into(ivResult);
            }
        } else
            Glide.with(this).load(resFile).asBitmap().into(ivResult);

        Result result = testManager.getTest().getResults().get(resultIndex);
        // Records the read mark for this test and result index; the loop below sets the same flag
        // on the in-memory Test objects, which SelectCategoryFragment passes to a new adapter on
        // each resume.
        DataRepository.getInstance().addReadTest(getActivity(), testManager.getTest().getId(), resultIndex);
        for (Test t: DataRepository.getInstance().getTests()) {
            if (t.getId() == testManager.getTest().getId()) {
                t.isRead = true;
            }
        }

        tvResultDescription.setText(result.getText());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.result_fragment, container, false);

        ivResult = (ImageView) fragmentView.findViewById(R.id.ivResult);
        TextView tvResultTitle = (TextView) fragmentView.findViewById(R.id.tvResultTitle);
        tvResultDescription = (TextView) fragmentView.findViewById(R.id.tvResultDescription);
        Button btnResultRepeat = (Button) fragmentView.findViewById(R.id.btnResultRepeat);
        Button btnResultExit = (Button) fragmentView.findViewById(R.id.btnResultExit);
        View btnShare = fragmentView.findViewById(R.id.ivShare);

        tvResultTitle.setTypeface  (AppTypeFace.getTypeFace(getActivity(), AppTypeFace.LIGHT));
        tvResultDescription.setTypeface    (AppTypeFace.getTypeFace(getActivity(), AppTypeFace.REGULAR));
        btnResultExit.setTypeface   (AppTypeFace.getTypeFace(getActivity(), AppTypeFace.SEMIBOLD));
        btnResultRepeat.setTypeface (AppTypeFace.getTypeFace(getActivity(), AppTypeFace.SEMIBOLD));

        btnResultRepeat.setOnClickListener(this);
        btnResultExit.setOnClickListener(this);
        btnShare.setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onClick(View view) {
        // Repeat restarts the same test by its id; exit returns to the list screen through the
        // activity, passing true.
        switch (view.getId()) {
            case R.id.ivShare:
                try {
                    share(testManager.getTest().getResults().get(testManager.getResultIndex()).getImage_url(),
                            testManager.getTest().getResults().get(testManager.getResultIndex()).getText());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btnResultRepeat:
                ((TestsListActivity) getActivity()).initTestFragment(testManager.getTest().getId());
                break;
            case R.id.btnResultExit:
                ((TestsListActivity) getActivity()).initSelectCategoryFragment(true);
                break;
        }
    }

    public void share(String uriPicture, String text) throws IOException {

        // Uses the same naming rule as onResume, so an image shown from the cache is found here
        // too; a null URL gives a path to the cache dir itself, which is not a file, so only text
        // is sent.
        String fileName = uriPicture != null ? uriPicture.substring(uriPicture.lastIndexOf("/") + 1) : "";

        String path = getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + fileName;

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

        Uri screenshotUri = Uri.parse("file:///" + path);
        // Without a cached copy of the image, the text alone is shared.
        boolean image = new File(path).isFile();
        sharingIntent.setType(image ? "image/jpeg" : "text/plain");
        // The shared text is a fixed link line followed by the result text, and it is sent in both
        // the image case and the text-only case.
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "http://quizapp.example\n" + text);
        if (image)
            sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
        // Opens the system chooser, titled from a string resource, so the user picks the receiving
        // app.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_image_using)));
    }
}
