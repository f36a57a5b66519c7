/*
 * Backs a grid of images picked for upload, where one extra cell acts as the tile for adding
 * another image. setImages replaces the list and refreshes the view. getCount adds the picker cell
 * while the list holds fewer than max entries. getView shows the selector drawable in that cell
 * and loads every other cell from a local file path.
 */
package com.cp.cls_business.app.product;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cp.base.utils.ScreenUtils;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片Adapter,上传用
 */
public class ProductImageAdapter extends BaseAdapter {

    private Context mContext;

    private List<String> images;

    private DisplayImageOptions options = MyApplication.getImageOptions(R.drawable.empty_photo);

    /**
     * Upper bound on the number of cells, set by the caller.
     */
    private int max;

    public ProductImageAdapter(Context context, int max) {
        this.mContext = context;
        this.images = new ArrayList<>();
        this.max = max;
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        ScreenUtils.initScreen((Activity) mContext);
    }

    /**
     * A null list is ignored and leaves the current images in place; otherwise only the first five
     * entries are kept, whatever max is.
     */
    public void setImages(List<String> images) {
        if (images != null) {
            this.images.clear();
            int len = 0;
            for (String image : images) {
                if (len == 5)
                    break;
                len++;
                this.images.add(image);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // With max 5 and 3 images this gives 4 cells, the fourth being the picker; with 5 images
        // it gives 5 and the picker is gone.
        return images.size() < max ? images.size() + 1 : max;
    }

    @Override
    public String getItem(int position) {
        // Only valid for positions below images.size(); the picker cell has no item.
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // Rows are inflated once and then recycled, with the ViewHolder on the tag sparing
        // repeated findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.upload_image, null);
                    mHolder = new ViewHolder();
            mHolder.image = (ImageView) convertView.findViewById(R.id.upload_image);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // The cell just past the last image is the picker; the first test also covers an empty
        // list, where position 0 is that cell.
        if (images.size() == 0 || position == images.size()) {
            mHolder.image.setImageResource(R.drawable.photo_selector);
        } else {
            String src = getItem(position);
            ImageLoader.getInstance().displayImage("file://"+src,
                    mHolder.image,options);
        }
        return convertView;
    }

    static class ViewHolder {

        ImageView image;

    }
}
