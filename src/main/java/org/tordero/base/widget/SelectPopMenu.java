/*
 * Shows a list of text choices inside a pop menu, with a radio button marking the one chosen
 * entry. The constructor inflates a bottom-list layout, adds it to the menu, and binds an adapter
 * that reads the shared mTexts and mSelected fields. select() changes the mark and refreshes the
 * list. Clicks are not handled here: callers attach their own item listener, whose positions match
 * indexes into texts.
 */
package org.tordero.base.widget;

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

import org.tordero.base.R;

public class SelectPopMenu extends PopMenu {

	private static final String TAG = "SelectPopMenu";

	protected ListView mListView;
	protected SelectAdapter mAdapter;
	private TextView mFootText;

	private CharSequence[] mTexts;
	/**
	 * Index into mTexts of the checked row; a value outside 0..length-1, such as -1, leaves every
	 * radio button unchecked.
	 */
	private int mSelected;

	public SelectPopMenu(Context context, OnPopMenuListener listener, CharSequence[] texts, int selected) {
		super(context, listener);
		View contentView = getLayoutInflater().inflate(R.layout.common_bottom_list_dialog_layout, null);
        addView(contentView);
        mListView = (ListView) contentView.findViewById(R.id.common_dialog_list);
        mFootText = (TextView) contentView.findViewById(R.id.foot_text);


		mTexts = texts;
		mSelected = selected;

		mAdapter = new SelectAdapter();
        mListView.setAdapter(mAdapter);
        ViewCompat.setOverScrollMode(mListView, 2);
	}

	/**
	 * notifyDataSetChanged makes the list rebind its visible rows, so getView re-evaluates pos ==
	 * mSelected for each of them.
	 */
	public void select(int pos) {
		mSelected = pos;
		mAdapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	/**
	 * Kept in the row's tag so a recycled row skips findViewById.
	 */
	public static class ViewHolder {
		public TextView mTextView;
		public RadioButton mRadioButton;
	}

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
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.list_dialog_item, null);
                holder.mTextView = (TextView) view.findViewById(R.id.item_title);
                holder.mRadioButton = (RadioButton) view.findViewById(R.id.item_rb);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.mTextView.setText(mTexts[pos]);
            Log.d(TAG, "pos:" + pos + ", selected:" + mSelected);
            // Both branches are needed because a recycled row keeps the checked state of the
            // position it last showed.
            if (pos == mSelected) {
            	holder.mRadioButton.setChecked(true);
            } else {
            	holder.mRadioButton.setChecked(false);
            }
            return view;
        }
    }
}
