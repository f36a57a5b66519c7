package com.cp.cls_business.app.record;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.cp.cls_business.app.chat.ChatActivity;
import com.cp.cls_business.app.home.TabItem;
import com.cp.cls_business.app.home.Tabs;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.db.Record;
import com.cp.cls_business.db.RecordDao;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab's list of records. It pages 10 at a time from the local database, newest "last" first.
 * When the database has no more, it fetches from the server.
 */
public class RecordListFragment extends SingleFragment {

    /**
     * The least time in milliseconds that a load is shown before results appear. A load that
     * finishes 300 ms after mLoadLast is applied 700 ms later.
     */
    private static final int MIN_LOAD_TIME = 1000;
    private static final String TAG = "RecordListFragment";
    private String mURL;
    private PullToRefreshListView mPullToRefreshListView;
    private RecordListAdapter mAdapter;
    private boolean isPrepared;
    private View mView, emptyView;
    private Button mReloadBtn;
    private TextView mLoadingText;
    private Bundle mArgs;
    private long mLoadLast;
    private Handler mHandler;
    private String mNext;
    /**
     * Stays true until a page has loaded, and is set again when the server returns an empty page.
     * While true, pull-up only shows "没有更多数据了".
     */
    private boolean isEmpty = true;
    /**
     * Paging cursor: the "last" value of the oldest record shown. lastDate is the same point as
     * text, sent to the server as dateEnd.
     */
    private long last;
    private String lastDate = "";
    private boolean mHasLoadedOnce;
    private Map<Integer, Record> ids;
    private DisplayImageOptions mImageOptions = MyApplication.getImageOptions(R.mipmap.enterprise_icon_enter);
    private String name;
    private int scid;
    private int type;
    private String scids;
    /**
     * Becomes false once a local query returns nothing. After that, pull-up goes straight to the
     * server.
     */
    private boolean hasData = true;

