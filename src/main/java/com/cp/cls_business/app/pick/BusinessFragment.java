/*
 * Shows the category picked by scid as a list. The list's header is a grid of price
 * sub-categories, and each row is a brand sub-category with its own grid of children. onCreateView
 * builds the view once and reuses it, then posts load() after 100 ms. loading reads the selected
 * category from the Categorys singleton, and setCategory splits its children into the price and
 * brand parts by fixed child ids. The header edit button and the manager button open editor
 * activities for result, and onActivityResult re-reads the matching child and refreshes the grid
 * or the list. Only scid values 1 and 2 pick texts and child ids.
 */
package com.cp.cls_business.app.pick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.SingleFragment;
import com.cp.cls_business.app.common.Categorys;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BusinessFragment extends SingleFragment implements View.OnClickListener {

    private boolean isPrepared;
    private boolean mHasLoadedOnce;

    private static final String TAG = "BusinessFragment";
    private Button mManager;
    private BusinessListAdapter mAdapter;
    private BusinessGridAdapter mHeaderAdapter;
    private ListView mListView;
    private GridView mGridView;

    private Handler mHandler;
    private Bundle mArgs;
    private View mView;

    /**
     * Selected category for scid; its children hold the price and brand entries that setCategory
     * and the sync methods search.
     */
    private Categorys.Category mCategory;
    private Categorys.Category mPriceCategory;
    private Categorys.Category mBrandCategory;
    private View mHeaderView;
    private TextView mHeaderEmptyText;
    /**
     * Read from the arguments on the first onCreateView; with any value other than 1 or 2, priceId
     * stays 0 and setCategory does nothing.
     */
    private int scid;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * choose which part to refresh.
     */
    private static final int EDIT_PRICE = 13;
    private static final int EDIT_BRAND = 14;


    /**
     * Child ids chosen in setCategory from scid; both stay 0 until it runs.
     */
    private int priceId;
    private int brandId;


    private DisplayImageOptions mImageOptions;


    /**
     * Builds the image options once per instance, with the default car icon as placeholder for row
     * icons.
     */
    public BusinessFragment() {
        mImageOptions = MyApplication.getImageOptions(R.mipmap.default_car_icon);
    }

    /**
     * Stores scid in the arguments bundle so onCreateView can read it back.
     */
    public static BusinessFragment newInstance(int scid) {
        BusinessFragment f = new BusinessFragment();
        Bundle args = new Bundle();
        args.putInt("scid", scid);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");

        // Arguments are read only on the first call; later calls keep the cached scid.
        if (mArgs == null) {
            mArgs = getArguments();
            scid = mArgs.getInt("scid");
        }
        // The inflated view is kept across onCreateView calls, so the header is built and added to
        // the list only once.
        if (mView == null) {

            mView = inflater.inflate(R.layout.fragment_business, null);
            mManager = (Button) mView.findViewById(R.id.manager);
            mListView = (ListView) mView.findViewById(R.id.listview);

            mManager.setOnClickListener(this);

            isPrepared = true;
            initHeader();
        }

        if (mHandler == null) {
            mHandler = new Handler();
        }

        // A reused view may still be attached to its old container; it is detached here because a
        // view can have only one parent.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }

        // Loading is deferred by 100 ms through the handler, so it runs after this method has
        // returned the view.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 100);
        return mView;
    }


    private TextView mHeaderTitle;

    /**
     * Inflates the price header, sets its title and empty hint by scid, and adds it to the list
     * before setCategory sets any adapter on mListView.
     */
    private void initHeader() {
        mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_headerview, null);
        mGridView = (GridView) mHeaderView.findViewById(R.id.pricegrid);
        mHeaderTitle = (TextView) mHeaderView.findViewById(R.id.business_car_price_hint);
        mHeaderEmptyText = (TextView) mHeaderView.findViewById(R.id.empty_price_text);


        if (scid == 1) {
            mHeaderTitle.setText(R.string.car_price_title);
            mHeaderEmptyText.setText(R.string.empty_car_price_hint);
        } else if (scid == 2) {
            mHeaderTitle.setText(R.string.second_price_title);
            mHeaderEmptyText.setText(R.string.empty_second_price_hint);

        }

        mHeaderView.findViewById(R.id.business_car_price_edit).setOnClickListener(this);

        mListView.addHeaderView(mHeaderView);
    }


    @Override
    public void load() {
        loading();
    }

    /**
     * Re-reads the selected category on every load; when none is selected, the button text and
     * both lists are left as they were.
     */
    public void loading() {
        if (MyApplication.isDeBug) {
            Log.e(TAG, "onLoading");
        }
        mHasLoadedOnce = true;

        mCategory = Categorys.getInstance().getSelectedItem(scid);

        if (mCategory != null) {
            // The button label embeds the selected category's name.
            mManager.setText("管理" + mCategory.getName() + "品牌");
            // The empty view lives inside the header and shows when the price grid has no items.
            mGridView.setEmptyView(mHeaderView.findViewById(R.id.empty_price_view));

            if (mCategory.getList() != null) {
                setCategory();
            }
        }
    }


    // Picks the price and brand sub-categories of the selected category, falling back to fresh copies.
    public void setCategory() {
        // Fixed child ids for each top-level scid; editPrice and editBrand open editors with the
        // same pairs.
        if (scid == 1) {
            priceId = 6;
            brandId = 5;
        } else if (scid == 2) {
            priceId = 1169;
            brandId = 1298;
        }

        // The loop keeps the last child that matches each id, and a child matching priceId is
        // never taken as the brand.
        if (priceId != 0) {
            for (Categorys.Category c : mCategory.getList()) {
                if (c.getScid() == priceId) {
                    mPriceCategory = c;
                } else if (c.getScid() == brandId) {
                    mBrandCategory = c;
                }
            }
            // When the category has no such child, a copy obtained from Categorys is used instead.
            if (mPriceCategory == null) {
                mPriceCategory = Categorys.getInstance().copyCategory(priceId);
            }
            if (mBrandCategory == null) {
                mBrandCategory = Categorys.getInstance().copyCategory(brandId);
            }

            // New adapters are built on each call, replacing any set before.
            mHeaderAdapter = new BusinessGridAdapter(mPriceCategory.getList());
            mGridView.setAdapter(mHeaderAdapter);
            mAdapter = new BusinessListAdapter(mBrandCategory.getList());
            mListView.setAdapter(mAdapter);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manager:
                editBrand();
                break;
            case R.id.business_car_price_edit:
                editPrice();
                break;

        }
    }

    /**
     * Opens the price editor for the price child id of the current scid; for other scid values
     * nothing happens.
     */
    public void editPrice() {
        if (scid == 1) {
            startActivity(BusinessPriceActivity.class, "scid", 6, EDIT_PRICE);
        } else if (scid == 2) {
            startActivity(BusinessPriceActivity.class, "scid", 1169, EDIT_PRICE);
        }
    }

    /**
     * Opens the brand manager for the brand child id of the current scid; for other scid values
     * nothing happens.
     */
    public void editBrand() {
        if (scid == 1) {
            startActivity(CarManagerActivity.class, "scid", 5, EDIT_BRAND);
        } else if (scid == 2) {
            startActivity(CarManagerActivity.class, "scid", 1298, EDIT_BRAND);
        }
    }

    /**
     * Puts the id under key and starts cls for result with code, so the answer comes back to
     * onActivityResult.
     */
    public void startActivity(Class<? extends Activity> cls, String key, int scid, int code) {
        Intent intent = new Intent(getActivity(), cls);
        intent.putExtra(key, scid);
        startActivityForResult(intent, code);
    }

    /**
     * Finds the child with priceId again in the current category's list after the price editor
     * returns; if none matches, the earlier mPriceCategory is shown again.
     */
    private void syncPrice() {
        for (Categorys.Category c : mCategory.getList()) {
            if (c.getScid() == priceId) {
                mPriceCategory = c;
            }
        }
        mHeaderAdapter.setItems(mPriceCategory.getList());
        mHeaderAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the brand child again and sets a new list adapter for it; returns early when no
     * category has been loaded yet.
     */
    private void syncBrand() {
        if (mCategory == null) {
            return;
        }
        for (Categorys.Category c : mCategory.getList()) {
            if (c.getScid() == brandId) {
                mBrandCategory = c;
            }
        }
        mListView.setAdapter(new BusinessListAdapter(mBrandCategory.getList()));
    }

    /**
     * Result code and data are not used; only the request code decides which part is refreshed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (MyApplication.isDeBug) {
            Log.e(TAG, "requestCode:" + requestCode);
        }
        switch (requestCode) {
            case EDIT_PRICE:
                syncPrice();
                break;

            case EDIT_BRAND:
                syncBrand();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    class BrandHolder {
        TextView name;
        TextView edit;
        BusinessGridAdapter adapter;
        GridView grid;
        ImageView icon;
    }

    class CarHolder {
        TextView name;
    }


    /**
     * Lists the entries of the brand child; each row shows a name, an icon and a grid of that
     * entry's own children.
     */
    public class BusinessListAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Holder of the row bound last; getView reassigns it on every call.
         */
        private BrandHolder mHolder;
        private List<Categorys.Category> mItems;

        public BusinessListAdapter(List<Categorys.Category> items) {
            this.mItems = items;
        }

        public void setItems(List<Categorys.Category> items) {
            this.mItems = items;
        }

        // An empty list still shows one row holding the empty hint.
        @Override
        public int getCount() {
            return mItems.size() == 0 ? 1 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * An empty list gets a freshly inflated hint row each time, without recycling; otherwise
         * the row is reused through its BrandHolder tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (mItems.size() == 0) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.business_empty_view, null);
                TextView empty = (TextView) view.findViewById(R.id.empty_text);
                if (scid == 1) {
                    empty.setText(R.string.empty_car_brand_hint);
                } else if (scid == 2) {
                    empty.setText(R.string.empty_second_brand_hint);
                }
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.business_main_item, null);
                    mHolder = new BrandHolder();
                    mHolder.name = (TextView) convertView.findViewById(R.id.name);
                    mHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    mHolder.edit = (TextView) convertView.findViewById(R.id.edit);
                    mHolder.grid = (GridView) convertView.findViewById(R.id.gridview);
                    convertView.setTag(mHolder);
                } else {
                    mHolder = (BrandHolder) convertView.getTag();
                }

                Categorys.Category item = (Categorys.Category) getItem(position);
                mHolder.name.setText(item.getName());

                ImageLoader.getInstance().displayImage(item.getFileUrl(), mHolder.icon, mImageOptions);


                // A new grid adapter is built on each bind, since a recycled row may have shown
                // another entry's children.
                mHolder.adapter = new BusinessGridAdapter(item.getList());
                mHolder.grid.setAdapter(mHolder.adapter);

                // The row position is stored on the edit view so that onClick can find the entry.
                mHolder.edit.setTag(position);
                mHolder.edit.setOnClickListener(this);

                view = convertView;
            }

            return view;
        }

        /**
         * Opens the brand manager for the clicked entry, with its parent id as scid and its own id
         * as child, under EDIT_BRAND so that syncBrand runs on return.
         */
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            Intent intent = new Intent(getActivity(), CarManagerActivity.class);
            intent.putExtra("scid", mItems.get(pos).getPid());
            intent.putExtra("child", mItems.get(pos).getScid());
            startActivityForResult(intent, EDIT_BRAND);
        }
    }

    /**
     * Shows only the names of a list of categories; used for the price header grid and for each
     * brand row's grid.
     */
    public class BusinessGridAdapter extends BaseAdapter {
        List<Categorys.Category> items;

        public BusinessGridAdapter(List<Categorys.Category> items) {
            this.items = items;
        }

        public void setItems(List<Categorys.Category> items) {
            this.items = items;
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
            return position;
        }

        /**
         * Cells are recycled through the CarHolder tag, and only the title text is rebound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CarHolder holder;
            if (convertView == null) {
                holder = new CarHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_sub_car_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (CarHolder) convertView.getTag();
            }

            holder.name.setText(items.get(position).getName());

            return convertView;
        }
    }


}
