package com.cp.base.picker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.cp.base.picker.model.PhotoInfo;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs a photo grid in which each cell shows the image and, in multi-choice mode, a check icon
 * that toggles the photo's chosen flag. The adapter keeps its own count, select, of chosen photos,
 * capped at max, and reports each single change to the CallBack so the host can update its
 * display. setSelect lets the host seed that count, because setItems never recounts it. isAll is
 * only stored and returned for the host. In single mode the check icon is hidden and no toggling
 * happens here.
 */
public class PhotoAdapter extends BaseAdapter {
    private List<PhotoInfo> items;
    private Context mContext;
    private boolean isAll;
    private DisplayImageOptions options = MyApplication.getImageOptions(R.drawable.empty_photo);

    /**
     * update receives +1 or -1 for each toggle, not a running total.
     */
    public interface CallBack {
        void update(int num);
    }

    @Override
    public PhotoInfo getItem(int position) {
        return items.get(position);
    }

     static class ViewHolder {
        ImageView photo, check;
    }

    private CallBack mCall;
    private boolean isSingle;
    /**
     * select must match the number of chosen items for the limit check to hold; it starts at 0,
     * and only setSelect and the check clicks change it.
     */
    private int select, max;

    public PhotoAdapter(Context context, CallBack call, boolean single, int max) {
        mContext = context;
        items = new ArrayList<>();
        mCall = call;
        select = 0;
        isSingle = single;
        this.max = max;
    }

    public void setAll(boolean bool) {
        isAll = bool;
    }

    public boolean isAll() {
        return isAll;
    }

    /**
     * The list must be non-null; its entries are copied into the adapter's own list.
     */
    public void setItems(List<PhotoInfo> items) {
        this.items.clear();
        for (PhotoInfo info : items) {
            this.items.add(info);
        }
        notifyDataSetChanged();
    }

    public void setSelect(int select) {
        this.select = select;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder mHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.photo_item, null);
            mHolder = new ViewHolder();
            mHolder.photo = (ImageView) convertView.findViewById(R.id.photo);
            mHolder.check = (ImageView) convertView.findViewById(R.id.check);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        final PhotoInfo item = getItem(position);
        // The chosen state is redrawn on every bind, because recycled cells keep the icon and
        // colour filter of the last photo they showed.
        if (item.isChoose()) {
            mHolder.check.setImageResource(R.mipmap.reg_icon_a);
            mHolder.photo.setColorFilter(Color.parseColor("#77000000"));
        } else {
            mHolder.photo.setColorFilter(null);
            mHolder.check.setImageResource(R.mipmap.reg_icon_b);
        }
        ImageLoader.getInstance().displayImage("file://" + item.getImagePath(), mHolder.photo, options);
        if (isSingle) {
            mHolder.check.setVisibility(View.GONE);
        } else {
            final ViewHolder holder = mHolder;
            // A new listener is attached on each bind and captures this position's item, so a
            // recycled cell's check always acts on the photo it currently shows.
            mHolder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.isChoose()) {
                        holder.check.setImageResource(R.mipmap.reg_icon_b);
                        holder.photo.setColorFilter(null);
                        select--;
                        mCall.update(-1);
                    } else {
                        // This is the limit check; with max 3 and select 3, a fourth tap shows the
                        // toast and leaves the flag, icon and count unchanged.
                        if (select == max) {
                            Toast.makeText(mContext, "最多可以选择" + max + "张", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        holder.check.setImageResource(R.mipmap.reg_icon_a);
                        holder.photo.setColorFilter(Color.parseColor("#77000000"));
                        select++;
                        mCall.update(1);
                    }
                    // The flag is flipped last because both branches above decide their action
                    // from its old value.
                    item.setIsChoose(!item.isChoose());
                }

            });
        }
        return convertView;
    }
}
