/*
 * Bottom popup presenting a single-choice list of texts, each row pairing a title with a radio
 * button. The adapter reads mTexts and mSelected directly, so the row whose position equals
 * mSelected is the only one checked. Clicks are only forwarded to the caller's listener; moving
 * the check requires calling select().
 */
package com.cp.base.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cp.cls_business.R;

public class SelectPopMenu extends PopMenu {

	private static final String TAG = "SelectPopMenu";
	protected SelectAdapter mAdapter;
	protected ListView mListView;
	private CharSequence[] mTexts;
	private int mSelected;

	private class SelectAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mTexts.length;
		}

		@Override
		public Object getItem(int pos) {
			return mTexts[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.list_dialog_item,
						null);
				holder.mTextView = (TextView) view
						.findViewById(R.id.item_title);
				holder.mRadioButton = (RadioButton) view
						.findViewById(R.id.item_rb);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.mTextView.setText(mTexts[pos]);
			Log.d(TAG, "pos:" + pos + ", selected:" + mSelected);
			// Both branches are needed because rows are recycled and a reused view would otherwise
			// keep its previous checked state. A selected value outside 0..length-1, such as -1,
			// leaves every row unchecked.
			if (pos == mSelected) {
				holder.mRadioButton.setChecked(true);
			} else {
				holder.mRadioButton.setChecked(false);
			}
			return view;
		}
	}

	public static class ViewHolder {
		public TextView mTextView;
		public RadioButton mRadioButton;
	}

	private TextView mFootText;

	public SelectPopMenu(Context context, OnPopMenuListener listener,
			CharSequence[] texts, int selected) {
		super(context, listener);
		// The list goes into PopMenu's centre container, which exists once the superclass
		// constructor has set the content.
		View view = getLayoutInflater().inflate(
				R.layout.common_bottom_list_dialog_layout, null);
		addView(view);
		mListView = (ListView) view.findViewById(R.id.common_dialog_list);
		mFootText = (TextView) view.findViewById(R.id.foot_text);
		mTexts = texts;
		mSelected = selected;
		mAdapter = new SelectAdapter();
		mListView.setAdapter(mAdapter);
		// Disables over-scroll effects on the list.
		ViewCompat.setOverScrollMode(mListView,
				ViewCompat.OVER_SCROLL_NEVER);
	}

	public void select(int pos) {
		mSelected = pos;
		// Notifying redraws the visible rows so the radio check moves to pos.
		mAdapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}
}
