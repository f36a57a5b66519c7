/*
 * Popup menu that fills PopMenu's center area with a grid of icon-and-title items. The items live
 * in mItems, which the inner GridAdapter reads directly, so each method that changes the list
 * calls notifyDataSetChanged afterwards to redraw the grid.
 */
package org.tordero.base.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.tordero.base.R;

public class GridPopMenu extends PopMenu {
	private Context mContext;
	private GridView mGridView;
	private GridAdapter mAdapter;
	
	private List<ShareItem> mItems;
	
	
	public GridPopMenu(Context context) {
		this(context, null);
	}
	
	public GridPopMenu(Context context, OnPopMenuListener listener) {
		super(context, listener);
		
		// Runs after PopMenu has set its content view and found its center container, which
		// addView below needs.
		init(context);
	}
	
	public GridPopMenu(Context context, OnPopMenuListener listener, List<ShareItem> items) {
		this(context, listener);
		
		// Runs after init, so mItems already exists.
		addItems(items);
	}

	private void init(Context context) {
		mContext = context;
		mItems = new ArrayList<ShareItem>();
		
		View view = this.getLayoutInflater().inflate(R.layout.layout_article_popmenu, null);		
		


		addView(view);
		
		mGridView = (GridView) view.findViewById(R.id.gridview);

		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);
	}
	
	
	public ShareItem getItem(int pos) {
		// Goes through the adapter to the same list; a position outside it throws from
		// ArrayList.get.
		return (ShareItem)mAdapter.getItem(pos);
	}
	
	public void addItem(ShareItem item) {
		mItems.add(item);
		mAdapter.notifyDataSetChanged();
	}
	
	public void addItems(List<ShareItem> items) {
		// A null list adds nothing but still refreshes the grid.
		if (items != null) {
			for (ShareItem item : items) {
				mItems.add(item);
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public void setItems(List<ShareItem> items) {
		// Clearing first makes this replace the contents; passing null empties the menu.
		mItems.clear();
		addItems(items);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		mGridView.setOnItemClickListener(l);
	}
	
	public class GridAdapter extends BaseAdapter{


		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated when none is recycled or the recycled one carries the "footer"
			// tag; otherwise its tag is taken as the ViewHolder stored below.
			if(convertView == null || convertView.getTag() == "footer"){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.comm_share_item_layout, null);	
				holder = new ViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.share_text);
				holder.img = (ImageView)convertView.findViewById(R.id.share_img_button);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			ShareItem item = mItems.get(position);
			holder.title.setText(item.title);
			// The item's img resource becomes the image view's background, not its source image.
			holder.img.setBackgroundResource(item.img);
			
			return convertView;
		}
    }
	
	static 
	class ViewHolder{
		TextView title;
		ImageView img;
	}


	public static class ShareItem {
		public String title;
		public int img;
		public String share;
		
		public ShareItem(String title, String share, int img) {
			this.title = title;
			this.share = share;
			this.img = img;
		}
		
	};
}
