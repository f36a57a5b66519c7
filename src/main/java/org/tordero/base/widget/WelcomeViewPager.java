/*
 * Shows a fixed set of caller-built page views in a ViewPager with a row of indicator dots. init
 * reads the layout and dot drawables from styled attributes and binds a WelcomeAdapter. setPages
 * copies the views, rebuilds the dots and refreshes the pager. Each page change reaches
 * onPageSelected, which moves the focused dot to the new index. Positions map one to one onto the
 * page list, with no looping.
 */
package org.tordero.base.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.tordero.base.R;

public class WelcomeViewPager extends RelativeLayout implements OnPageChangeListener {
	private Context mContext;
	private WelcomeAdapter mAdapter;
	private ViewPager mViewPager;
	private int mFocusImageId;
	private int mUnfocusImageId;
	private ViewGroup mViewGroup;

	public WelcomeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@SuppressLint("Recycle")
	private void init(Context context, AttributeSet attrs) {
		mContext = context;

		// Attribute index 0 picks the inner layout, which must contain welcome_viewpager and
		// welcome_viewgroup; indexes 1 and 2 give the focused and unfocused dot drawables.
		TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.WelcomeViewPager);
		int resourceId = ta.getResourceId(0, R.layout.layout_welcome_viewpager);
		View contentView = LayoutInflater.from(mContext).inflate(resourceId, null);
		addView(contentView);

        mViewPager = (ViewPager) contentView.findViewById(R.id.welcome_viewpager);
        mViewGroup = (ViewGroup) contentView.findViewById(R.id.welcome_viewgroup);

        mFocusImageId = ta.getResourceId(1, R.drawable.point_focused);
        mUnfocusImageId = ta.getResourceId(2, R.drawable.point_unfocused);

        mAdapter = new WelcomeAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
	}

	public void setPages(ArrayList<View> lists) {
		mAdapter.setPages(lists);
	}

    private class WelcomeAdapter extends PagerAdapter {
        /**
         * Pages and dots are parallel lists with one dot per page, replaced together by setPages.
         */
        private ArrayList<View> mPages;
        private ArrayList<ImageView> mPoints;

        public WelcomeAdapter() {
            mPages = new ArrayList<View>();
            mPoints = new ArrayList<ImageView>();
        }

        private ImageView newPoint() {
            ImageView point = new ImageView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margin between dots is in raw pixels.
            params.leftMargin = 15;
            point.setLayoutParams(params);
            point.setBackgroundResource(mUnfocusImageId);
            return point;
        }

        /**
         * Copies the caller's list element by element, so adding to or removing from it later does
         * not change the pager; dot 0 starts focused to match the first page.
         */
        public void setPages(ArrayList<View> pages) {
            mPages = new ArrayList<View>();
            mPoints = new ArrayList<ImageView>();
            for (View page : pages) {
                mPages.add(page);
                mPoints.add(newPoint());
            }

            mViewGroup.removeAllViews();
            // indicator points are only shown for more than one page
            if (mPoints.size() > 1) {				
				for(int i = 0; i < mPoints.size(); i++) {
					ImageView point = mPoints.get(i);
					if(i == 0) {
						point.setBackgroundResource(mFocusImageId);
					}
					mViewGroup.addView(point);
				}
			}
            notifyDataSetChanged();
        }
        
        /**
         * With a single page the one dot is never added to the row, but this still updates its
         * background.
         */
        public void select(int position) {
            for (int i = 0; i < mPoints.size(); i++) {
                if (i == position) {
                    mPoints.get(i).setBackgroundResource(mFocusImageId);
                } else {
                    mPoints.get(i).setBackgroundResource(mUnfocusImageId);
                }
            }
        }

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * Removes the view the pager discards; instantiateItem adds the same view back when that
		 * position returns.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * The page view itself is the key object, which isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(mPages.get(position));
			return mPages.get(position);
		}
    }

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// position equals the page index, so it indexes mPoints directly with no modulo.
		mAdapter.select(position);
	}
}
