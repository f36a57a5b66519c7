/*
 * Shows a paged list of user comments fetched from the get_comments endpoint. Pull-down reloads
 * from page 1 and pull-up appends the next page. onCreate builds the views and posts loading(),
 * which shows the loading text and calls loadNext(true); loadNext sends the current page number
 * and routes the JSON reply to onLoadSuccess or onLoadError. The page counter, the mLoadLast
 * timestamp and the visibility of the loading text, reload button and list are shared state across
 * these callbacks. A failed first load swaps the list for a reload button that restarts the same
 * sequence.
 */
package com.cp.cls_business.app.record;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.TitleBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity {
    private static final String  TAG          = "CommentActivity";
    /**
     * Next page to request, starting at 1. It moves on only after a page that returned at least
     * one item, and a failed first load sets it back to 1.
     */
    private int                  page;
    /**
     * Minimum time in milliseconds the loading state stays up before an error is shown;
     * onLoadError delays its update until this much time has passed since mLoadLast.
     */
    private static final int     MIN_LOAD_TIME = 1500;
    private Handler              mHandler;
    private Button               mReloadBtn;
    private ListView             mListView;
    private TextView             mLoadingText;
    /**
     * Wall-clock time in milliseconds at which the latest loadNext call started; onLoadError
     * measures elapsed time from it.
     */
    private long                 mLoadLast;
    private NoticeAdapter        mAdapter;

    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Endpoint for comments, resolved once in onCreate.
     */
    private String                mURL;
    /**
     * URL each request is sent to, set equal to mURL in onCreate; an empty value sends loadNext
     * straight to onLoadError.
     */
    private String                mNext;

    /**
     * 初始化动作条
     */
    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setText("用户点评");

        titleBar.setLeftDrawableRes(R.drawable.back);
        // The listener sits on the whole title bar and switches on the clicked view's id, so only
        // the left button acts, closing the screen.
        titleBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.left_btn:
                    finish();
                    break;

                default:
                    break;
                }

            }

        });

    }

    /**
     * 初始化控件
     */
    private void initViews() {
        initTitleBar();


        mLoadingText = (TextView) findViewById(R.id.loading_text);
        mReloadBtn = (Button) findViewById(R.id.reload_btn);
        mAdapter = new NoticeAdapter();
        
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_js_list);
        mListView = mPullToRefreshListView.getRefreshableView();
        mPullToRefreshListView.setAdapter(mAdapter);
        // Pull-down goes through the first-load path (page reset to 1, rows replaced); pull-up
        // requests the current page counter and appends.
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

       
        // The reload button only becomes visible after a failed first load, and it reruns the full
        // loading sequence from page 1.
        mReloadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loading();
            }

        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mHandler == null) {
            mHandler = new Handler();
        }

        setContentView(R.layout.activity_comment);
        initViews();

        mURL = Common.getURL("get_comments");
        mNext = mURL;

        // Posting runs the first request from the main looper after onCreate has returned, not
        // inside onCreate itself.
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                loading();
            }

        });
    }

    /**
     * 开始加载消息
     */
    public void loading() {
        mLoadingText.setVisibility(View.VISIBLE);
        mLoadingText.setText("加载中...");
        mReloadBtn.setVisibility(View.GONE);
        // The list stays hidden while loading, so only the loading text shows; onLoadSuccess makes
        // it visible again.
        mPullToRefreshListView.setVisibility(View.GONE);
        loadNext(true);
    }

    /**
     * 加载下一页数据
     * 
     * @param first 是否是第一次加载
     */
    public void loadNext(final boolean first) {
        // The start time is stamped before either branch, so onLoadError's minimum-display delay
        // is measured from here even when there is no URL.
        mLoadLast = System.currentTimeMillis();
        if (TextUtils.isEmpty(mNext)) {
            onLoadError(first);
        } else {
            // A first load always asks for page 1, whatever earlier pull-ups had advanced the
            // counter to.
            if (first) {
                page = 1;
            }

            RequestParams params = new RequestParams();
            params.put("page", page);
            HttpUtils.get(mNext, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e(TAG, response.toString());
                    try {
                        int code = response.getInt("code");
                        if (code == 200) {
                            // A code-200 reply without "data" counts as an empty page, not an
                            // error, because getItems turns null into an empty list; for example,
                            // {"code":200} on a first load shows an empty list and leaves page at
                            // 1.
                            JSONArray data = response.has("data") ? response.getJSONArray("data") : null;
                            onLoadSuccess(data, first);
                        } else {
                            // A code other than 200 goes to the same error handling as a transport
                            // failure. So does a missing or non-numeric code, through the catch
                            // below.
                            onLoadError(first);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        onLoadError(first);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    onLoadError(first);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String string, Throwable throwable) {
                    onLoadError(first);
                }

            });

        }

    }

    /**
     * 加载成功
     */
    public void onLoadSuccess(JSONArray json, boolean first) {
        List<CommentItem> list = getItems(json);
        // A first load replaces all rows and switches from the loading text to the list; a pull-up
        // only appends.
        if (first) {
            if (TextUtils.isEmpty(mNext)) {
            	mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
            }

            mAdapter.setItems(list);
            mLoadingText.setVisibility(View.GONE);
            mReloadBtn.setVisibility(View.GONE);
            mPullToRefreshListView.setVisibility(View.VISIBLE);
         
        } else {
            mAdapter.addItems(list);
        }
        // The pull indicator is ended on success in both cases, so the list can be pulled again.
        mPullToRefreshListView.onRefreshComplete();
		// The page moves on only when rows came back. For example, a first load of 10 items leaves
		// page at 2, and an empty pull-up keeps it at 2, so the next pull-up asks for the same
		// page.
		if (list.size() > 0) {
			page++;
		}

    }

    /**
     * Builds rows in array order. An element that fails to parse, such as one lacking content or
     * createtime, is logged and skipped, so the result can be shorter than the array; a null array
     * gives an empty list.
     */
    public List<CommentItem> getItems(JSONArray json) {
        List<CommentItem> items = new ArrayList<CommentItem>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject jsonObject = json.getJSONObject(i);
                    CommentItem item = new CommentItem(jsonObject);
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
     * 加载失败
     */
    public void onLoadError(boolean first) {
        long now = System.currentTimeMillis();
        // 加载提示至少显示 MIN_LOAD_TIME 毫秒
        if (first) {
            // Example: a request started at t that fails at t+400 takes the else branch and posts
            // the update 1100 ms later (t+1500−(t+400)); failing at t+2000 updates at once.
            if (now - mLoadLast > MIN_LOAD_TIME) {
                mLoadingText.setText("加载错误...");
                mReloadBtn.setVisibility(View.VISIBLE);
                mPullToRefreshListView.setVisibility(View.GONE);
               
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingText.setText("加载错误...");
                        mReloadBtn.setVisibility(View.VISIBLE);                   
                        mPullToRefreshListView.setVisibility(View.GONE);
                    }
                }, mLoadLast + MIN_LOAD_TIME - now);
            }
        } else {
            // A failed pull-up only ends the refresh indicator, with the same minimum delay, and
            // keeps the rows already shown.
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
        // A failed first load restarts paging at 1; a failed pull-up keeps the page so it is retried.
        if (first) {
            page = 1;
        }
    }

    public class CommentItem {

        public String mobile;
        public String content;
        public String createtime;// 日期

        public CommentItem(String content, String created, String mobile) {
            this.content = content;
            this.createtime = created;
            this.mobile = mobile;

        }

        /**
         * content and createtime are required, because getString throws JSONException and getItems
         * then drops the element; mobile is optional and defaults to "".
         */
        public CommentItem(JSONObject jsonObject) throws JSONException {

            this.content = jsonObject.getString("content");
            this.createtime = jsonObject.getString("createtime");
            this.mobile = jsonObject.has("mobile") ? jsonObject.getString("mobile") : "";

        }
    }

    /**
     * 适配器 列表功能
     */
    public class NoticeAdapter extends BaseAdapter {

        private List<CommentItem> mItems;

        public NoticeAdapter() {
            mItems = new ArrayList<CommentItem>();
        }

        /**
         * Clearing and then reusing addItems means the list is replaced with a single
         * notifyDataSetChanged.
         */
        public void setItems(List<CommentItem> items) {
            mItems.clear();
            addItems(items);
        }

        /**
         * A null list leaves the rows unchanged but still notifies the list view.
         */
        public void addItems(List<CommentItem> items) {
            if (items != null) {
                for (CommentItem item : items) {
                    mItems.add(item);
                }
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            return mItems.size();
        }

        @Override
        public CommentItem getItem(int position) {

            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row inflates its layout and caches its three text views in a ViewHolder stored
            // as the view's tag; recycled rows reuse that tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(CommentActivity.this).inflate(R.layout.list_comment_item, null);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.created = (TextView) convertView.findViewById(R.id.created);
                holder.mobile = (TextView) convertView.findViewById(R.id.phone);
                convertView.setTag(holder);

            } else {
                // A recycled row that is still attached to a parent is detached from it before it
                // is returned.
                ViewParent vp = convertView.getParent();
                if (vp != null) {
                    ((ViewGroup) vp).removeView(convertView);
                }
            }
            holder = (ViewHolder) convertView.getTag();
            CommentItem it = getItem(position);
            holder.content.setText(it.content);
            holder.created.setText(it.createtime);
            holder.mobile.setText(it.mobile);

            return convertView;

        }

    }

    /**
     * Cached text views of one comment row, kept as the row view's tag.
     */
    public class ViewHolder {
        public TextView content;
        public TextView created;
        public TextView mobile;
    }
}
