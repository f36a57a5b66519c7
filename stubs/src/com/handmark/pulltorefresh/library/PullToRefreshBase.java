package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stand-in for the PullToRefresh library: a vertical layout holding one refreshable view.
 * Dragging the content down while it shows its top (or up while it shows its bottom) by at least
 * PULL_DISTANCE_DP and letting go starts a refresh, as the Mode allows, and reports it to the
 * listener. The caller ends it with onRefreshComplete(); pulls are ignored until then.
 * Views declared inside it in a layout go into the refreshable view. The mode starts as BOTH.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int PULL_DISTANCE_DP = 60;

    private final T mRefreshableView;
    private final int mTouchSlop;
    private final int mPullDistance;
    private Mode mMode = Mode.BOTH;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private boolean mRefreshing;
    private float mDownY;
    // 1 while pulling down from the start, -1 while pulling up from the end, 0 otherwise.
    private int mPullDirection;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullDistance = (int) (PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
        mRefreshableView = createRefreshableView(context);
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children inflated from a layout belong to the refreshable view.
        ((ViewGroup) mRefreshableView).addView(child, index, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackPull(ev);
        return true;
    }

    /** Follows one gesture; returns true while it is a pull. */
    private boolean trackPull(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getY();
            mPullDirection = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mPullDirection == 0 && !mRefreshing) {
                if (dy > mTouchSlop && allows(Mode.PULL_FROM_START) && !mRefreshableView.canScrollVertically(-1)) {
                    mPullDirection = 1;
                } else if (dy < -mTouchSlop && allows(Mode.PULL_FROM_END) && !mRefreshableView.canScrollVertically(1)) {
                    mPullDirection = -1;
                }
            }
            if (mPullDirection != 0) {
                mRefreshableView.setTranslationY(dy / 2);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mPullDirection != 0) {
                mRefreshableView.setTranslationY(0);
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dy * mPullDirection >= mPullDistance) {
                    startRefresh(mPullDirection > 0);
                }
                mPullDirection = 0;
                return true;
            }
            break;
        }
        return mPullDirection != 0;
    }

    private boolean allows(Mode direction) {
        return mMode == Mode.BOTH || mMode == direction;
    }

    private void startRefresh(boolean fromStart) {
        mRefreshing = true;
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (fromStart) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }
}
