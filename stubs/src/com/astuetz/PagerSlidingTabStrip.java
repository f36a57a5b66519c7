package com.astuetz;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for PagerSlidingTabStrip (com.astuetz): a horizontally scrolling strip with one tab, a
 * TextView, per page title of the ViewPager's adapter. Clicking a tab shows its page, and the
 * selected tab follows the pager: it is set selected (for the tab style's selected colour),
 * drawn bold and scrolled into view. Tabs are setWidth() pixels wide, or share the strip while
 * that width is 0 or less.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private static final int TAB_PADDING_DP = 12;

    private final LinearLayout mTabsContainer;
    private ViewPager mPager;
    private int mTabStyle;
    private int mTabWidth;
    private int mTabPadding;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        mTabPadding = (int) (TAB_PADDING_DP * context.getResources().getDisplayMetrics().density);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setTabStatus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        notifyDataSetChanged();
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab);
        }
        updateTabs();
        setTabStatus(mPager.getCurrentItem());
    }

    /** A text appearance style for the tab titles. */
    public void setTabStyle(int resId) {
        mTabStyle = resId;
        updateTabs();
    }

    public void setWidth(int width) {
        mTabWidth = width;
        updateTabs();
    }

    public void setTabPaddingLeftRight(int padding) {
        mTabPadding = padding;
        updateTabs();
    }

    /** Shows the tab at position as the selected one. */
    public void setTabStatus(int position) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
            if (i == position) {
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }
    }

    private void updateTabs() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            if (mTabStyle != 0) {
                tab.setTextAppearance(mTabStyle);
            }
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setLayoutParams(mTabWidth > 0
                    ? new LinearLayout.LayoutParams(mTabWidth, LayoutParams.MATCH_PARENT)
                    : new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }
}
