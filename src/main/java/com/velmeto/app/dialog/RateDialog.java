/*
 * Shows a rating prompt sized from the screen width, with two buttons that write to the private
 * "app_rater" preferences. The apply button marks the app as rated, tries to open its store page,
 * and closes the dialog. The deny button resets "start_count" to zero and closes it. The class
 * only writes these keys and never reads them. Setup happens in the constructor, and show()
 * displays the prepared dialog.
 */
package com.velmeto.app.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

public class RateDialog implements View.OnClickListener {

    private Context context;

    private Dialog dialog;

    public RateDialog(Context context){
        this.context = context;

        init();
    }

    private void init(){
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        View mainView = dialog.findViewById(R.id.main_view);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // Same base width as the other dialogs: the screen width minus one horizontal margin. The
        // main view then keeps a 580:334 ratio, so a width of 1032 gives (int) 594.2 = 594.
        int width = displayMetrics.widthPixels - context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        int height = (int)(width * 334.0f / 580.0f);

        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(width, height);
        mainView.setLayoutParams(flParams);

        // width is overwritten with the button width, 10/29 of the dialog width, and every later
        // size derives from it. For example, 1032 gives 355, then height 106, hor_margin 79,
        // ver_margin 35.
        width = (int)(width * 10.0f / 29.0f);
        height = (int)(width * 60.0f / 200.0f);
        int hor_margin = (int)(width * 9.0f / 40.0f);
        int ver_margin = (int)(width / 10.0f);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(width, height);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The apply button sits at the bottom-left. The deny button below mirrors it at the
        // bottom-right, using the same margins.
        rlParams.setMargins(hor_margin, 0, 0, ver_margin);

        Button apply_button = (Button)dialog.findViewById(R.id.apply_button);
        apply_button.setLayoutParams(rlParams);
        apply_button.setOnClickListener(this);
        apply_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 2.5f);
        apply_button.setTextColor(0xCCFFFFFF);
        // The left padding of width/4 (88 px in the example) shifts the label right within the
        // button.
        apply_button.setPadding(width / 4, 0, 0, 0);

        rlParams = new RelativeLayout.LayoutParams(width, height);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlParams.setMargins(0, 0, hor_margin, ver_margin);

        Button deny_button = (Button)dialog.findViewById(R.id.deny_button);
        deny_button.setLayoutParams(rlParams);
        deny_button.setOnClickListener(this);
        deny_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 2.5f);
        deny_button.setTextColor(0xCCFFFFFF);
        deny_button.setPadding(width / 4, 0, 0, 0);

        // The first title wraps its content and is pushed down by 1.8/3 of the button height (63
        // px for height 106).
        rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlParams.setMargins(0, (int)(height * 1.8f / 3.0f), 0, 0);

        TextView text_one = (TextView)dialog.findViewById(R.id.title_one);
        text_one.setLayoutParams(rlParams);
        text_one.setTextColor(0xCCFFFFFF);
        text_one.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 2.5f);

        // With both parent-edge rules set, RelativeLayout stretches the view between the parent's
        // left and right edges, so the given width does not fix its final width.
        rlParams = new RelativeLayout.LayoutParams(width, height * 2);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The top margin is 6.5/3 of the button height (229 px for height 106), placing this text
        // below the first title.
        rlParams.setMargins(0, (int)(height * 6.5f / 3.0f), 0, 0);

        TextView text_two = (TextView)dialog.findViewById(R.id.title_two);
        text_two.setLayoutParams(rlParams);
        text_two.setTextColor(0xCCFFFFFF);
        text_two.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 2.3f);
    }

    public void show(){
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = context.getSharedPreferences("app_rater",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Clicks from any other view match no case, so nothing is written and the dialog stays
        // open.
        switch (v.getId()){
            case R.id.apply_button:
                // The rated flag is saved before the store launch, so it persists even when no
                // store app can handle the link.
                editor.putBoolean("rated", true);
                editor.apply();

                try {
                    // The market: scheme is handled by an installed store app. Without one,
                    // startActivity throws ActivityNotFoundException.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.velmeto.app")));
                } catch (ActivityNotFoundException e) {
                    // No store app on the device: the dialog still closes.
                    e.printStackTrace();
                }

                dialog.cancel();

                break;
            case R.id.deny_button:
                // Deny resets the counter to 0 but leaves "rated" unchanged.
                editor.putInt("start_count", 0);
                editor.apply();

                dialog.cancel();

                break;
        }
    }
}
