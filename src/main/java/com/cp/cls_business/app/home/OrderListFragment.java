/*
 * Shows one tab's list of open service requests, fetched page by page from get_requests, and lets
 * the user grab one. onCreateView builds or reuses the view and posts load(), which starts the
 * first fetch only once. After that, pull-down calls loadNext(true) to reload page 1 and pull-up
 * calls loadNext(false) to fetch the next page. onLoadSuccess and onLoadError hold their UI
 * updates until at least MIN_LOAD_TIME after mLoadLast, the moment the request started. A
 * successful grab saves the request as a local Record, takes one from the user's quota and opens a
 * chat screen.
 */
package com.cp.cls_business.app.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.CircleImageView;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MainActivity;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.SingleFragment;
import com.cp.cls_business.app.chat.ChatActivity;
import com.cp.cls_business.app.common.MessageHelper;
import com.cp.cls_business.app.record.RecordFragment;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfo;
import com.cp.cls_business.db.Record;
import com.cp.cls_business.db.RecordDao;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListFragment extends SingleFragment {
    private static final String TAG = "OrderListFragment";
    private View mView;
    private PullToRefreshListView mPullToRefreshListView;
    private View mEmptyView;
    private Handler mHandler;
    private TextView mLoadingText;
    private Button mReloadBtn;
    private OrderListAdapter mAdapter;
    /**
     * Minimum time in milliseconds between starting a load and showing its result, so the loading
     * state and the refresh animation last at least one second.
     */
    private static final int MIN_LOAD_TIME = 1000;
    /**
     * Set at the start of every loadNext call and read by onLoadSuccess and onLoadError to work
     * out how long to wait.
     */
    private long mLoadLast;
    /**
     * The last page fetched successfully; it moves only on a response with code 200.
     */
    private int page;
    private String mURL;
    private DisplayImageOptions mImageOptions;
    /**
     * URL for the next fetch. When it is empty, loadNext reports an error straight away, and a
     * first-page success turns pull-to-refresh off.
     */
    private String mNext;
    /**
     * Set after the first successful page, so load() does nothing on later calls.
     */
    private boolean mHasLoadedOnce;
    /**
     * True once the views have been inflated, so load() cannot touch them before they exist.
     */
    private boolean isPrepared;
    private Bundle mArgs;
    private String name, scids;
    private int scid;
    /**
     * The tab's request type. It is sent as a filter only when it is above 1, and syncOrder uses
     * it to decide which pushed requests belong here.
     */
    private int type;

    public OrderListFragment() {
        // Avatar display options with the enterprise icon as the placeholder, used by the adapter
        // for every row.
        this.mImageOptions = MyApplication.getImageOptions(R.mipmap.enterprise_icon_enter);
    }

    /**
     * Copies the tab's fields into the arguments bundle, which onCreateView reads into fields
     * once.
     */
    public static OrderListFragment newInstance(TabItem item) {
        OrderListFragment fragment = new OrderListFragment();
        Bundle args = new Bundle();
        args.putString("name", item.getName());
        args.putString("scids", item.getScids());
        args.putInt("scid", item.getScid());
        args.putInt("type", item.getType());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is cached in mView, so a later onCreateView returns the same view and list
        // instead of inflating them again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_list_order, null);
            mPullToRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.pull_refresh_js_list);
            mLoadingText = (TextView) mView.findViewById(R.id.loading_text);
            mReloadBtn = (Button) mView.findViewById(R.id.reload_btn);
            mEmptyView = mView.findViewById(R.id.empty_view);
            mAdapter = new OrderListAdapter(getActivity());
            mPullToRefreshListView.setAdapter(mAdapter);

            isPrepared = true;
        }
        // Arguments are read only on the first onCreateView of this instance.
        if (mArgs == null) {
            mArgs = getArguments();
            name = mArgs.getString("name");
            scids = mArgs.getString("scids");
            scid = mArgs.getInt("scid");
            type = mArgs.getInt("type");
        }
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // A reused view may still be attached to its old container, and returning a view that
        // already has a parent would throw an IllegalStateException when it is added again.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }

        // Listeners are set on every call and replace the previous ones on the reused views.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNext(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNext(false);
            }
        });
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading();
            }
        });
        // Every onCreateView resets the next URL and the page to the first page of get_requests.
        mURL = Common.getURL("get_requests");
        mNext = mURL;
        page = 1;
        // Posted so that load() runs after onCreateView has returned, not inside it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
        return mView;
    }

    /**
     * Hides the list and the reload button, shows the loading text and fetches page 1. The reload
     * button also calls this.
     */
    public void loading() {
        //加载中逻辑
        mLoadingText.setVisibility(View.VISIBLE);
        mLoadingText.setText("加载中...");
        mReloadBtn.setVisibility(View.GONE);
        mPullToRefreshListView.setVisibility(View.GONE);
        loadNext(true);
    }

    /**
     * Stamps mLoadLast first, so the success and error handlers measure from this request.
     */
    public void loadNext(final boolean first) {
        mLoadLast = System.currentTimeMillis();
        if (TextUtils.isEmpty(mNext)) {
            onLoadError(first);
        } else {
            RequestParams params = new RequestParams();
            params.put("city", MyApplication.getInstance().getCity());
            params.put("locx", MyApplication.getInstance().getLx());
            params.put("locy", MyApplication.getInstance().getLy());
            params.put("scids", scids);
            // Tabs of type 0 or 1 fetch without a type filter.
            if (type > 1) {
                params.put("type", type);
            }
            if (first) {
                page = 1;
            }
            // Example: page is 3 and the user pulls up, so page 4 is requested. Page becomes 4
            // only when the response code is 200, so after a failure the next pull-up asks for
            // page 4 again.
            final int nextPage = first ? 1 : page + 1;
            params.put("page", nextPage);
            HttpUtils.post(mNext, params, new BaseJSONHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Only code 200 counts as success, and only it moves the page on.
                        if (response.getInt("code") == 200) {
                            page = nextPage;
                            onLoadSuccess(response.getJSONArray("data"), first);
                            mHasLoadedOnce = true;
                        } else {
                            onLoadError(first);
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                        onLoadError(first);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    onLoadError(first);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    onLoadError(first);
                }
            });
        }
    }

    /**
     * A first-page result replaces the list; any other page is appended.
     */
    public void onLoadSuccess(final JSONArray json, final boolean first) {
        long endtime = System.currentTimeMillis();
        if (first) {
            // The empty view is attached only once a first page has arrived, so it appears only
            // after a real result.
            mPullToRefreshListView.setEmptyView(mEmptyView);
            // Example: the request started at 0 and the response came at 300 ms, so the update is
            // posted with a delay of 0 + 1000 - 300 = 700 ms. A response at 1500 ms is shown at
            // once. A response at exactly 1000 ms takes the delayed branch with a delay of 0.
            if (endtime - mLoadLast > MIN_LOAD_TIME) {
                if (TextUtils.isEmpty(mNext)) {
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
                List<OrderItem> list = getItems(json);
                mAdapter.setItems(list);
                mLoadingText.setVisibility(View.GONE);
                mReloadBtn.setVisibility(View.GONE);
                mPullToRefreshListView.setVisibility(View.VISIBLE);
                mView.requestLayout();
                mPullToRefreshListView.onRefreshComplete();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(mNext)) {
                            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                        }
                        List<OrderItem> list = getItems(json);
                        mAdapter.setItems(list);
                        mLoadingText.setVisibility(View.GONE);
                        mReloadBtn.setVisibility(View.GONE);
                        mPullToRefreshListView.setVisibility(View.VISIBLE);
                        mView.requestLayout();
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }, mLoadLast + MIN_LOAD_TIME - endtime);
            }
        } else {
            // Appended items show immediately; only the end of the refresh animation waits for the
            // minimum time.
            mAdapter.addItems(getItems(json));
            if (endtime - mLoadLast > MIN_LOAD_TIME) {
                mPullToRefreshListView.onRefreshComplete();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }, mLoadLast + MIN_LOAD_TIME - endtime);
            }
        }
    }

    /**
     * Keeps the array order. Entries that are not JSON objects are skipped, and so are items whose
     * phone is null or empty.
     */
    public List<OrderItem> getItems(JSONArray json) {
        List<OrderItem> items = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject obj = json.getJSONObject(i);
                OrderItem item = new OrderItem(obj);
                if(item.getPhone() != null && !item.getPhone().equals(""))
                    items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * A first-page failure swaps the list for the error text and the reload button. A later-page
     * failure only stops the refresh animation and keeps the loaded items. Both follow the same
     * minimum-time delay as onLoadSuccess.
     */
    public void onLoadError(boolean first) {
        long now = System.currentTimeMillis();
        if (first) {
            if (now - mLoadLast > MIN_LOAD_TIME) {
                mLoadingText.setText("加载错误...");
                mLoadingText.setVisibility(View.VISIBLE);
                mReloadBtn.setVisibility(View.VISIBLE);
                mPullToRefreshListView.setVisibility(View.GONE);
                mPullToRefreshListView.onRefreshComplete();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingText.setText("加载错误...");
                        mLoadingText.setVisibility(View.VISIBLE);
                        mReloadBtn.setVisibility(View.VISIBLE);
                        mPullToRefreshListView.setVisibility(View.GONE);
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }, mLoadLast + MIN_LOAD_TIME - now);
            }
        } else {
            if (now - mLoadLast > MIN_LOAD_TIME) {
                mPullToRefreshListView.onRefreshComplete();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }, mLoadLast + MIN_LOAD_TIME - now);
            }
        }
    }

    /**
     * Puts a pushed request at the top of this tab's list, replacing any entry with the same
     * rqmid.
     */
    public void syncOrder(OrderItem item) {
        if(mAdapter != null && item != null){
            // Requests of type 1 and of type 2 both go only to the tab whose type is 1; any other
            // type goes only to the tab of that same type.
            if(item.getType() == 1 || item.getType() == 2){
                if(type == 1)
                    mAdapter.checkAndAdd(item);
            }else{
                if(type == item.getType()){
                    mAdapter.checkAndAdd(item);
                }
            }

        }
    }

    @Override
    public void showToast(String msg) {
        // Assumes the host is MainActivity; it does nothing when the fragment is detached and
        // getActivity() is null.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showToast(msg);
        }
    }

    /**
     * Accounts whose user type is 1 are blocked with a toast and no request is made. Otherwise
     * grab_request is called by GET with the request id and distance.
     */
    public void grab(final OrderItem item) {
        if(UserCenter.getInstance().getUserInfo().getType() == 1){
            Toast.makeText(getActivity(), "账号审核中...", Toast.LENGTH_SHORT).show();
        }else{
            String url = Common.getURL("grab_request");
            RequestParams params = new RequestParams();
            params.put("rqmid",item.getRqmid());
            params.put("distance",item.getDistance());
            HttpUtils.get(url, params, new BaseJSONHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    showToast("抢单失败");
                    onGrabError();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (MyApplication.isDeBug)
                            Log.e(TAG, "load: " + response.toString());
                        // On code 200 the data string is taken as the chat id for onGrabSuccess.
                        if (response.getInt("code") == 200) {
                            onGrabSuccess(item, response.getString("data"));
                        } else {
                            showToast(response.getString("msg"));
                            // Matched on the exact server message text. The item is then marked
                            // done, and the activity is told to sync the other tabs.
                            if(response.getString("msg").equals("不能重复抢单")){
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).syncOrderAdapter(item.getRqmid());
                                }
                                item.setDone(true);
                                mAdapter.notifyDataSetChanged();
                            }
                            // On code 1001 a Record is stored only if none with the same id
                            // exists, so an existing row is not overwritten.
                            if(response.getInt("code") == 1001){
                                Record record = order2record(item);
                                RecordDao dao = MyApplication.getRecordDao();
                                if (dao.queryBuilder().where(RecordDao.Properties.id.eq(record.getId())).count() == 0) {
                                    dao.insertOrReplace(record);
                                }
                            }
                            // Every non-200 outcome ends by redrawing the list.
                            onGrabError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("抢单失败");
                        onGrabError();
                    }
                }
            });
        }
    }

    /**
     * Fetches the chat message, updates the item and the user's quota, saves the Record, and then
     * syncs the other tabs and opens the chat.
     */
    public void onGrabSuccess(OrderItem item, String chatid) {
        checkMsg(chatid);
        // The item is decremented and marked done only if it had quota left; the user's own quota
        // below drops by one in every case, for example from 5 to 4, and is saved and broadcast.
        if (item.getQuota() > 0) {
            item.setQuota(item.getQuota() - 1);
            item.setDone(true);
            mAdapter.notifyDataSetChanged();
        }

        UserInfo info = UserCenter.getInstance().getUserInfo();
        info.setQuota(info.getQuota()-1);
        UserCenter.getInstance().saveUserInfo();
        UserCenter.getInstance().notifyUserChange();
        Record record = order2record(item);
        RecordDao dao = MyApplication.getRecordDao();
        dao.insertOrReplace(record);
        // Without an activity the method stops after saving, so no tab sync and no chat screen
        // happen.
        if (getActivity() == null) {
            return;
        }
        ((MainActivity) getActivity()).syncOrderAdapter(item.getRqmid());
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("title", record.getPhone());
        intent.putExtra("id", record.getId());
        // Started from the activity with CHAT_ACTION, so the result goes to the activity, not
        // this fragment.
        getActivity().startActivityForResult(intent, RecordFragment.CHAT_ACTION);
    }

    /**
     * Fire-and-forget fetch of one chat by id; on code 200 its data goes to MessageHelper. Other
     * codes, failures and JSON errors are ignored apart from the stack trace.
     */
    private void checkMsg(String chatid){
        String url = Common.getURL("get_chat_one");
        RequestParams params = new RequestParams();
        params.put("chatid",chatid);
        HttpUtils.get(url,params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response.getInt("code") == 200){
                        MessageHelper.getMessage(response.getJSONObject("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Owner is the current user and last is the current time. Address is province, city and
     * district joined with no separator.
     */
    public Record order2record(OrderItem item) {
        Record record = new Record();
        record.setId(item.getRqmid());
        record.setOwner(UserCenter.getInstance().getUserInfo().getId());
        record.setTarget(item.getCusid());
        record.setPhone(item.getPhone());
        record.setLast(System.currentTimeMillis());
        record.setType(item.getType());
        record.setScid(item.getScid());
        record.setLocx(item.getLocx());
        record.setLocy(item.getLocy());
        record.setWait(0);
        record.setAddress(item.getProvince() + item.getCity() + item.getDistrict());
        record.setAvatar(item.getAvatar());
        record.setNickName(item.getNickName());
        record.setDistance(item.getDistance());
        return record;
    }

    /**
     * Only redraws the list, so each row's button reflects the item's current done state.
     */
    public void onGrabError() {
        mAdapter.notifyDataSetChanged();
    }

    public int getType() {
        return type;
    }

    /**
     * Starts the first load only when the views are prepared, isVisible is true and no page has
     * loaded successfully yet.
     */
    @Override
    public void load() {
        if (isPrepared && isVisible && !mHasLoadedOnce) {
            loading();
        }
    }

    /**
     * Holds the rows in memory; each row's grab button routes back to this adapter's onClick and
     * from there to grab().
     */
    class OrderListAdapter extends BaseAdapter implements View.OnClickListener {
        private Context mContext;
        private List<OrderItem> mItems;
        private long mLast;

        public OrderListAdapter(Context context) {
            mContext = context;
            mItems = new ArrayList<>();
        }

        /**
         * Clears the list first, and addItems then notifies the view.
         */
        public void setItems(List<OrderItem> items) {
            mItems.clear();
            addItems(items);
            mLast = System.currentTimeMillis();
        }

        public void addItems(List<OrderItem> items) {
            // A null list adds nothing but still triggers a redraw.
            if (items != null) {
                for (OrderItem item : items) {
                    mItems.add(item);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Example: the list holds rqmid 5 then 7 and an item with rqmid 7 arrives. The old 7 is
         * removed and the new one is inserted first, giving 7 then 5. Only the first match is
         * removed.
         */
        public void checkAndAdd(OrderItem item){
            OrderItem remove = null;
            for(OrderItem xitem : mItems){
                if(item.getRqmid() == xitem.getRqmid()){
                    remove = xitem;
                    break;
                }
            }
            if(remove != null)
                mItems.remove(remove);
            mItems.add(0,item);
            notifyDataSetChanged();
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
            // The position is the id, so ids shift whenever checkAndAdd inserts at the top.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderViewHolder mHolder;
            // View-holder pattern: a new row caches its child views in its tag, and a recycled row
            // reads them back.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.order_item, null);
                mHolder = new OrderViewHolder();
                mHolder.avatar = (CircleImageView) convertView.findViewById(R.id.order_user_icon);
                mHolder.phone = (TextView) convertView.findViewById(R.id.order_user_name);
                mHolder.address = (TextView) convertView.findViewById(R.id.order_address);
                mHolder.quota = (TextView) convertView.findViewById(R.id.order_quota);
                mHolder.grab = (Button) convertView.findViewById(R.id.order_btn);
                mHolder.distance = (TextView) convertView.findViewById(R.id.order_distance);
                mHolder.category = (TextView) convertView.findViewById(R.id.order_category);
                mHolder.created = (TextView) convertView.findViewById(R.id.order_createtime);
                mHolder.car = (TextView) convertView.findViewById(R.id.order_car);

                convertView.setTag(mHolder);
            } else {
                mHolder = (OrderViewHolder) convertView.getTag();
            }
            OrderItem item = mItems.get(position);
            // Shows the nickname, or the phone when the nickname is empty.
            mHolder.phone.setText(TextUtils.isEmpty(item.getNickName())?item.getPhone():item.getNickName());
            mHolder.created.setText(item.getCreateText());
            mHolder.distance.setText(item.getDistanceText());

            ImageLoader.getInstance().displayImage(item.getAvatar(), mHolder.avatar, mImageOptions);

            // A request counts as grabbed when mold is 1 or it was marked done locally. Only an
            // enabled button gets its position as its tag.
            if (item.getMold() == 1 || item.isDone()) {
                mHolder.grab.setText("已抢");
                mHolder.grab.setEnabled(false);
            } else {
                mHolder.grab.setText("抢单");
                mHolder.grab.setEnabled(true);
                mHolder.grab.setTag(position);
            }
            mHolder.category.setText(Tabs.getInstance().getTypeName(item.getType()));
            mHolder.car.setText(item.getCarText());
            mHolder.address.setText(item.getAddressText());
            mHolder.quota.setText(item.getQuotaText());
            // Every row's button shares this adapter as its listener.
            mHolder.grab.setOnClickListener(this);
            return convertView;
        }

        public class OrderViewHolder {
            CircleImageView avatar;
            TextView phone;
            TextView address;
            TextView quota;
            TextView distance;
            TextView category;
            TextView created;
            TextView car;
            ImageView location;
            Button grab;
        }

        @Override
        public void onClick(View v) {
            // The tag holds the row position set in getView, which identifies the request to grab.
            int position = (Integer) v.getTag();
            grab(mItems.get(position));
        }
    }
}
