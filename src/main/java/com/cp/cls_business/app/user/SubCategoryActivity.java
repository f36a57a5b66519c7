/*
 * Lets the user pick any number of second-level categories from a grid and returns the chosen ids
 * to the calling activity. onCreate reads the title, ids, labels and selection states from the
 * launching Intent, fills in empty defaults and counts preselected entries before building the
 * views. The grid cells and the title bar's right button both edit the shared selects array, size
 * counter and isAll flag. Confirming returns the selected ids under the key "selects".
 */
package com.cp.cls_business.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 二级分类
 */
public class SubCategoryActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = "SubCategoryActivity";

	/**
	 * 头布局
	 */
	private TitleBar mBar;

	/**
	 * 左上角显示标题
	 */
	private String title;
	
	/**
	 * 右上角显示标题
	 */
	private String rightTitle;
	
	/**
	 * 是否全选标志
	 */
	private boolean isAll = true;
	
	/**
	 * grid view
	 */
	private GridView mGridView;

	/**
	 * grid view adapter
	 */
	private SubCategoryAdapter mAdapter;
	
	/**
	 * Category ids from the caller; entry i belongs to texts[i] and selects[i].
	 */
	private int[] ids;

	private CharSequence[] texts;

	/**
	 * Selection state per grid position; onCreate pads it to at least texts.length so the adapter
	 * can index it for every cell.
	 */
	private boolean[] selects;

	/**
	 * Count of true entries in selects, kept in step by each toggle so the right label can switch
	 * when it reaches zero or selects.length.
	 */
	private int size;

	private void initTitleBar() {
		mBar = (TitleBar) findViewById(R.id.title_bar);
		mBar.setLeftText(title);
		mBar.setLeftDrawableRes(R.drawable.back);
		mBar.setRightText(rightTitle);
		mBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.left_btn:
						finish();
						break;
					case R.id.right_text:
						// Sets every entry to isAll, then sets size to match before the flag flips
						// for the next press.
						int len = selects.length;
						for (int i = 0; i < len; i++) {
							selects[i] = isAll;
						}
						if (true == isAll) { // 全选
							mBar.setRightText("重置");
							size = selects.length;
						} else { // 重置
							mBar.setRightText("全选");
							size = 0;
						}
						isAll = isAll ? false : true;
						mAdapter.notifyDataSetChanged();
						break;
					default:
						break;
				}
			}
		});
	}

	private void initViews() {
		setContentView(R.layout.activity_category_sub);
		initTitleBar();
		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new SubCategoryAdapter();
		mGridView.setAdapter(mAdapter);
		findViewById(R.id.confirm_btn).setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		ids = intent.getIntArrayExtra("ids");
		texts = intent.getCharSequenceArrayExtra("texts");
		selects = intent.getBooleanArrayExtra("selects");
		if (null == title) {
			title = "";
		}
		if (null == texts) {
			texts = new CharSequence[0];
		}
		if (null == selects) {
			// No states passed in: every label starts unselected.
			selects = new boolean[texts.length];
			size = 0;
		} else {
			// 选中状态不足时补齐到分类数量
			if (selects.length < texts.length) {
				// Copies the given states and leaves extra slots false, e.g. 3 labels and selects
				// [true] give [true,false,false].
				boolean[] tmp = new boolean[texts.length];
				for (int i = 0; i < selects.length; i++) {
					tmp[i] = selects[i];
				}
				selects = tmp;
			}
		}
		// Counts preselected entries; [true,false,false] gives size 1, so the label starts as
		// reset and isAll is false.
		for (boolean select : selects) {
			if (select) {
				size++;
			}
		}
		if (0 < size) {
			rightTitle = "重置";
			isAll = false;
		} else {
			rightTitle = "全选";
		}
		// Views are built last because initTitleBar and the adapter read title, rightTitle and
		// selects.
		initViews();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.confirm_btn:
				Intent res = new Intent();
				List<Integer> idlist = new ArrayList<Integer>();
				// Keeps grid order: selects [true,false,true] with ids [10,20,30] yields [10,30].
				for (int i = 0; i < selects.length; i++) {
					if (selects[i]) {
						idlist.add(ids[i]);
					}
				}
				int[] ids = new int[idlist.size()];
				for (int i = 0; i < idlist.size(); i++) {
					ids[i] = idlist.get(i);
				}
				res.putExtra("selects", ids);
				setResult(RESULT_OK, res);
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * 二级分类布局适配器
	 */
	public class SubCategoryAdapter extends BaseAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return texts.length;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int pos) {
			return texts[pos];
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			SubViewHolder holder = null;
			// Inflates and tags a holder only for a new cell; recycled views reuse the TextView in
			// their tag.
			if (null == view) {
				holder = new SubViewHolder();
				view = getLayoutInflater().inflate(R.layout.sub_category_item,
						null);
				holder.mTextView = (TextView) view.findViewById(R.id.sub_item);
				view.setTag(holder);
			}
			holder = (SubViewHolder) view.getTag();
			holder.mTextView.setText(texts[pos]);
			holder.mTextView.setSelected(selects[pos]);
			// A new listener is set on every bind so it captures the current pos, since a recycled
			// view may show another position.
			holder.mTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Adjusts size before flipping the state: selecting the last unselected item
					// switches the label to reset, and clearing the last selected one switches it
					// back to select all.
					if (selects[pos] == false) {
						size++;
						if (size==selects.length) {
							mBar.setRightText("重置");
							isAll = false;
						}
					} else {
						size--;
						if (0==size) {
							mBar.setRightText("全选");
							isAll = true;
						}
					}
					selects[pos] = selects[pos] ? false : true;
					// Rebinds the cells so each TextView's selected state shows the change.
					mAdapter.notifyDataSetChanged();
				}
			});
			return view;
		}

	}

	public static class SubViewHolder {
		
		/**
		 * text view
		 */
		TextView mTextView;
		
	}

}
