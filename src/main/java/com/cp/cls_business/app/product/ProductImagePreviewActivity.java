/*
 * Shows a list of image paths, taken from the launching intent, as swipeable zoomable pages,
 * opening at the page given by "index". The title shows the current page as "n/total". The delete
 * button asks for confirmation and then removes the current path from the shared list. The adapter
 * pages and the title both read that list. Any close of the screen, including after the last image
 * is deleted, goes through finish, which hands the edited list back to the caller.
 */
package com.cp.cls_business.app.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bm.library.PhotoView;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ProductImagePreviewActivity extends BaseActivity {

    private static final String TAG = "ProductImagePerviewActivity";

    private ViewPager mPager;

    private PreviewAdapter mAdapter;

    /**
     * Shared with PreviewAdapter; deletions change this list directly and it is what finish
     * returns.
     */
    private ArrayList<String> images;

    /**
     * Zero-based page currently shown; kept in step with the pager by the page listener and by
     * deleteImage.
     */
    private int index;

    private TextView mTitle;

    private DisplayImageOptions options = MyApplication.getImageOptions(R.drawable.empty_photo);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preiew_image_product);
        // Without an "index" extra the preview opens on the first image.
        index = getIntent().getIntExtra("index", 0);
        images = getIntent().getStringArrayListExtra("images");
        initViews();
    }

    private void initViews() {
        mTitle = (TextView) findViewById(R.id.title);
        mPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new PreviewAdapter();
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only selection matters here; the other callbacks are left empty.
                updateStatus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitleText();
        // The title is set from index before the pager moves, so both show the same page from the
        // start.
        mPager.setCurrentItem(index);
    }

    private void updateStatus(int position) {
        if (images != null) {
            index = position;
            setTitleText();
        }
    }

    private void setTitleText() {
        // String concatenation runs left to right, so index + 1 is added first: index 0 of 3
        // images gives "1/3".
        mTitle.setText(index + 1 + "/" + images.size());
    }

    /**
     * Removal happens only when the dialog reports OK; cancel leaves the list unchanged.
     */
    private void delete() {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(R.string.hint);
        dialog.setMessage(getResources().getString(R.string.delete_image_hint));
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                deleteImage();
            }

            @Override
            public void OnCancelResult(Bundle bundle) {

            }
        });
        dialog.show();
    }

    private void deleteImage() {
        // Deleting the only image leaves nothing to preview, so the screen closes and returns an
        // empty list.
        if (images.size() == 1) {
            mAdapter.removeItem(index);
            finish();
        } else {
            mAdapter.removeItem(index);
            // If the last page was deleted, index would point past the end; e.g. with 3 images at
            // index 2 the list shrinks to 2 and index moves to 1.
            if (index == images.size()) {
                index = images.size() - 1;
            }
            mAdapter.notifyDataSetChanged();
            setTitleText();
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("images", images);
        setResult(0, intent);
        super.finish();
    }

    /**
     * Builds one PhotoView per page straight from the activity's images list.
     */
    public class PreviewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images != null ? images.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        private void removeItem(int pos) {
            images.remove(pos);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new PhotoView is made per page and removed in destroyItem, so no page views are
            // reused.
            PhotoView view = new PhotoView(ProductImagePreviewActivity.this);
            view.enable();
            container.addView(view);
            String path = images.get(position);
            // Remote "http" paths are loaded as they are; anything else is read as a local file.
            if (!path.startsWith("http")) {
                path = "file://" + path;
            }
            ImageLoader.getInstance().displayImage(path, view, options);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Returning POSITION_NONE makes the pager drop and rebuild every page on
         * notifyDataSetChanged, so the page of a deleted image does not linger.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
