/*
 * Bottom popup that places a grid of icon-and-title share entries inside the PopMenu centre area.
 * init() inflates the grid, creates the backing list and attaches the adapter, so it must run
 * before any item is added; the three-argument constructor relies on that order. Every add or set
 * call edits mItems and then notifies the adapter, which reads the list live for its count, items
 * and rows.
 */
package com.cp.base.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.cls_business.R;

import java.util.ArrayList;
import java.util.List;

public class GridPopMenu extends PopMenu {

	private GridView mGridView;
	private GridAdapter mAdapter;
	private List<ShareItem> mItems;
	private Context mContext;

	public static class ShareItem {
		public String title;
		public String share;
		public int img;

		public ShareItem(String title, String share, int img) {
			this.title = title;
			this.share = share;
			this.img = img;
		}
	}

	static class ViewHolder {
		TextView title;
		ImageView img;
	}

	public class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int pos) {
			return mItems.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so only fresh views are inflated and
			// looked up; the title and icon are rebound on every call.
			if ((view == null || view.getTag() == "footer")) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.comm_share_item_layout, null);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.share_text);
				holder.img = (ImageView) view
						.findViewById(R.id.share_img_button);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			ShareItem item = mItems.get(pos);
			holder.title.setText(item.title);
			// img is a drawable resource id applied as the background; the share string is not
			// read here.
			holder.img.setBackgroundResource(item.img);

			return view;
		}
	}

	public GridPopMenu(Context context) {
		this(context, null);
	}

	public GridPopMenu(Context context, OnPopMenuListener listener) {
		super(context, listener);
		init(context);
	}

	public GridPopMenu(Context context, OnPopMenuListener listener,
			List<ShareItem> items) {
		this(context, listener);
		addItems(items);
	}

	private void init(Context context) {
		mContext = context;
		mItems = new ArrayList<ShareItem>();
		View view = getLayoutInflater().inflate(R.layout.layout_article_popmenu,
				null);
		addView(view);
		mGridView = (GridView) view.findViewById(R.id.gridview);
		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);
	}

	public ShareItem getItem(int pos) {
		return (ShareItem) mAdapter.getItem(pos);
	}

	public void addItem(ShareItem item) {
		mItems.add(item);
		mAdapter.notifyDataSetChanged();
	}

	public void addItems(List<ShareItem> items) {
		// A null list adds nothing but still notifies the adapter.
		if (items != null) {
			for(ShareItem item : items){
				mItems.add(item);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	public void setItems(List<ShareItem> items) {
		// Clearing first makes setItems replace rather than append; passing null leaves the grid
		// empty.
		mItems.clear();
		addItems(items);
	}
	
	/**
	 * Click positions index mItems, so getItem(position) returns the tapped entry.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mGridView.setOnItemClickListener(listener);
	}
}
