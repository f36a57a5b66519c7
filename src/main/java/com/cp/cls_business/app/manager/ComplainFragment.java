/*
 * Shows a paged list of complaints fetched from the server for the account given by the hosting
 * ChildAccountActivity. onCreateView reads slrid and self from that activity, then loading() shows
 * the loading text and calls load(), which requests the current page. A code-200 reply goes to
 * onLoadSuccess, which fills the adapter on the first reply and appends afterwards, moving to the
 * next page only when items arrived. Stopping a scroll at the end of the list calls load() again,
 * and isLoading (cleared in onFinish) keeps requests from overlapping. ComplaintAdapter renders
 * each ComplaintItem; when self is true it also shows an image grid through SubAdapter and an
 * appeal button driven by status.
 */
package com.cp.cls_business.app.manager;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.base.http.HttpUtils;
import com.cp.base.widget.CircleImageView;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseFragment;
import com.cp.cls_business.app.user.UserCenter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplainFragment extends BaseFragment {

    private static final String TAG = "ComplainFragment";

    private static final int MIN_LOAD_TIME = 1500;
    private TextView mLoadingText;
    private Button mReloadBtn;
    private ListView mListView;
    private ComplaintAdapter mAdapter;
    /**
     * URL used for each request; set to mURL in onCreateView.
     */
    private String mNext;
    private long mLoadLast; // 加载时间
    /**
     * True while the last row of the list is on screen; set in onScroll and read when scrolling
     * stops.
     */
    private boolean isBottom;

    private DisplayImageOptions mOptions = MyApplication.getImageOptions(R.drawable.empty_photo);

    private String mURL;
    /**
     * 1-based page number sent with each request; advanced only after a reply that carried items.
     */
    private int page = 1;
    private int slrid;
    /**
     * True until the first code-200 reply has been handled, so that reply replaces the adapter
     * contents instead of appending.
     */
    private boolean first = true;
    /**
     * When false, the appeal button is hidden and the image grid is not configured in getView.
     */
    private boolean self;
    /**
     * Guard against overlapping requests; set in load and cleared in the handler's onFinish.
     */
    private boolean isLoading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_complain, null);
        mListView = (ListView) v.findViewById(R.id.child_complain_list);
        mLoadingText = (TextView) v.findViewById(R.id.loading_text);
        mReloadBtn = (Button) v.findViewById(R.id.reload_btn);
        // Paging trigger: a new page is requested only when scrolling comes to rest with the last
        // row visible.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    if(isBottom){
                        load();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no visible rows, such as before layout, isBottom keeps its previous value;
                // e.g. first 15, visible 5, total 20 gives 15 + 5 == 20, so it is true.
                if(visibleItemCount > 0){
                    isBottom = (visibleItemCount + firstVisibleItem) == totalItemCount;
                }
            }
        });
        mAdapter = new ComplaintAdapter();
        mListView.setAdapter(mAdapter);
        mURL = Common.getURL("get_complaints");
        mNext = mURL;
        page = 1;
        first = true;
        isLoading = false;
        // Requires the host activity to be a ChildAccountActivity; any other host throws
        // ClassCastException here.
        slrid = ((ChildAccountActivity)getActivity()).getSlrid();
        self = ((ChildAccountActivity)getActivity()).isSelf();
        loading();
        return v;
    }

    /**
     * Resets the screen to the loading state before the first request: the list stays hidden until
     * onLoadSuccess receives items.
     */
    private void loading(){
        mLoadingText.setVisibility(View.VISIBLE);
        mLoadingText.setText("加载中...");
        mReloadBtn.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        load();
    }

    private void load(){
        // A second call while a request is in flight is dropped, so scroll events cannot fetch the
        // same page twice at once.
        if(isLoading){
            return;
        }
        isLoading = true;
        mLoadLast = System.currentTimeMillis();
        RequestParams params = new RequestParams();
        params.put("slrid", slrid);
        // Logs the signed-in user's id from UserCenter, which is separate from the slrid put into
        // the request.
        Log.e(TAG, "slrid:" + UserCenter.getInstance().getUserInfo().getId());
        params.put("page", page);

        HttpUtils.get(mNext, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, response.toString());
                try {
                    int code = response.getInt("code");
                    // Only code 200 is handled; any other code leaves the list and loading text
                    // unchanged.
                    if (code == 200){
                        onLoadSuccess(response.getJSONArray("data"), first);
                        // Cleared only after a 200 reply, so if earlier attempts fail the next
                        // successful reply is still treated as the first.
                        first = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                // Runs after success and failure alike, so the guard is always released and a
                // later scroll can retry.
                isLoading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }

    /**
     * On the first reply with items, the list replaces the loading text; an empty first reply
     * shows the no-complaints text and keeps the list hidden. Later replies are appended.
     */
    public void onLoadSuccess(JSONArray json, boolean first){
        List<ComplaintItem> items = getItems(json);
        if(first){
            if(items.size() > 0){
                mAdapter.setItems(items);
                mLoadingText.setVisibility(View.GONE);
                mReloadBtn.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }else{
                mLoadingText.setText("暂时没有用户投诉");
                mReloadBtn.setVisibility(View.GONE);
            }


        }else{
            mAdapter.addItems(items);
        }
        // E.g. page 1 returns 10 items, so page becomes 2; an empty reply leaves page unchanged,
        // so the next scroll to the bottom requests the same page again.
        if(items.size() > 0){
            page ++;
        }

    }

    /**
     * Parses each entry independently: an entry that throws JSONException, e.g. one missing
     * content, cdate or status, is skipped and the rest are kept; a null array gives an empty
     * list.
     */
    public List<ComplaintItem> getItems(JSONArray json){
        List<ComplaintItem> items = new ArrayList<ComplaintItem>();
        if(json != null){
            for(int i = 0; i < json.length(); i ++){
                try {
                    JSONObject temp = json.getJSONObject(i);
                    ComplaintItem item = new ComplaintItem(temp);
                    items.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return items;
        }
        return items;
    }

    /**
     * Position of the row whose appeal button was last tapped; set from the button's tag in the
     * click listener.
     */
    private int currentPosition;
    /**
     * Backs the complaint ListView with a list of ComplaintItem, using a ViewHolder stored in each
     * row's tag so recycled rows skip findViewById.
     */
    public class ComplaintAdapter extends BaseAdapter {

        private List<ComplaintItem> mItems = new ArrayList<ComplaintItem>();

        public void setItems(List<ComplaintItem> items){
            // Keeps the caller's list itself rather than a copy, so later addItems calls append
            // into that same list.
            mItems = items;
            notifyDataSetChanged();
        }

        public void addItems(List<ComplaintItem> items){
            if(items != null){
                for(ComplaintItem item : items){
                    mItems.add(item);
                }
            }
            notifyDataSetChanged();
        }

        public List<ComplaintItem> getItems(){return mItems;}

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

        /**
         * Rows are recycled, so every field that can differ between items must be set on each call
         * or it keeps the previous item's value.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ComplaintItem item = (ComplaintItem) getItem(position);
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.complain_item, null);
                holder = new ViewHolder();
                holder.avatar = (CircleImageView)convertView.findViewById(R.id.avatar);
                holder.mobile = (TextView) convertView.findViewById(R.id.username);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.gridview = (GridView) convertView.findViewById(R.id.gridview);
                holder.created = (TextView) convertView.findViewById(R.id.createtime);
                holder.car = (TextView) convertView.findViewById(R.id.seller_car);
                holder.category = (TextView) convertView.findViewById(R.id.seller_category);
                holder.btn = (Button) convertView.findViewById(R.id.complain_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled row may carry a visible button from an earlier bind, so it is hidden
            // explicitly when self is false.
            if(!self){
                holder.btn.setVisibility(View.GONE);
            }

            ImageLoader.getInstance().displayImage(item.avatar, holder.avatar, mOptions);
            holder.content.setText(item.content);
            holder.created.setText(item.createtime);
            holder.mobile.setText(item.mobile);
            holder.car.setText(item.car);
            holder.category.setText(item.category);
            if(self){
                holder.btn.setVisibility(View.VISIBLE);
                // The grid is shown only when the item has images; with self false the grid keeps
                // whatever state the recycled row had.
                if(item.getImages().size() == 0){
                    holder.gridview.setVisibility(View.GONE);
                }else if(item.getImages().size() > 0){
                    holder.gridview.setVisibility(View.VISIBLE);
                    // A fresh SubAdapter is built on every bind, so the grid always shows this
                    // row's images.
                    holder.adapter = new SubAdapter(getActivity(), item.getImages());
                    holder.gridview.setAdapter(holder.adapter);
                }

                // Status 0 enables the button as "申诉"; 1, 2 and 3 disable it with in-progress,
                // succeeded and failed texts. Any other value leaves the recycled row's text and
                // enabled state.
                if(item.status == 0){
                    holder.btn.setEnabled(true);
                    holder.btn.setText("申诉");
                }else if(item.status == 1){
                    holder.btn.setEnabled(false);
                    holder.btn.setText("申诉中");
                }else if(item.status == 2){
                    holder.btn.setEnabled(false);
                    holder.btn.setText("申诉成功");
                }else if(item.status == 3){
                    holder.btn.setEnabled(false);
                    holder.btn.setText("申诉失败");
                }
                // The position rides on the button's tag so the listener reads the row it was
                // bound to, not a captured value.
                holder.btn.setTag(position);
                holder.btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentPosition = (Integer)v.getTag();
                    }
                });
            }



            return convertView;
        }
    }

    /**
     * Feeds a row's image strings to its GridView, holding its own list so later changes to the
     * caller's list do not reach it.
     */
    public class SubAdapter extends BaseAdapter{

        private Context context;
        private List<String> images;

        public SubAdapter(Context context, List<String> images){
            this.context = context;
            this.images = new ArrayList<String>();
            setItems(images);
        }

        /**
         * Replaces the contents by clearing and then appending, so calling it twice does not
         * duplicate images.
         */
        public void setItems(List<String> images){
            this.images.clear();
            addItems(images);
        }

        public void addItems(List<String> images){
            if(images != null){
                for(String item: images){
                    this.images.add(item);
                    Log.e(TAG, "image item: " + item);
                }
            }
        }
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public String getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each stored image string is passed through Common.getCommonURL to get the address
            // that ImageLoader loads.
            String s = Common.getCommonURL(getItem(position));
            SubViewHolder holder = null;
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item_photo, null);
                holder = new SubViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.main_gridView_item_photo);
                convertView.setTag(holder);
            }else{
                holder = (SubViewHolder) convertView.getTag();
            }
            Log.e(TAG, "icon: " + s);
            ImageLoader.getInstance().displayImage(s, holder.imageView, mOptions);

            return convertView;
        }
    }

    private class SubViewHolder{
        ImageView imageView;
    }

    public class ViewHolder{
        public SubAdapter adapter;
        public TextView car;
        public TextView category;
        public TextView mobile;
        public Button btn;
        public CircleImageView avatar;
        public TextView content;
        public GridView gridview;
        public TextView created;
    }



    /**
     * One complaint parsed from a server JSON object; the fields are read directly by
     * ComplaintAdapter.getView.
     */
    public class ComplaintItem{

        public String mobile;
        public String avatar;
        public String content;
        public String car;
        public String category;
        public String createtime;
        public List<String> images;
        public int id;
        public int status;

        /**
         * mobile, pid and portrait are optional, defaulting to "", 0 and ""; content, cdate and
         * status are required, and a missing one throws JSONException, which getItems catches so
         * the entry is skipped.
         */
        public ComplaintItem(JSONObject json) throws JSONException {
            this.mobile = json.has("mobile") ? json.getString("mobile") : "";
            this.content = json.getString("content");
            this.createtime = json.getString("cdate");
            this.images = new ArrayList<String>();
            if(json.has("fileUrl")){
                // Image paths arrive as one comma-separated string: "a.jpg,b.jpg" gives two
                // entries, while an empty string gives one empty entry.
                String sors[] = json.getString("fileUrl").split(",");
                for(String s: sors){
                    images.add(s);
                    Log.e(TAG, "image: " + s);
                }
            }
            this.status = json.getInt("status");

            this.id = json.has("pid") ? json.getInt("pid") : 0;
            this.avatar = json.has("portrait") ? json.getString("portrait") : "";

        }

        /**
         * Returns a copy, so callers cannot change this item's image list; each call allocates a
         * new list.
         */
        public List<String> getImages(){
            List<String> images = new ArrayList<String>();
            for(String s: this.images){
                images.add(s);
            }
            return images;
        }

    }


}
