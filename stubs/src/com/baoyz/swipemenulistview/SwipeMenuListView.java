package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * Stand-in for the SwipeMenuListView library: a ListView whose every row carries a menu made by
 * the SwipeMenuCreator. Swiping a row to the left shows its menu at the right end, swiping it to
 * the right hides it. Clicking a menu button reports the row position, the menu and the button
 * index to the OnMenuItemClickListener; when that returns false the menu closes.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private float mDownX;
    private float mDownY;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - mDownX;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                View row = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
                if (row instanceof MenuRow) {
                    ((MenuRow) row).setMenuOpen(dx < 0);
                }
                // A swipe is not a click on the row.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    /** A row: the adapter's view, then the menu buttons (hidden until swiped open). */
    private class MenuRow extends LinearLayout {

        private final LinearLayout mMenuView;
        private View mContent;
        private int mPosition;
        private SwipeMenu mMenu;

        MenuRow(Context context) {
            super(context);
            mMenuView = new LinearLayout(context);
            mMenuView.setVisibility(GONE);
            addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        void bind(int position, View content) {
            if (content != mContent) {
                if (mContent != null) {
                    removeView(mContent);
                }
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                int height = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
                addView(content, 0, new LayoutParams(0, height, 1f));
                mContent = content;
            }
            mPosition = position;
            mMenuView.removeAllViews();
            mMenuView.setVisibility(GONE);
            mMenu = new SwipeMenu();
            if (mMenuCreator != null) {
                mMenuCreator.create(mMenu);
            }
            for (int i = 0; i < mMenu.getMenuItems().size(); i++) {
                mMenuView.addView(createItemView(mMenu.getMenuItems().get(i), i));
            }
        }

        void setMenuOpen(boolean open) {
            if (mMenuView.getChildCount() > 0) {
                mMenuView.setVisibility(open ? VISIBLE : GONE);
            }
        }

        private View createItemView(SwipeMenuItem item, final int index) {
            TextView view = new TextView(getContext());
            view.setLayoutParams(new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            view.setGravity(Gravity.CENTER);
            view.setBackground(item.getBackground());
            view.setText(item.getTitle());
            if (item.getTitleSize() > 0) {
                view.setTextSize(item.getTitleSize());
            }
            view.setTextColor(item.getTitleColor());
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnMenuItemClickListener == null
                            || !mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index)) {
                        setMenuOpen(false);
                    }
                }
            });
            return view;
        }
    }

    /** Puts each view of the caller's adapter into a MenuRow; everything else is the adapter's. */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
            row.bind(position, mAdapter.getView(position, row.mContent, row));
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
