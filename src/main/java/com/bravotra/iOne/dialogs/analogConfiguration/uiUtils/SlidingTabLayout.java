/*
 * Shows one tab per page of a ViewPager inside a horizontally scrolling strip and keeps the tabs
 * in step with the pager both ways. setViewPager rebuilds the tabs from the adapter's count and
 * page titles. Each tab's click listener sets the pager's current item, and a page change listener
 * calls selectTab. selectTab colours the matching tab and scrolls it into view. The pager must
 * already have its adapter when setViewPager is called.
 */
package com.bravotra.iOne.dialogs.analogConfiguration.uiUtils;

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

/**
 * Scrollable row of tabs, one per page of a ViewPager, titled from the adapter's page titles.
 * Tapping a tab selects its page, and the tab of the current page is highlighted.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int SELECTED_TAB_COLOR = 0xFFD0D0D0;

    private final LinearLayout tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        tabStrip = new LinearLayout(context);
        // A HorizontalScrollView may hold only one direct child, so all the tabs go into this
        // strip and never straight into the scroll view.
        addView(tabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Clearing first means a second call replaces the tabs rather than adding a second set
        // after the first.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp turned into pixels, so the padding looks the same across screens; at density 2.0
        // it is 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The listener reacts only to later page changes, so the page already showing is
        // highlighted here.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setBackgroundColor(i == position ? SELECTED_TAB_COLOR : Color.TRANSPARENT);
        }
        // getChildAt returns null when position is outside the strip, for example position 0 with
        // an adapter that has no pages.
        View selected = tabStrip.getChildAt(position);
        if (selected != null)
            smoothScrollTo(selected.getLeft(), 0);
    }
}
