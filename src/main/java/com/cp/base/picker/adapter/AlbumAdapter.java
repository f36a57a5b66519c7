/*
 * Feeds a list of albums to an adapter view, where each row shows a cover, a name, a photo count
 * and a marker that appears only when the album's isSelect is true. setItems copies the given
 * entries into the adapter's own list and refreshes the view. getView recycles rows through
 * ViewHolder tags and loads covers from local file paths with shared display options.
 */
package com.cp.base.picker.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.base.picker.model.AlbumInfo;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {
    private List<AlbumInfo> items;
    private Context mContext;
    /**
     * Display options with empty_photo as the placeholder, built once and shared by every row.
     */
    private DisplayImageOptions options = MyApplication.getImageOptions(R.drawable.empty_photo);

    public AlbumAdapter(Context context) {
        mContext = context;
        items = new ArrayList<>();
    }

    /**
     * A null list is ignored, which keeps the current items and skips the refresh. Otherwise the
     * entries are copied into the adapter's own list, so adding or removing entries in the
     * caller's list later does not change what the adapter shows.
     */
    public void setItems(List<AlbumInfo> items) {
        if (items != null) {
            this.items.clear();
            for (AlbumInfo item: items) {
                this.items.add(item);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply the positions.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // A new row is inflated once and its child views are cached in a holder stored as the tag;
        // a recycled row reuses that holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.album_item, null);
            mHolder = new ViewHolder();
            mHolder.image = (ImageView) convertView.findViewById(R.id.album);
            mHolder.name = (TextView) convertView.findViewById(R.id.name);
            mHolder.count = (TextView) convertView.findViewById(R.id.count);
            mHolder.select = (ImageView) convertView.findViewById(R.id.select);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        AlbumInfo info = ((AlbumInfo) getItem(position));
        String path = info.getImagePath();
        if (TextUtils.isEmpty(path)) {
            mHolder.image.setImageResource(R.drawable.empty_photo);
        } else {
            ImageLoader.getInstance().displayImage("file://" + info.getImagePath(), mHolder.image, options);
        }
        mHolder.name.setText(info.getName());
        mHolder.count.setText(info.getCount() + "张");
        // The marker is set in both branches because a recycled row may still carry the previous
        // album's visibility.
        if (info.isSelect()) {
            mHolder.select.setVisibility(View.VISIBLE);
        } else {
            mHolder.select.setVisibility(View.GONE);
        }
        return convertView;
    }

     static class ViewHolder {
        ImageView image, select;
        TextView name, count;
    }
}
