/*
 * Lets the user tick any number of entries from a list of texts passed in the intent, then returns
 * the ids of the ticked ones. The arrays texts, selects and ids share one index: selects is padded
 * to the length of texts, and size counts its true entries. Tapping a row flips one flag, while
 * the title bar's right text sets every flag at once; both paths update size and isAll, which
 * decide whether that text reads 全选 or 重置. Confirm gathers ids[i] for each selected i and finishes
 * with RESULT_OK after a 100 ms delay.
 */
package com.cp.cls_business.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "MuliSelectActivity";
	/**
	 * Count of true entries in selects; every change keeps it in step so the right-hand text can
	 * switch when it reaches 0 or selects.length.
	 */
	private int size;
	private String title;
	private String rightTitle;
	/**
	 * True when the next press of the right text selects everything, false when it clears
	 * everything.
	 */
	private boolean isAll = true;
	protected ListView mListView;
	protected TitleBar mBar;
	
	private Handler mHandler;
	
	private CharSequence[] texts;
	private boolean[] selects;
	private int[] ids;

	protected SelectAdapter mAdapter;

	private void initTitleBar() {
		mBar = (TitleBar) findViewById(R.id.title_bar);
		mBar.setLeftText(title);
		mBar.setLeftDrawableRes(R.drawable.back);
		mBar.setRightText(rightTitle);
		mBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_btn:
					finish();
					break;
				case R.id.right_text:
					// Every flag takes the current isAll value and isAll is then flipped, so
					// presses alternate between all selected and none.
					int len = selects.length;
					for (int i = 0; i < len; i++) {
						selects[i] = isAll;
					}
					if (isAll) {
						mBar.setRightText("重置");
						size = selects.length;
					} else {
						mBar.setRightText("全选");
						size = 0;
					}
					isAll = !isAll;
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		});
	}

	private void initViews() {
		setContentView(R.layout.activity_multi_select);
		initTitleBar();
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new SelectAdapter();
		mListView.setAdapter(mAdapter);
		ViewCompat.setOverScrollMode(mListView, View.OVER_SCROLL_NEVER);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// size changes before the flag flips, adding one for an unselected row and
				// subtracting one for a selected row. For example, with 3 entries and 2 selected,
				// tapping the third makes size 3, so the text becomes 重置 and isAll becomes false.
				if (!selects[position]) {
					size++;
					if (size == selects.length) {
						mBar.setRightText("重置");
						isAll = false;
					}
				} else {
					size--;
					if (size == 0) {
						mBar.setRightText("全选");
						isAll = true;
					}
				}
				selects[position] = !selects[position];
				mAdapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.confirm_btn).setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		ids = intent.getIntArrayExtra("ids");
		texts = intent.getCharSequenceArrayExtra("texts");
		selects = intent.getBooleanArrayExtra("selects");
		mHandler = new Handler();
		if (title == null) {
			title = "";
		}
		if (texts == null) {
			texts = new CharSequence[] {};
		}

		if (selects == null) {
			selects = new boolean[texts.length];
			size = 0;
		} 
		else if(selects.length < texts.length){
			boolean[] array = new boolean[texts.length];
			for(int i = 0; i < selects.length; i++){
				array[i] = selects[i];
			}
			selects = array;
		}
		// size is counted from the final array, whichever branch above produced it.
		for (boolean sel : selects) {
			if (sel) {
				size++;
			}
		}

		// Any preselected entry makes the first press of the right text a reset rather than a
		// select-all.
		if (size > 0) {
			rightTitle = "重置";
			isAll = false;
		} else {
			rightTitle = "全选";
		}

		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			// The result is built and the screen finished 100 ms later, posted through the Handler
			// created in onCreate.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent res = new Intent();
					List<Integer> idlist = new ArrayList<Integer>();
					for (int i = 0; i < selects.length; i++) {
						if (selects[i]) {
							// ids is read at the same index as selects, so it needs an entry for
							// every selected position.
							idlist.add(ids[i]);
						}
					}
					// This local array hides the ids field, so the field keeps its original
					// values.
					int[] ids = new int[idlist.size()];
					for (int i = 0; i < idlist.size(); i++) {
						ids[i] = idlist.get(i);
					}
					res.putExtra("selects", ids); // 加入到结果中
					setResult(RESULT_OK, res); // 返回数据
					finish();
				}
			}, 100);
			break;
		}

	}

	private class SelectAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return texts.length;
		}

		@Override
		public Object getItem(int pos) {
			return texts[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			// A row view is inflated only when none is recycled, and its holder is stored in the
			// tag so recycled views can reuse it.
			if (view == null) {
				ViewHolder holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.list_check_item, null);
				holder.mTextView = (TextView) view.findViewById(R.id.item_title);
				holder.mCheckBox = (Button) view.findViewById(R.id.item_cb);
				view.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.mTextView.setText(texts[pos]);
			// The button's text and its selected state both follow selects[pos], so the two always
			// match after a refresh.
			if (selects[pos]) {
				holder.mCheckBox.setText("取消");
			} else {
				holder.mCheckBox.setText("选择");
			}
			holder.mCheckBox.setSelected(selects[pos]);
			return view;
		}
	}

	public static class ViewHolder {
		public TextView mTextView;
		public Button mCheckBox;
	}
}
