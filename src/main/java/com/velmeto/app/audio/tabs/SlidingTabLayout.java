package com.velmeto.app.audio.tabs;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeto.app.util.AppTypeFace;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter's getPageTitle. A tap selects
 * its page, and the selected tab is drawn in the indicator colour and scrolled into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    private int[] indicatorColors = {Color.BLUE};

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabStrip = new LinearLayout(context);
        addView(tabStrip);
    }

    /**
     * Colours of the selected tab, taken in turn by position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
    }

    /**
     * Builds the tabs from the pager's adapter; null leaves no tabs.
     */
    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected();
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i).toString().toUpperCase());
            tab.setTypeface(AppTypeFace.getTypeFace(getContext(), AppTypeFace.SEMIBOLD));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        markSelected();
    }

    private void markSelected() {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            tab.setTextColor(i == viewPager.getCurrentItem() ? indicatorColors[i % indicatorColors.length] : Color.GRAY);
        }
        scrollToSelected();
    }

    /**
     * Centres the selected tab as far as the strip allows; scrollTo keeps within the strip.
     */
    private void scrollToSelected() {
        View selected = viewPager == null ? null : tabStrip.getChildAt(viewPager.getCurrentItem());
        if (selected != null) {
            scrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
        }
    }

    /**
     * New tabs have their places only once laid out.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        scrollToSelected();
    }
}
