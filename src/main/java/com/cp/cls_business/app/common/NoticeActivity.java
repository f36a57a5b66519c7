/*
 * Shows a screen of notices loaded page by page from the "get_notices" endpoint. The first
 * onResume calls loading, which hides the list and calls loadNext(true). Pull-down also calls
 * loadNext(true), and pull-up calls loadNext(false). Each response goes to onLoadSuccess, which
 * fills or extends the NoticeAdapter, or to onLoadError. NoticeItem wraps one notice's JSON, and
 * ViewHolder caches a row's views.
 */
package com.cp.cls_business.app.common;

import android.os.Bundle;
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

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of notices. The page counter is sent as "page". It advances after each non-empty load
 * and returns to 1 on pull-down, on reload and after an error on a first load.
 */
public class NoticeActivity extends BaseActivity {
    private static final String TAG = "NoticeActivity";

    private static final int MIN_LOAD_TIME = 1500;
    private PullToRefreshListView mPullToRefreshListView;
    private NoticeAdapter mAdapter;
    private TextView mLoadingText;
    private String mURL;
    /**
     * The request address. It is set once from mURL in initViews, and when it is empty every load
     * goes straight to onLoadError.
     */
    private String mNext;
    private long mLoadLast;
    /**
     * Makes sure only the first onResume starts a load, so returning to the screen keeps the list
     * it already has.
     */
    private boolean mLoadOnce;
    private Button mReloadBtn;
    /**
     * The next page number to request. It starts at 1 and is only advanced by onLoadSuccess.
     */
    private int page;

    /**
     * The title bar's back button (left_btn) closes the screen. Other clicks on the bar are
     * ignored.
     */
    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftText("通知中心");
        titleBar.setLeftDrawableRes(R.drawable.back);
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.left_btn:
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        mLoadingText = (TextView) findViewById(R.id.loading_text);
        mReloadBtn = (Button) findViewById(R.id.reload_btn);

        mAdapter = new NoticeAdapter();
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_js_list);
        mPullToRefreshListView.setAdapter(mAdapter);

        page = 1;
        // Pull-down starts over from page 1 and replaces the list. Pull-up requests the current
        // page and appends the results.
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

        // The reload button is shown only after a failed first load and starts a full load from
        // page 1.
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading();
            }
        });

        // This must run in onCreate, before the first onResume calls loadNext, which reads mNext.
        mURL = Common.getURL("get_notices");
        mNext = mURL;
    }

    /**
     * Shows the loading text in place of the list and starts over from page 1. It is used both by
     * the first onResume and by the reload button.
     */
    public void loading() {
        mLoadingText.setVisibility(View.VISIBLE);
        mLoadingText.setText("加载中...");
        mReloadBtn.setVisibility(View.GONE);
        mPullToRefreshListView.setVisibility(View.GONE);
        page = 1;
        loadNext(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mLoadOnce) {
            mLoadOnce = true;
            loading();
        }
    }

    public void loadNext(final boolean first) {
        mLoadLast = System.currentTimeMillis();
        // With no address there is no request; the load is treated as failed, in the same first or
        // appending mode.
        if (TextUtils.isEmpty(mNext)) {
            onLoadError(first);
        } else {
            if (first) {
                page = 1;
            }

            RequestParams params = new RequestParams();
            // Sends the page as the "page" request parameter.
            params.put("page", page);
            HttpUtils.get(mNext, params, new BaseJSONHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {

                        if (MyApplication.isDeBug) {
                            Log.d(TAG, "load success code: " + response.getInt("code"));
                        }
                        // Only code 200 counts as success. Any other code, a missing field or an
                        // HTTP failure goes to onLoadError with the same first flag.
                        if (response.getInt("code") == 200) {
                            onLoadSuccess(response.getJSONArray("data"), first);
                        } else {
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
     * A first load replaces the adapter's items and reveals the list; any other load appends. The
     * refresh indicator is ended in both cases.
     */
    public void onLoadSuccess(JSONArray json, boolean first) {
        List<NoticeItem> items = getItems(json);
        if (first) {
            // Pulling is turned off only when there is no address to load from.
            if (TextUtils.isEmpty(mNext)) {
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
            }
            mAdapter.setItems(items);
            mLoadingText.setVisibility(View.GONE);
            mReloadBtn.setVisibility(View.GONE);
            mPullToRefreshListView.setVisibility(View.VISIBLE);
        } else {
            mAdapter.addItems(items);
        }
        mPullToRefreshListView.onRefreshComplete();
        // The page advances only when items came back. After pages 1 and 2 return items and page 3
        // returns none, the page stays at 3, so each later pull-up asks for page 3 again.
        if (items.size()>0){
            page++;
        }

    }

    /**
     * Converts the data array into items. A null array gives an empty list, and an element that
     * fails to parse is skipped without stopping the others.
     */
    public List<NoticeItem> getItems(JSONArray json) {
        List<NoticeItem> items = new ArrayList<>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject obj = json.getJSONObject(i);
                    NoticeItem item = new NoticeItem(obj);
                    items.add(item);
                } catch (JSONException e) {
                    // With three elements where the second lacks "title", the result holds the
                    // first and third.
                    e.printStackTrace();
                }
            }
        }
        return items;
    }


    /**
     * On a first load the reload button replaces the list. Otherwise only the refresh indicator is
     * ended. On a first load the page returns to 1; otherwise it stays, so the next pull-up asks
     * for the same page again.
     */
    public void onLoadError(final boolean first) {
        System.currentTimeMillis();
        if (first) {
            mLoadingText.setText("加载错误...");
            mReloadBtn.setVisibility(View.VISIBLE);
            mPullToRefreshListView.setVisibility(View.GONE);
            page = 1;
        } else {
            mPullToRefreshListView.onRefreshComplete();
        }
    }

    /**
     * Holds the notices shown in the list, in load order. Every change to the list goes through
     * addItems, which notifies the list view.
     */
    public class NoticeAdapter extends BaseAdapter {

        private List<NoticeItem> mItems = new ArrayList<>();

        /**
         * Clears the list first, so a first load or pull-down shows only the new page.
         */
        public void setItems(List<NoticeItem> items) {
            mItems.clear();
            addItems(items);
        }

        public void addItems(List<NoticeItem> items) {
            if (items != null) {
                for (NoticeItem item : items) {
                    mItems.add(item);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public NoticeItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows are identified by position only.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;// view重用holder抽象数据封装类
            // A new row is inflated and its views are cached in a ViewHolder tag. A recycled row
            // that is still attached to a parent is first detached from it.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_notice_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.notice_icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(holder);
            } else if (convertView.getParent() != null) {
                ((ViewGroup) convertView.getParent()).removeView(convertView);
            }

            holder = (ViewHolder) convertView.getTag();
            NoticeItem item = getItem(position);
            // Only the title and content are bound to the row.
            holder.title.setText(item.title);
            holder.content.setText(item.content);

            return convertView;
        }
    }

    /**
     * Caches a row's child views so they are looked up once per inflated row.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView content;
    }

    /**
     * One notice. The JSON constructor fills only title and content.
     */
    public class NoticeItem {
        public String title;
        public String content;
        public String createtime;

        public NoticeItem(String title, String content, String createtime) {
            this.title = title;
            this.content = content;
            this.createtime = createtime;
        }

        /**
         * Throws when "title" or "content" is missing, and getItems then skips that element.
         */
        public NoticeItem(JSONObject json) throws JSONException {
            this.title = json.getString("title");
            this.content = json.getString("content");
        }
    }
}