    public static RecordListFragment newInstance(TabItem tab) {
        RecordListFragment frg = new RecordListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", tab.getName());
        bundle.putString("scids", tab.getScids());
        bundle.putInt("scid",tab.getScid());
        bundle.putInt("type", tab.getType());
        frg.setArguments(bundle);
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated only once and reused when onCreateView runs again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_list_order, null);
            mPullToRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.pull_refresh_js_list);
            mLoadingText = (TextView) mView.findViewById(R.id.loading_text);
            mReloadBtn = (Button) mView.findViewById(R.id.reload_btn);
            emptyView = mView.findViewById(R.id.empty_view);
            ((TextView) mView.findViewById(R.id.empty_textview)).setText("该范围内暂时无抢单记录");
            mAdapter = new RecordListAdapter();
            mPullToRefreshListView.setAdapter(mAdapter);
            isPrepared = true;
        }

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
        // Reset on every view creation. Records whose id is already in this map are not added to
        // the list again.
        ids = new HashMap<>();
        // A reused view may still be attached to its previous parent. It has to be detached before
        // the framework can add it to the new container.
        ViewGroup p = (ViewGroup) mView.getParent();
        if (p != null) {
            p.removeView(mView);
        }

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNext(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // mLoadLast is set to now, so the refresh indicator closes only after the full
                // MIN_LOAD_TIME.
                if (isEmpty) {
                    mLoadLast = System.currentTimeMillis();
                    Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
                    onLoadFailure(false);
                } else {
                    //本地没有的情况下去服务器上拉数据
                    if(hasData){
                        loadNext(false);
                    }else{
                        addItemsForServer(false);
                    }
                }
            }
        });

        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading();
            }
        });

        mURL = Common.getURL("rqmslr");
        mNext = mURL;

        // Posted rather than called directly, so load runs after onCreateView has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });

        return mView;
    }

    public void loading() {
        mLoadingText.setVisibility(View.VISIBLE);
        mLoadingText.setText("加载中...");
        mReloadBtn.setVisibility(View.GONE);
        mPullToRefreshListView.setVisibility(View.GONE);
        loadNext(true);
    }

    /**
     * With refresh true, it takes the newest 10 local records. Otherwise it takes 10 older than
     * the cursor. The type 1 tab takes every record whose type is below 2.
     */
    public void loadNext(boolean refresh) {
        mLoadLast = System.currentTimeMillis();
        RecordDao dao = MyApplication.getRecordDao();
        QueryBuilder<Record> query = dao.queryBuilder()
                .orderDesc(RecordDao.Properties.last)
                .where(RecordDao.Properties.status.eq(0))
                .where(RecordDao.Properties.owner.eq(UserCenter.getInstance().getUserInfo().getId()))
                .limit(10);
        if (this.type == 1)
        {
            query.where(RecordDao.Properties.type.lt(2));
        }
        else
        {
            query.where(RecordDao.Properties.type.eq(this.type));
        }

        List<Record> items;
        if (refresh) {
            items = query.list();
        } else {
            items = query.where(RecordDao.Properties.last.lt(last)).list();
        }
        if (items.size() > 0) {
            // Rows are ordered by "last" descending, so the final row is the oldest and becomes
            // the next cursor.
            last = items.get(items.size() - 1).getLast();
            lastDate = DateUtils.getLastDate(last);
            isEmpty = false;
            mHasLoadedOnce = true;
            onLoadSuccess(refresh, items);
        } else {
            hasData = false;
            addItemsForServer(refresh);
        }
    }

    private void addItemsForServer(final boolean refresh){
        RequestParams params = new RequestParams();
        // dateEnd is sent only when paging after a cursor exists, so a refresh always asks for the
        // newest records.
        if (!refresh && last > 0) {
            params.put("dateEnd", lastDate);
        }
        // For the type 1 tab no type is sent, and the server filters by scids only.
        if (type != 1)
        {
            params.put("type", type);
        }
        params.put("scids", scids);
        params.put("slrid", UserCenter.getInstance().getUserInfo().getId());

        HttpUtils.get(mNext, params, new BaseJSONHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    mHasLoadedOnce = true;
                    if (response.getInt("code") == 200) {
                        JSONArray array = response.getJSONArray("data");
                        List<Record> items = null;
                        // An empty page leaves items null. onLoadSuccess then clears the list on
                        // refresh, or adds nothing when paging.
                        if (array.length() == 0) {
                            isEmpty = true;
                        } else {
                            RecordDao dao = MyApplication.getRecordDao();
                            items = new ArrayList<Record>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                Record item = new Record(object);
                                // A record already stored under the same id is left as it is. It
                                // is still added to the list, where addItems skips ids already
                                // shown.
                                if (dao.queryBuilder().where(RecordDao.Properties.id.eq(item.getId())).count() == 0) {
                                    dao.insertOrReplace(item);
                                }
                                // The cursor moves to the createtime of the last record in the
                                // response.
                                if (i == (array.length() - 1)) {
                                    last = DateUtils.getLastChatTime(object.getString("createtime"));
                                    lastDate = object.getString("createtime");
                                }
                                items.add(item);
                            }
                        }
                        onLoadSuccess(refresh, items);
                    } else {
                        onLoadFailure(refresh);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoadFailure(refresh);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onLoadFailure(refresh);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onLoadFailure(refresh);
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * A refresh replaces the list and forgets the shown ids. Paging appends. Either way, nothing
     * changes on screen before MIN_LOAD_TIME has passed since mLoadLast.
     */
    public void onLoadSuccess(final boolean refresh, final List<Record> items) {
        long endtime = System.currentTimeMillis();
        if (refresh) {
            mPullToRefreshListView.setEmptyView(emptyView);
            // ids is cleared before setItems, otherwise the new first page would be filtered
            // against records from the previous list.
            ids.clear();
            if (endtime - mLoadLast > (long)MIN_LOAD_TIME) {
                mAdapter.setItems(items);
                mLoadingText.setVisibility(View.GONE);
                mReloadBtn.setVisibility(View.GONE);
                mPullToRefreshListView.setVisibility(View.VISIBLE);
                mView.requestLayout();
                mPullToRefreshListView.onRefreshComplete();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setItems(items);
                        mLoadingText.setVisibility(View.GONE);
                        mReloadBtn.setVisibility(View.GONE);
                        mPullToRefreshListView.setVisibility(View.VISIBLE);
                        mView.requestLayout();
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }, (mLoadLast + MIN_LOAD_TIME - endtime));
            }
        } else {
            if (endtime - mLoadLast > MIN_LOAD_TIME) {
                mAdapter.addItems(items);
                mPullToRefreshListView.onRefreshComplete();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.addItems(items);
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }, (mLoadLast + MIN_LOAD_TIME - endtime));
            }
        }
    }

    /**
     * On a failed refresh, the error text and reload button are shown after the minimum time. A
     * failed page load only ends the pull gesture.
     */
    public void onLoadFailure(final boolean refresh) {
        long now = System.currentTimeMillis();
        if (refresh) {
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

    public void syncRecord(int rqmid)
    {
        Record record = MyApplication.getRecordDao().load((long)rqmid);
        if (mAdapter != null)
        {
            // Types 1 and 2 both belong on the type 1 tab. Every other type goes to the tab with
            // the equal type.
            if (record.getType() == 1 || record.getType() == 2)
            {
                //类型 1、2 都显示在买车标签
                if (this.type == 1)
                {
                    mAdapter.checkAndAdd(record);
                }
            }
            else
            {
                if (record.getType() == this.type)
                {
                    mAdapter.checkAndAdd(record);
                }
            }
        }
    }

    public void flush() {
        if (mLoadingText.getVisibility() == View.VISIBLE) {
            mLoadingText.setVisibility(View.GONE);
        }
    }

    /**
     * Only affects a record this tab already lists.
     */
    public void syncWait(int rqmid)
    {
        if (mAdapter != null)
        {
            mAdapter.check(rqmid);
        }
    }

    @Override
    public void load() {
        // Runs only once the view exists and the tab is visible, and only until the first
        // successful load.
        if (isPrepared && isVisible) {
            if (!mHasLoadedOnce) {
                loading();
            }
        }
    }

    public class RecordListAdapter extends BaseAdapter {
        private ArrayList<Record> mItems = new ArrayList<Record>();
        private long mLast = 0;

        /**
         * Any entry with the same id is replaced, and the record moves to the top.
         */
        public void checkAndAdd(Record item)
        {
            Record itemRemove = null;
            for (Record xitem : mItems) {
                if (item.getId() == xitem.getId()) {
                    itemRemove = xitem;
                    break;
                }
            }

            if (itemRemove != null) {
                mItems.remove(itemRemove);
            }

            mItems.add(0, item);
            notifyDataSetChanged();
        }

        /**
         * Moves the record to the top with its unread count reset to 0 and stored. If the database
         * no longer has it, it is only removed from the list.
         */
        public void check(int rqmid)
        {
            Record itemRemove = null;
            for (Record item : mItems) {
                if (rqmid == item.getId()) {
                    itemRemove = item;
                    break;
                }
            }

            if (itemRemove != null) {
                mItems.remove(itemRemove);
                Record record = MyApplication.getRecordDao().load((long) rqmid);
                if(record != null){
                    if(record.getWait() > 0){
                        record.setWait(0);
                        MyApplication.getRecordDao().insertOrReplace(record);
                    }
                    mItems.add(0, record);
                }
                notifyDataSetChanged();
            }
        }

        public void setItems(List<Record> items) {
            mItems.clear();
            addItems(items);
            mLast = System.currentTimeMillis();
        }

        public void addItems(List<Record> items) {
            if (items != null) {
                for (Record item : items) {
                    // ids is the fragment's map, so a record already shown is skipped when a later
                    // page repeats it.
                    if (!ids.containsKey(item.getId())) {
                        ids.put(item.getId(), item);
                        mItems.add(item);
                    }
                }
            }
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Record getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.record_item, null);
                holder.avatar = (CircleImageView) view.findViewById(R.id.record_user_icon);
                holder.phone = (TextView) view.findViewById(R.id.record_user_name);
                holder.created = (TextView) view.findViewById(R.id.record_createtime);
                holder.distance = (TextView) view.findViewById(R.id.record_distance);
                holder.car = (TextView) view.findViewById(R.id.record_car);
                holder.category = (TextView) view.findViewById(R.id.record_category);
                holder.address = (TextView) view.findViewById(R.id.record_address);
                holder.wait = (TextView) view.findViewById(R.id.record_unread);
                holder.chat = (Button) view.findViewById(R.id.record_btn);
                view.setTag(holder);
            } else {
                view = convertView;
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            final Record record = getItem(position);
            holder.phone.setText(TextUtils.isEmpty(record.getNickName()) ? record.getPhone() : record.getNickName());
            holder.created.setText(record.getCreateText());
            holder.distance.setText(record.getDistanceText());
            holder.car.setText(record.getCarText());
            holder.address.setText(record.getAddress());
            holder.category.setText(Tabs.getInstance().getTypeName(record.getType()));
            // Unread badge: 0 hides it but keeps its space, 1 to 99 are shown as is, and 100 or
            // more shows "99".
            if (record.getWait() == 0){
                holder.wait.setVisibility(View.INVISIBLE);
            }else if(record.getWait() < 100){
                holder.wait.setVisibility(View.VISIBLE);
                holder.wait.setText("" + record.getWait());
            }else{
                holder.wait.setVisibility(View.VISIBLE);
                holder.wait.setText("99");
            }

            // A record with status 2 has its chat button disabled.
            if(record.getStatus() == 2){
                holder.chat.setText(R.string.transaction_completion);
                holder.chat.setEnabled(false);
            }else{
                holder.chat.setText(R.string.contact_customer);
                holder.chat.setEnabled(true);
            }

            String path = record.getAvatar();
            if (!TextUtils.isEmpty(path)) {
                // Only paths ending in .jpg, .jpeg or .png are loaded. Any other path, or none,
                // shows a fixed drawable resource.
                if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")) {
                    ImageLoader.getInstance().displayImage(path, holder.avatar, mImageOptions);
                } else {
                    ImageLoader.getInstance().displayImage("drawable://2130903079", holder.avatar, mImageOptions);
                }
            } else {
                ImageLoader.getInstance().displayImage("drawable://2130903079", holder.avatar, mImageOptions);
            }

            holder.chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.putExtra("title", record.getPhone());
                    intent.putExtra("id", record.getId());
                    // "new" carries whether there were unread messages, read before the count is
                    // cleared below.
                    intent.putExtra("new", record.getWait() > 0);
                    // Started on the activity with CHAT_ACTION, which is the request code
                    // RecordFragment.onActivityResult checks.
                    getActivity().startActivityForResult(intent,RecordFragment.CHAT_ACTION);
                    if (record.getWait() > 0) {
                        record.setWait(0);
                        MyApplication.getRecordDao().insertOrReplace(record);
                        notifyDataSetChanged();
                    }
                }
            });
            return view;
        }
    }

    private class ViewHolder {
        CircleImageView avatar;
        TextView phone;
        TextView distance;
        TextView created;
        TextView car;
        TextView category;
        TextView address;
        TextView wait;
        Button chat;
    }
}
