/*
 * Builds up to five answer cells for a quiz question inside a fragment and keeps them in sync with
 * the shared TestManager. The constructor sizes images from the screen width and inflates one
 * holder per cell, choosing an image or text-only layout from the test's first answer. Each
 * refresh(Question) stores the question, recomputes the image size and fully renders text, images
 * and selection marks. A tap records the choice in TestManager and re-renders with toggle set,
 * which only updates visibility and selection marks. Answer pictures are read from the external
 * cache directory by ImageAsyncTask and set once on the UI thread.
 */
package com.velmeto.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeto.app.R;
import com.velmeto.app.http.ConnectionException;
import com.velmeto.app.logic.TestManager;
import com.velmeto.app.models.Answer;
import com.velmeto.app.models.Question;
import com.velmeto.app.util.AppTypeFace;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AnswerAdapter implements View.OnClickListener {

    public static int viewWidth;
    public static int viewHeight;
    /**
     * Together with imageStaticHeight this only supplies the 200:275 aspect ratio used to derive
     * the image height from its width.
     */
    private int imageStaticWidth = 275;
    private int imageStaticHeight = 200;
    private LayoutInflater layoutInflater;
    /**
     * Filled once by prepare, in cell order, so a holder's list position equals its index and its
     * answer position.
     */
    private List<ViewHolder> viewHolders = new ArrayList<>();
    private TestManager testManager = TestManager.currentInstance();
    private int idTest;
    private Activity activity;
    int deviceWidth;
    private int imageDeviceWidth;
    private int imageDeviceHeight;
    /**
     * Null until refresh is first called; render reads it, so refresh must run before any render
     * or click.
     */
    private Question question;

    /**
     * The image size is computed before prepare because prepare uses imageDeviceHeight to size
     * each image cell's body.
     */
    public AnswerAdapter(Activity activity, View fragmentRoot, int currentQuestionIndex, int idTest) {
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.idTest = idTest;
        this.activity = activity;

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        deviceWidth = dm.widthPixels;

        // Image width shrinks with the number of answers, capped by max_image_width
        imageDeviceWidth = (int) ((deviceWidth * 3) / (2.3d * testManager.getTest().getQuestions().get(0).getAnswers().size()));
        int maxWidth = activity.getResources().getInteger(R.integer.max_image_width);
        if (imageDeviceWidth > maxWidth) {
            imageDeviceWidth = maxWidth;
        }

        imageDeviceHeight = (int) (imageDeviceWidth * ((double) imageStaticHeight / (double) imageStaticWidth));

        prepare(fragmentRoot);
    }

    /**
     * Recomputes the size because the answer count can differ per question, then renders
     * everything with toggle false.
     */
    public void refresh(Question question) {
        this.question = question;

        imageDeviceWidth = (int) ((deviceWidth * 3) / (2.3d * question.getAnswers().size()));
        int maxWidth = activity.getResources().getInteger(R.integer.max_image_width);
        if (imageDeviceWidth > maxWidth) {
            imageDeviceWidth = maxWidth;
        }

        imageDeviceHeight = (int) (imageDeviceWidth * ((double) imageStaticHeight / (double) imageStaticWidth));

        render(false);
    }

    /**
     * The layout is chosen once for all cells from the first answer of the first question: a null
     * image URL means text-only cells, otherwise image cells.
     */
    private void prepare(View fragmentView) {
        int[] layouts = new int[]{R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5};
        for (int layout : layouts) {
            View root = fragmentView.findViewById(layout);

            if (testManager.getTest().getQuestions().get(0).getAnswers().get(0).getImage_url() == null) {
                View inflatedView = layoutInflater.inflate(R.layout.test_item_classic, (ViewGroup) root, true);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.root = root;
                viewHolder.type_classic = true;
                viewHolder.answerImage = (ImageView) inflatedView.findViewById(R.id.iv);
                viewHolder.answerTextLongest = (TextView) inflatedView.findViewById(R.id.tvLarge);
                viewHolder.answerText = (TextView) inflatedView.findViewById(R.id.tv);
                viewHolder.answerText.setTypeface(AppTypeFace.getTypeFace(activity, AppTypeFace.LIGHT));
                viewHolder.testSelected = (ImageView) inflatedView.findViewById(R.id.ivSelected);
                viewHolders.add(viewHolder);

                // Each root's tag carries its holder so onClick can recover which answer slot was
                // tapped.
                viewHolder.index = viewHolders.size() - 1;
                root.setTag(viewHolder);
                root.setOnClickListener(this);

                AnswerAdapter.viewHeight = inflatedView.getHeight();
            } else {
                View inflatedView = layoutInflater.inflate(R.layout.test_item, (ViewGroup) root, true);
                // Image cells get a fixed body height equal to the derived image height, with
                // ans_margin on the left and right.
                RelativeLayout.LayoutParams ansBodyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageDeviceHeight);
                ansBodyParams.setMargins(activity.getResources().getDimensionPixelOffset(R.dimen.ans_margin), 0, activity.getResources().getDimensionPixelOffset(R.dimen.ans_margin), 0);
                inflatedView.findViewById(R.id.ans_body).setLayoutParams(ansBodyParams);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.root = root;
                viewHolder.answerImage = (ImageView) inflatedView.findViewById(R.id.iv);
                viewHolder.answerTextLongest = (TextView) inflatedView.findViewById(R.id.tvLarge);
                viewHolder.answerText = (TextView) inflatedView.findViewById(R.id.tv);
                viewHolder.answerText.setTypeface(AppTypeFace.getTypeFace(activity, AppTypeFace.LIGHT));
                viewHolder.testSelected = (ImageView) inflatedView.findViewById(R.id.ivSelected);
                viewHolders.add(viewHolder);

                viewHolder.index = viewHolders.size() - 1;
                root.setTag(viewHolder);
                root.setOnClickListener(this);

                AnswerAdapter.viewHeight = inflatedView.getHeight();
            }
        }
    }

    /**
     * With toggle false, text, the longest-answer text and images are reloaded; with toggle true
     * only visibility and selection icons change, which is what a tap needs.
     */
    private void render(boolean toggle) {
        for (int i = 0; i < viewHolders.size(); i++) {
            ViewHolder viewHolder = viewHolders.get(i);

            // Cells beyond the answer count are hidden: text-only cells stay INVISIBLE so they
            // keep their space, image cells become GONE and collapse.
            if (i >= question.getAnswers().size()) {
                if (viewHolder.type_classic) {
                    viewHolder.root.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.root.setVisibility(View.GONE);
                }

            } else {
                Answer answer = question.getAnswers().get(i);
                viewHolder.root.setVisibility(View.GONE);

                if (!toggle) {
                    viewHolder.answerText.setText(question.getAnswers().get(i).getText());
                    // Every cell also gets the longest answer text, so all cells can be sized to
                    // the same content.
                    viewHolder.answerTextLongest.setText(question.getLongestAnswer());
                }

                viewHolder.root.setVisibility(View.VISIBLE);

                if (!toggle) {
                    String uriPicture = testManager.getCurrentQuestion().getAnswers().get(i).getImage_url();
                    if (uriPicture != null) {
                        // Only the last path segment is kept, because the picture is looked up by
                        // file name in the cache directory.
                        uriPicture = uriPicture.substring(uriPicture.lastIndexOf("/") + 1);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageDeviceWidth, imageDeviceHeight);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        viewHolder.answerImage.setLayoutParams(layoutParams);

                        ImageAsyncTask imageAsyncTask = new ImageAsyncTask(viewHolder.answerImage, uriPicture);
                        imageAsyncTask.execute();

                    }
                }

                try {
                    if (answer.isSelected()) {
                        viewHolder.testSelected.setImageResource(R.drawable.item_selected);
                    } else {
                        viewHolder.testSelected.setImageResource(R.drawable.item_unselected);
                    }
                } catch (IllegalStateException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Taps are ignored once the test is passed, and indexes past the current question's answer
     * count are ignored too.
     */
    @Override
    public void onClick(View v) {
        if (testManager.isTestPassed()) {
            return;
        }
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        if (viewHolder.index <= (testManager.getCurrentQuestion().getAnswers().size() - 1)) {
            testManager.applySelected(viewHolder.index);

            render(true);
        }
    }

    private static class ViewHolder {
        private ImageView answerImage;
        private ImageView answerMainImage;
        private TextView answerText;
        private TextView answerTextLongest;
        private ImageView testSelected;
        private int index;
        private View root;
        private boolean type_classic;
    }


    /**
     * Runs on the UI thread in onPostExecute, so the bitmap is set on the ImageView it was created
     * for, even if that cell has since been re-rendered.
     */
    public class ImageAsyncTask extends AsyncTask<Void, Void, String> {
        private ImageView imageView;
        private boolean error;
        String uriPicture;
        String fileName;


        public ImageAsyncTask(ImageView imageView, String uriPicture) {
            error = false;
            this.imageView = imageView;
            this.uriPicture = uriPicture;
            fileName = uriPicture.substring(uriPicture.lastIndexOf("/") + 1);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The background step only builds the path external cache dir + "/" + file name;
                // the file itself is read later in onPostExecute.
                return activity.getExternalCacheDir() + "/" + fileName;
            } catch (ConnectionException exception) {
                error = true;
            } catch (Exception e) {
                error = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String fname) {
            InputStream in;
            if (!error) {
                try {
                    Log.e("TAG", "render image async "+fname);

                    in = new FileInputStream(fname);
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    // A sample size of 1 decodes the picture at full resolution.
                    o2.inSampleSize = 1;
                    Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
                    this.imageView.setImageBitmap(bitmap);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A missing image leaves the cell empty, not showing the last question's.
                    this.imageView.setImageBitmap(null);
                }
            }
        }
    }
}
