/*
 * Builds a title-less dialog with a transparent background from a layout, and sizes every part in
 * proportion to the screen width. The completion message and close button therefore keep the same
 * shape on any display. Construct it (which does all setup), then call show(). A click on the
 * close button cancels the dialog.
 */
package com.velmeto.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeto.app.R;

public class LoadingCompletedDialog implements View.OnClickListener {

    private Context context;

    private View mainView;

    private Dialog dialog;

    public LoadingCompletedDialog(Context context){
        this.context = context;

        init();
    }

    /**
     * Every size here is derived from a single width, so the layout keeps fixed proportions
     * regardless of screen density.
     */
    private void init(){
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading_completed);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        mainView = dialog.findViewById(R.id.main_view);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // The dialog width is the screen width minus one horizontal margin. For example, a 1080 px
        // screen with a 48 px margin gives 1032.
        int width = displayMetrics.widthPixels - context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        // The main view keeps a 600:324 aspect ratio. For a width of 1032, the height is (int)
        // 557.28 = 557.
        int height = (int)(width * 324.0f / 600.0f);

        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(width, height);
        mainView.setLayoutParams(flParams);

        // height is reused for each block. The 226 top area plus the 98 button adds up to 324, so
        // together they fill the main view's height: 388 + 168 for width 1032.
        height = (int)(width * 226.0f / 600.0f);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(width, height);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        dialog.findViewById(R.id.text_lay).setLayoutParams(rlParams);

        height = (int)(width * 98.0f / 600.0f);
        rlParams = new RelativeLayout.LayoutParams(width, height);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        Button closeButton = (Button)dialog.findViewById(R.id.close_button);
        closeButton.setLayoutParams(rlParams);
        closeButton.setOnClickListener(this);
        // The text size is given in raw pixels, at one 3.5th of the button height. For example,
        // 168 / 3.5 = 48 px.
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 3.5f);
        // ARGB white with alpha 0xE0, so the text is slightly translucent.
        closeButton.setTextColor(0xE0FFFFFF);

        // The first title reuses the button height (98/600 of the width), inset width/17 on each
        // side and width/25 from the top.
        rlParams = new RelativeLayout.LayoutParams(width, height);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlParams.setMargins((int)(width / 17.0f), (int)(width / 25.0f), (int)(width / 17.0f), 0);
        TextView text_one = (TextView)dialog.findViewById(R.id.title_one);
        text_one.setLayoutParams(rlParams);
        text_one.setTextColor(0xE0FFFFFF);
        text_one.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 17.0f);

        // The second title is twice the button height and starts width/6 from the top, so it falls
        // below the first title's area.
        rlParams = new RelativeLayout.LayoutParams(width, height * 2);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlParams.setMargins((int)(width / 17.0f), (int)(width / 6.0f), (int)(width / 17.0f), 0);
        TextView text_two = (TextView)dialog.findViewById(R.id.title_two);
        text_two.setLayoutParams(rlParams);
        text_two.setTextColor(0xE0FFFFFF);
        text_two.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 20.0f);
    }

    public void show(){
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the close button registers this listener, so any click here closes the dialog.
        dialog.cancel();
    }
}
