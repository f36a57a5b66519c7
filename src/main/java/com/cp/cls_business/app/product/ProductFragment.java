/*
 * Shows one product's first image, price and description in a fragment built by newInstance, which
 * passes the product in the arguments bundle. onCreateView inflates and caches the view once,
 * reads the product once, and then calls load. load fills the views through initData only when the
 * inherited isVisible flag is set, the views exist and nothing has been shown yet, so the data is
 * bound at most once per fragment instance.
 */
package com.cp.cls_business.app.product;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bm.library.PhotoView;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.SingleFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProductFragment extends SingleFragment {

    private Bundle mArgs;

    /**
     * Set once the views are found, so load never touches null views.
     */
    private boolean isPrepared;

    /**
     * Set only after a non-null product has been bound, which blocks later load calls from binding
     * again.
     */
    private boolean mHasLoadedOnce;

    private Product product;
    private View mView;
    private PhotoView mPhotoView;
    private TextView mPrice,mContent;
    private DisplayImageOptions mOptions = MyApplication.getImageOptions(R.drawable.empty_photo);

    public static ProductFragment newInstance(Product info) {
        ProductFragment fragment = new ProductFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("product", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across calls, so a recreated view hierarchy reuses the same
        // widgets.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_product, null);
            mPhotoView = (PhotoView) mView.findViewById(R.id.photo);
            mPrice = (TextView) mView.findViewById(R.id.price);
            mContent = (TextView) mView.findViewById(R.id.content);
            isPrepared = true;
        }
        if (mArgs == null) {
            mArgs = getArguments();
            product = mArgs.getParcelable("product");
        }
        // A cached view may still be attached to an earlier container, and Android refuses to add
        // a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
        load();
        return mView;
    }

    @Override
    public void load() {
        if (isVisible && isPrepared && !mHasLoadedOnce) {
            initData();
        }
    }

    private void initData() {
        if(product!=null){
            String uri = product.getImage(0);
            if (!uri.startsWith("http")) {
                uri = "file://" + uri;
            }
            ImageLoader.getInstance().displayImage(uri,mPhotoView,mOptions);;
            mPrice.setText(product.getPriceString());
            mContent.setText(product.getContent());
            mHasLoadedOnce = true;
        }
    }
}
