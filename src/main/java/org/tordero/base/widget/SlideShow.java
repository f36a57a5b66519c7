/*
 * Shows an image carousel: a ViewPager of SlideItems with a row of indicator dots, advancing on
 * its own every four seconds. A daemon Timer posts MSG_NEXT to a Handler, so next() runs on the
 * thread that built the view, while touch, detach and attach stop or restart that timer. With
 * three or more items the adapter reports Integer.MAX_VALUE pages and maps each position to an
 * item by modulo, so paging only moves forward yet appears to loop. With one or two items the real
 * count is used and next() wraps by hand. Page changes come back through onPageSelected, which
 * lights the matching dot.
 */
package org.tordero.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.tordero.base.R;

/**
 * 滑动图片控件
 *
 */

public class SlideShow extends FrameLayout implements OnPageChangeListener {

    private static final String TAG = "SlideShow";

    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    private SlideAdapter mAdapter;
    private ViewPager mViewPager;
    private DisplayImageOptions mImageOptions;

    private int mFocusImageId;
    private int mUnfocusImageId;

    private Handler mHandler;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Set on detach when a timer was running, so onAttachedToWindow restarts auto-scrolling only
     * in that case.
     */
    private boolean mResumeOnAttach;

    private ViewGroup mViewGroup;

    private static final int MSG_NEXT = 1;

