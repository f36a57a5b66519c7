/*
 * Shows a paged list of request records fetched from the "rqmslr" URL, for the id the host
 * activity supplies through getSlrid. The first page loads after the view is created and the
 * fragment passes its visibility and preparation checks. Later pages load when the list comes to
 * rest at its bottom. Each page asks for records up to the lastchattime of the previous page's
 * final item. On the first page the loading overlay stays up for at least MIN_LOAD_TIME before
 * results or an error appear. The adapter keeps record ids in the fragment's records set to skip
 * duplicates, and each row's button opens ChatRecordActivity for that record.
 */
package com.cp.cls_business.app.manager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.utils.DateUtils;
import com.cp.base.widget.CircleImageView;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.SingleFragment;
import com.cp.cls_business.db.Record;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRecordFragment extends SingleFragment {
    private static final String TAG = "UserRecordFragment";
    /**
     * Milliseconds the overlay must stay visible on a first load; a response after 300 ms is held
     * back a further 700 ms before it is shown.
     */
    private static final int MIN_LOAD_TIME = 1000;
    private ListView mListView;
    private ChildRecordAdapter mAdapter;
    private Handler mHandler;
    /**
     * Paging cursor: the lastchattime string of the last item kept from the previous page, sent as
     * dateEnd; it is null before the first page, so no dateEnd is sent then.
     */
    private String lastDate;
    /**
     * rqmid of the item that set lastDate; an incoming item with this id is dropped so it is not
     * listed twice.
     */
    private int lastId;
    /**
     * Refreshed from the host activity on each loading() call and sent only when above zero.
     */
    private int slrid;
    /**
     * Set at the start of every request, including scroll pages, and used to compute the remaining
     * overlay delay.
     */
    private long starttime;
    /**
     * Cleared when a non-first request returns an empty array; after that, scrolling shows a toast
     * instead of requesting more.
     */
    private boolean hasData = true;
    /**
     * Ids already in the adapter; addItems consults and fills it so a record id appears at most
     * once.
     */
    private Set<Integer> records = new HashSet<>();
    private View mView;
    private DisplayImageOptions mImageOptions;
    private View mLoadView;
    private TextView mLoadingText;
    private View mEmptyView;
    private Button mReloadBtn;
    private boolean isBottom;
    /**
     * Set after any successful parse, so load() will not start another first-page request.
     */
    private boolean mHasLoadedOnce;
    /**
     * True once the cached view exists; load() waits for it.
     */
    private boolean isPrepared;

    public UserRecordFragment() {
        mImageOptions = MyApplication.getImageOptions(R.mipmap.enterprise_icon_enter);
    }

    public static UserRecordFragment newInstance() {
        UserRecordFragment recordFragment = new UserRecordFragment();
        return recordFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is inflated and wired only once and then cached, so the adapter and its rows
        // survive repeated onCreateView calls.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_record_child, null);
            mListView = (ListView) mView.findViewById(R.id.child_record_list);
            mLoadView = mView.findViewById(R.id.load_layout);
            mLoadingText = (TextView) mView.findViewById(R.id.loading_text);
            mReloadBtn = (Button) mView.findViewById(R.id.reload_btn);
            mEmptyView = mView.findViewById(R.id.empty_view);
            isPrepared = true;
            mAdapter = new ChildRecordAdapter();
            mListView.setAdapter(mAdapter);
        }

        // The cached view may still be attached to an earlier container, and Android refuses to
        // add a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }

        if (mHandler == null) {
            mHandler = new Handler();
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once hasData is false, every scroll state change, including the start of a drag,
                // shows the toast.
                if (!hasData) {
                    Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                } else {
                    // Loads the next page only when scrolling stops with the last row visible; for
                    // example, first 10 plus 5 visible equals a total of 15.
                    if (scrollState == SCROLL_STATE_IDLE && isBottom) {
                        loadFromServer(false);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no visible children the previous isBottom value is kept.
                if (visibleItemCount > 0) {
                    isBottom = (visibleItemCount + firstVisibleItem == totalItemCount);
                }
            }
        });

        // Defers the first load by 100 ms; load() still applies its own checks.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 100);

        // The reload button calls loading(true) directly, which skips the checks in load(), so it
        // can retry after a failed first page.
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading(true);
            }
        });
        return mView;
    }

    /**
     * Casts the host to ChildAccountActivity, so it only works in that activity; it shows the
     * overlay, hides the reload button, then starts the request.
     */
    private void loading(boolean first) {
        ChildAccountActivity activity = (ChildAccountActivity) getActivity();
        if (activity.isSelf()) {

        }
        slrid = activity.getSlrid();
        mLoadView.setVisibility(View.VISIBLE);
        mLoadingText.setText("加载中...");
        mReloadBtn.setVisibility(View.GONE);
        loadFromServer(first);
    }

    /**
     * The first flag only changes how the result is displayed; pagination always depends on
     * lastDate and lastId.
     */
    private void loadFromServer(final boolean first) {
        starttime = System.currentTimeMillis();
        String url = Common.getURL("rqmslr");
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(lastDate)) {
            params.put("dateEnd", lastDate);
        }
        if (slrid > 0) {
            params.put("slrid", slrid);
        }

        HttpUtils.get(url, params, new BaseJSONHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (MyApplication.isDeBug) Log.e(TAG, "response:" + response.toString());
                    // Any code other than 200, or a JSON error, is handled like a network failure.
                    if (response.getInt("code") == 200) {
                        JSONArray data = response.getJSONArray("data");
                        List<Record> orderItems = new ArrayList<>();
                        // An empty first page still goes through onLoadSuccess with no items,
                        // which shows the empty view; an empty later page only clears hasData.
                        if (data.length() == 0 && !first) {
                            hasData = false;
                        } else {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                Record record = new Record();
                                record.setOwner(item.getInt("slrid"));
                                record.setId(item.getInt("rqmid"));
                                record.setStatus(0);
                                record.setScid(item.has("scid") ? item.getInt("scid") : 0);
                                // Items that match lastId are skipped before their remaining
                                // fields are read.
                                if (lastId != record.getId()) {
                                    if (item.has("mobile")) {
                                        record.setPhone(item.getString("mobile"));
                                    }
                                    if (item.has("nick")) {
                                        record.setNickName(item.getString("nick"));
                                    }
                                    record.setTarget(item.getInt("cusid"));
                                    record.setLocx(item.has("locx") ? item.getDouble("locx") : 0);
                                    record.setLocy(item.has("locy") ? item.getDouble("locy") : 0);
                                    record.setLast(DateUtils.getLastChatTime(item.getString("lastchattime")));
                                    // Missing province, city or district parts become empty
                                    // strings, so the address may be partial or empty.
                                    String address = (item.has("province") ? item.getString("province") : "") +
                                            (item.has("city") ? item.getString("city") : "") +
                                            (item.has("district") ? item.getString("district") : "");
                                    record.setAddress(address);
                                    if (item.has("portrait")) {
                                        record.setAvatar(item.getString("portrait"));
                                    }
                                    // The cursor moves only when the array's final element is
                                    // kept; if that element is skipped as a duplicate, lastDate
                                    // and lastId stay unchanged.
                                    if (i == data.length() - 1) {
                                        lastDate = item.getString("lastchattime");
                                        lastId = record.getId();
                                    }
                                    orderItems.add(record);
                                }
                            }
                            onLoadSuccess(first, orderItems);
                            // Set after the UI update has been started or scheduled, for any page.
                            mHasLoadedOnce = true;
                        }
                    } else {
                        onLoadFailure(first);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoadFailure(first);
                }
            }

            // Both failure overloads lead to onLoadFailure with the same first flag.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onLoadFailure(first);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onLoadFailure(first);
            }
        });
    }

    @Override
    public void load() {
        // Loads once, and only after the inherited isVisible flag and isPrepared are both true.
        if (!isVisible || !isPrepared || mHasLoadedOnce) {
            return;
        }
        loading(true);
    }

    /**
     * A first page is shown immediately if the overlay has already been up longer than
     * MIN_LOAD_TIME; otherwise it is posted after the remainder. For example, starttime 0 and
     * endtime 400 give a 600 ms delay. Later pages are appended at once.
     */
    private void onLoadSuccess(final boolean first, final List<Record> items) {
        long endtime = System.currentTimeMillis();
        if (first) {
            // keep the loading view shown for at least MIN_LOAD_TIME
            if (endtime - starttime > MIN_LOAD_TIME) {
                mLoadView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mAdapter.addItems(items);
                // The empty view is attached only after the first page arrives, so it does not
                // appear while loading.
                mListView.setEmptyView(mEmptyView);
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLoadView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        mAdapter.addItems(items);
                        mListView.setEmptyView(mEmptyView);
                    }
                }, starttime + MIN_LOAD_TIME - endtime);
            }
        } else {
            mAdapter.addItems(items);
        }
    }

    /**
     * Only a first-page failure changes the UI: it shows the error text and the reload button
     * after the same minimum delay. A failed later page shows nothing and leaves hasData set, so
     * the next scroll to the bottom retries.
     */
    private void onLoadFailure(final boolean first) {
        long endtime = System.currentTimeMillis();
        if (first) {
            if (endtime - starttime > MIN_LOAD_TIME) {
                mLoadView.setVisibility(View.VISIBLE);
                mLoadingText.setVisibility(View.VISIBLE);
                mReloadBtn.setVisibility(View.VISIBLE);
                mLoadingText.setText("加载错误...");
                mReloadBtn.setText("重新加载");
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLoadView.setVisibility(View.VISIBLE);
                        mLoadingText.setVisibility(View.VISIBLE);
                        mReloadBtn.setVisibility(View.VISIBLE);
                        mLoadingText.setText("加载错误...");
                        mReloadBtn.setText("重新加载");
                    }
                }, starttime + MIN_LOAD_TIME - endtime);
            }
        }
    }

    /**
     * Passes the record's id and details plus the seller's name and avatar from the host activity;
     * slrid is the value read in the last loading() call.
     */
    public void check(Record record) {
        Intent intent = new Intent(getActivity(), ChatRecordActivity.class);
        intent.putExtra("rqmid", record.getId());
        intent.putExtra("slrid", slrid);
        intent.putExtra("createtime", record.getCreatedText());
        intent.putExtra("useravatar", record.getAvatar());
        intent.putExtra("username", record.getNickName());
        intent.putExtra("sellername", ((ChildAccountActivity) getActivity()).getSellerName());
        intent.putExtra("selleravatar", ((ChildAccountActivity) getActivity()).getAvatar());
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending HttpUtils requests for this activity when the fragment is destroyed.
        HttpUtils.cancel(getActivity());
    }

    public class ChildRecordAdapter extends BaseAdapter implements View.OnClickListener {
        private List<Record> mItems;

        public ChildRecordAdapter() {
            mItems = new ArrayList<Record>();
        }

        /**
         * Ignores a null list, appends only ids not yet in records, then refreshes the list once
         * per batch.
         */
        public void addItems(List<Record> mItems) {
            if (mItems != null) {
                for (Record record : mItems) {
                    if (!records.contains(record.getId())) {
                        this.mItems.add(record);
                        records.add(record.getId());
                    }
                }
                notifyDataSetChanged();
            }
        }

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
            // Row ids are list positions, not record ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // A new row is inflated only when no recycled view is supplied; a recycled view
            // supplies its holder from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.child_record_item, null);
                mHolder = new ViewHolder();
                mHolder.avatar = (CircleImageView) convertView.findViewById(R.id.record_user_icon);
                mHolder.phone = (TextView) convertView.findViewById(R.id.record_user_name);
                mHolder.created = (TextView) convertView.findViewById(R.id.record_createtime);
                mHolder.distance = (TextView) convertView.findViewById(R.id.record_distance);
                mHolder.car = (TextView) convertView.findViewById(R.id.record_car);
                mHolder.category = (TextView) convertView.findViewById(R.id.record_category);
                mHolder.address = (TextView) convertView.findViewById(R.id.record_address);
                mHolder.chat = (Button) convertView.findViewById(R.id.record_btn);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            Record record = (Record) getItem(position);
            mHolder.phone.setText(record.getNickName());
            mHolder.created.setText(record.getCreatedText());
            mHolder.distance.setText(record.getDistanceTextFromBaiduMap());
            mHolder.car.setText(record.getCarText());
            mHolder.address.setText(record.getAddress());
            mHolder.category.setText(record.getCategory());
            String path = record.getAvatar();
            // An avatar is requested only when its path ends in .jpg, .jpeg or .png.
            if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")) {
                ImageLoader.getInstance().displayImage(path, mHolder.avatar, mImageOptions);
            }
            // The position is stored on the button so the shared click listener can find the
            // record.
            mHolder.chat.setTag(position);
            mHolder.chat.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Reads the position tag set in getView and opens that record's chat history through
            // check().
            int position = (int) v.getTag();
            Record record = mItems.get(position);
            check(record);
        }

        class ViewHolder {
            CircleImageView avatar;
            TextView phone;
            TextView created;
            TextView distance;
            TextView address;
            TextView car;
            TextView category;
            Button chat;
        }
    }
}
