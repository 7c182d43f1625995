package com.velmeto.app.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velmeto.app.R;
import com.velmeto.app.util.AppTypeFace;

/**
 * Фрагмент, который отображается при нажатии на ссылку Gold Status
 */
public class BuyGoldStatus_DialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Root view inflated in onCreateView; the buttons below are looked up from it.
     */
    View form = null;
    Button later;
    Button buy;
    Button close;


    /**
     * Интерфейс с помощью которого отслеживается нажатие по кнопке купить
     */
    public interface OnGoldListener {
        public void onBuyClick();
    }
    private OnGoldListener listener;


    /**
     * Вызывается, когда фрагмент прикрепляется к активити.
     * @param activity Активити к которому прикрепляется фрагмент
     */
    @Override
    public void onAttach( Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnGoldListener, or attaching fails at once with a
        // RuntimeException.
        if ( activity instanceof OnGoldListener)
            listener = (OnGoldListener) activity;
        else
            throw new RuntimeException(activity.toString()+" must implement OnGoldListener");

    }

    /**
     * Вызывается, когда фрагмент открепляется от активити.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a click after detach never calls into the old activity; onClick checks for
        // null.
        listener = null;
    }

    /**
     * Стандартный, обязательный вызов метода для создания окна фрагмента
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style must be in place before the dialog is built.
        setStyle ( DialogFragment.STYLE_NO_TITLE , getTheme());
    }

    /**
     * Стандартный, обязательный вызов метода для создания активности фрагмента
     * @param inflater Класс, используемый для создания представлений из разметки
     * @param container Класс контейнера представлений, который позволяет управлять макетом его дочерних элементов
     * @return возвращет View (окно)
     */
    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params from XML are not applied; the
        // dialog window sizes the view.
        form =
                getActivity()
                        .getLayoutInflater()
                        .inflate(R.layout.gold_status_dialog_fragment,null);
        // Characters 15 up to 22 (end exclusive), that is 7 characters of the uppercased status
        // text, are coloured gold in either language; the text must be at least 22 characters long
        // or setSpan throws.
        int start_range = 0;
        int stop_range = 0;
        if(getString(R.string.lang).equals("ru")){
            start_range = 15;
            stop_range = 22;
        }else{
            start_range = 15;
            stop_range = 22;
        }

        TextView tv4 = (TextView) form.findViewById(R.id.textView4);
        tv4.setTypeface(AppTypeFace.getTypeFace(getActivity(), AppTypeFace.REGULAR));
        TextView tv6 = (TextView) form.findViewById(R.id.textView6);
        tv6.setTypeface(AppTypeFace.getTypeFace(getActivity(), AppTypeFace.ITALIC));


        Spannable WordToSpan = new SpannableString(getString(R.string.status_text).toUpperCase());
        WordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gold_color)), start_range, stop_range, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv4.setText(WordToSpan);

        later = (Button) form.findViewById(R.id.later);
        buy = (Button) form.findViewById(R.id.buy);
        later.setTypeface(AppTypeFace.getTypeFace(getActivity(), AppTypeFace.REGULAR));
        buy.setTypeface(AppTypeFace.getTypeFace(getActivity(), AppTypeFace.REGULAR));

        close = (Button) form.findViewById(R.id.close_dialog);
        buy.setOnClickListener(this);
        later.setOnClickListener(this);
        close.setOnClickListener(this);
        // A tap outside dismisses the dialog just like Later, without calling the listener.
        getDialog().setCanceledOnTouchOutside(true);

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        // Window changes here run before the dialog's content is set, which requestFeature
        // requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Pinned to the top and pushed down by 16% of the screen height; on a 1920 px tall screen
        // that is about 307 px.
        params.gravity = Gravity.TOP;
        params.verticalMargin = 0.16f;
        getDialog().getWindow().setAttributes(params);

        return form;
    }

    /**
     * Вызывается, когда происходит нажатие по кнопке
     * @param v кнопка по которой нажатие
     */
    @Override
    public void onClick(View v) {
        // Close and Later only dismiss; Buy notifies the listener first, then dismisses.
        switch (v.getId()){
            case R.id.close_dialog:
                dismiss();
                break;
            case R.id.later:
                dismiss();
                break;
            case R.id.buy:
                if(listener!=null) {
                    listener.onBuyClick();
                }
                dismiss();
                break;
        }
    }



}