    public SlideShow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        // Attribute index 0 selects the inner layout, which must contain slide_viewPager and
        // slide_viewGroup; indexes 2 and 3 pick the focused and unfocused dot drawables.
        TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.SlideShow);
        int resourceId = ta.getResourceId(0, R.layout.layout_slide_show);

        View slideView = LayoutInflater.from(mContext).inflate(resourceId, null);
        addView(slideView);
        // After addView the child carries FrameLayout params, and its height is forced to
        // WRAP_CONTENT whatever the inflated layout declared.
        LayoutParams params = (LayoutParams) slideView.getLayoutParams();
        params.height = LayoutParams.WRAP_CONTENT;
        slideView.setLayoutParams(params);
        mViewPager = (ViewPager) slideView.findViewById(R.id.slide_viewPager);
        mViewGroup = (ViewGroup) slideView.findViewById(R.id.slide_viewGroup);

        mFocusImageId = ta.getResourceId(2, R.drawable.point_focused);
        mUnfocusImageId = ta.getResourceId(3, R.drawable.point_unfocused);

        mAdapter = new SlideAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
        mOnItemClickListener = null;

        // Created with no Looper argument, so it binds to the constructing thread; the TimerTask
        // runs on the Timer's own thread and only sends MSG_NEXT here rather than touching views.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_NEXT:
                    next();
                    break;
                }
                super.handleMessage(msg);
            }
        };
        // Auto-scrolling begins as soon as the view is constructed and keeps going until
        // stopTimer() is called or the view is detached from its window.
        startTimer();

        // pause auto-scrolling while the user is touching the pager
        mViewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                Log.e("TAG", "onTouchEvent:" + arg1.getAction());
                // DOWN and MOVE pause the timer, and UP or CANCEL restarts it with the full first delay.
                // Returning false lets the pager still handle the swipe.
                switch (arg1.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    stopTimer();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    startTimer();
                    break;
                }
                return false;
            }
        });
    }

    /**
     * Calls stopTimer first so at most one Timer and task exist; new Timer(true) makes a daemon
     * thread that first fires after 4000 ms and then every 4000 ms.
     */
    public void startTimer() {
        stopTimer();
        mTimerTask = new TimerTask() {
            public void run() {
                mHandler.sendEmptyMessage(MSG_NEXT);
            }
        };
        mTimer = new Timer(true);
        mTimer.schedule(mTimerTask, 4000, 4000);
    }

    /**
     * The null checks let this run when nothing is scheduled; a MSG_NEXT already queued on the
     * Handler still arrives unless removed, as onDetachedFromWindow does.
     */
    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Example with two items: from page 1, pos becomes 2, equals the count and wraps to 0, so
     * pages alternate 0, 1, 0. With three or more, getCount is Integer.MAX_VALUE, so pos just
     * grows and the adapter's modulo picks the item. Zero or one item leaves the page unchanged.
     */
    public void next() {
        int pos = mViewPager.getCurrentItem();
        if (mAdapter.getCount() >= 2) {
            pos = pos + 1;
            if (mAdapter.getCount()  < 3 && pos == mAdapter.getCount()) {
                pos = 0;
            }
            mViewPager.setCurrentItem(pos);
        }
    }

    /**
     * mImageOptions is read each time instantiateItem loads a URL, so pages built earlier keep the
     * options that were in force then.
     */
    public void setImageOptions(DisplayImageOptions options) {
        mImageOptions = options;
    }

    public void setItems(List<SlideItem> list) {
        mAdapter.setItems(list);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * One slide: a drawable id or an image URL, a caller key, and the ImageView the adapter
     * caches. The id constructors leave mImageURL null and the URL constructors leave mImageId at
     * 0; the one-argument forms use an empty key.
     */
    public static class SlideItem {
        private String mKey;
        private int mImageId;
        private String mImageURL;
        private View mView;

        public SlideItem(int imageId) {
            this("", imageId);
        }

        public SlideItem(String image) {
            this("", image);
        }

        public SlideItem(String key, int imageId) {
            mKey = key;
            mImageId = imageId;
            mView = null;
            mImageURL = null;
        }

        public SlideItem(String key, String image) {
            mKey = key;
            mImageURL = image;
            mView = null;
            mImageId = 0;
        }

        public String getKey() {
            return mKey;
        }
        
        public void setKey(String key) {
            mKey = key;
        }

        public int getImageId() {
            return mImageId;
        }

        public void setImageId(int id) {
            mImageId = id;
        }

        public String getImageURL() {
            return mImageURL;
        }

        public void setImageURL(String image) {
            mImageURL = image;
        }

        public View getView() {
            return mView;
        }

        public void setView(View view) {
            mView = view;
        }
    }

    public interface OnItemClickListener {
        public void onClick(SlideItem item, int position);
    }

    /**
     * Items and dots live in parallel lists of equal size, both replaced together by setItems.
     */
    public class SlideAdapter extends PagerAdapter {
        private ArrayList<SlideItem> mItems;
        private ArrayList<ImageView> mPoints;

        public SlideAdapter() {
            mItems = new ArrayList<SlideItem>();
            mPoints = new ArrayList<ImageView>();
        }

        /**
         * leftMargin is in raw pixels, as LayoutParams margins are, and every dot starts with the
         * unfocused drawable.
         */
        private ImageView newPoint() {
            ImageView point = new ImageView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 12;
            point.setLayoutParams(params);
            point.setBackgroundResource(mUnfocusImageId);
            return point;
        }

        /**
         * Copies the caller's list element by element, rebuilds the dot row from scratch, then
         * tells the pager the count changed.
         */
        public void setItems(List<SlideItem> items) {
            mItems = new ArrayList<SlideItem>();
            mPoints = new ArrayList<ImageView>();
            for (SlideItem item : items) {
                mItems.add(item);
                mPoints.add(newPoint());
            }
            
            mViewGroup.removeAllViews();
            for (ImageView point : mPoints) {
                mViewGroup.addView(point);
            }

            notifyDataSetChanged();

            // start in the middle of the virtual range, aligned to the first item
            if (mItems.size() > 2) {
                // Example with 3 items: (2147483647 / 2) / 3 * 3 = 1073741823, and 1073741823 % 3
                // = 0, so the first item shows with about a billion pages to either side.
                mViewPager.setCurrentItem(((Integer.MAX_VALUE / 2) / mItems.size()) * mItems.size());
            }
        }
        
        /**
         * Maps a virtual page to a dot by modulo: with 3 items, page 1073741825 gives 1073741825 %
         * 3 = 2, so dot 2 is focused and the rest unfocused.
         */
        public void select(int position) {
            int pos = position % mPoints.size();
            for (int i = 0; i < mPoints.size(); i++) {
                if (i == pos) {
                    mPoints.get(i).setBackgroundResource(mFocusImageId);
                } else {
                    mPoints.get(i).setBackgroundResource(mUnfocusImageId);
                }
            }
        }

        @Override
        public int getCount() {
            // Three or more items give an effectively endless range; fewer use the real count,
            // which is why next() wraps by hand for two.
            return mItems.size() >= 3 ? Integer.MAX_VALUE : mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each SlideItem owns one ImageView, created on first use and shared by every virtual
            // position that maps to that item.
            int pos = position % mItems.size();
            final SlideItem item = mItems.get(pos);

            if (item.getView() == null) {
                ImageView view = new ImageView(mContext);
                item.setView(view);
            }

            ImageView imageView = (ImageView) item.getView();
            // A non-empty URL is loaded through the ImageLoader singleton; a null or empty one
            // falls back to the drawable id.
            if (TextUtils.isEmpty(item.getImageURL())) {
                imageView.setImageResource(item.getImageId());
            } else {
                ImageLoader.getInstance().displayImage(item.getImageURL(), imageView, mImageOptions);
            }

            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            final View view = item.getView();
            // The listener reports the real item index, not the virtual page position.
            final int p = pos;
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(item, p);
                    }
                }
            });

            // The shared view may still sit in the pager under another position, and a View can
            // have only one parent, so it is removed before being added again.
            if (view.getParent() != null) {
                ((ViewPager) container).removeView(view);
            }
            ((ViewPager) container).addView(view);

            return view;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes only when the last detach found the timer running; a stopTimer call before
        // detach keeps it off.
        if (mResumeOnAttach) {
            mResumeOnAttach = false;
            startTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Records the running state before stopping, and drops any queued MSG_NEXT so no page
        // change arrives after detach.
        mResumeOnAttach = mTimer != null;
        stopTimer();
        mHandler.removeMessages(MSG_NEXT);
        super.onDetachedFromWindow();
    }

    @Override
    public void onPageSelected(int position) {
        // Forwards the possibly huge virtual position; SlideAdapter.select reduces it by modulo.
        mAdapter.select(position);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }
}
