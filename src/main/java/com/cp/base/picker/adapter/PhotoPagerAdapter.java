package com.cp.base.picker.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bm.library.PhotoView;
import com.cp.base.picker.model.PhotoInfo;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over local photos, one zoomable page each.
 */
public class PhotoPagerAdapter extends PagerAdapter {

    private Context mContext;
    private List<PhotoInfo> items = new ArrayList<PhotoInfo>();
    private DisplayImageOptions options = MyApplication.getImageOptions(R.drawable.empty_photo);

    public PhotoPagerAdapter(Context context) {
        mContext = context;
    }

    /**
     * A null list is ignored.
     */
    public void setItems(List<PhotoInfo> items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView view = new PhotoView(mContext);
        view.enable();
        container.addView(view);
        ImageLoader.getInstance().displayImage("file://" + items.get(position).getImagePath(), view, options);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
