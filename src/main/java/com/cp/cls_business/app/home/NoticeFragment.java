/*
 * Shows a paged list of notices, fetched as JSON from the "get_notices" URL, inside a
 * pull-to-refresh list. onCreateView builds or reuses the view, wires the pull and reload
 * listeners, and posts a first call to loading(). loading() and pull-down call loadNext(true), and
 * pull-up calls loadNext(false). loadNext sends the current page number; onLoadSuccess then
 * replaces or appends the parsed NoticeItems through NoticeAdapter, while onLoadError shows a
 * reload button or ends the refresh spinner. The fields page, mLoadLast and mNext carry state
 * between a request and its callbacks.
 */
package com.cp.cls_business.app.home;

import android.os.Bundle;
import android.os.Handler;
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

import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.tordero.base.http.HttpUtils;
import org.tordero.base.widget.TitleBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeFragment extends BaseFragment {
	
	private static final String TAG = "NoticeFragment";

    /**
     * Milliseconds after mLoadLast before onLoadError may change the UI; earlier errors are
     * postponed until this much time has passed since the request began.
     */
    private static final int MIN_LOAD_TIME = 1500;
    
    /**
     * Page number sent as the "page" parameter, starting at 1; it goes back to 1 on every first
     * load and after a first-load error.
     */
    private int page;
    
    /**
     * Root view kept on the instance so a later onCreateView can hand back the same view instead
     * of inflating again.
     */
    private View mView;

    private ListView mListView;

    private PullToRefreshListView mPullToRefreshListView;

    private Button mReloadBtn;
    private TextView mLoadingText;
    
    private NoticeAdapter mAdapter;

    /**
     * mURL is the notices endpoint; mNext is the URL each request goes to and starts equal to
     * mURL. An empty mNext makes loadNext fail at once, and a first load that succeeds with an
     * empty mNext turns pulling off.
     */
    private String mURL;
    private String mNext;

    /**
     * Time of the latest loadNext call, which onLoadError uses to measure how long the request
     * took.
     */
    private long mLoadLast;
    /**
     * Created once per instance and reused for the posted first load and the delayed error
     * updates.
     */
    private Handler mHandler;

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) mView.findViewById(R.id.title_bar);
        titleBar.setText("通知中心");
        titleBar.setLeftDrawableRes(R.drawable.icon_slide_menu);
        // Only a click whose id is left_btn acts, calling toggle() on the main activity; other ids
        // are ignored.
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.left_btn:
                    getMainActivity().toggle();
                    break;

                default:
                    break;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mHandler == null) {
            mHandler = new Handler();
        }

        // Without saved state, or when this instance holds no view yet, a new view is built;
        // otherwise the view this instance already holds is reused.
        if (savedInstanceState == null || mView == null) {
            mView = inflater.inflate(R.layout.fragment_notice, container, false);

            initTitleBar();

            mLoadingText = (TextView) mView.findViewById(R.id.loading_text);
            mReloadBtn = (Button) mView.findViewById(R.id.reload_btn);
            mAdapter = new NoticeAdapter();
            mPullToRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.pull_refresh_js_list);
            mListView = mPullToRefreshListView.getRefreshableView();
            mPullToRefreshListView.setAdapter(mAdapter);
        } else {
            // The reused view can still be attached to the container it was first added to, and
            // Android throws if a view that already has a parent is added again, so it is detached
            // first.
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        // Each new view starts again at page 1.
        page = 1;
        // Pull-down reloads page 1 and replaces the list; pull-up asks for the current page and
        // appends it.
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

        mURL = Common.getURL("get_notices");
        mNext = mURL;

        // Posting defers loading() to a later turn of the main loop, after onCreateView has
        // returned the view.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loading();
            }
        });

        return mView;
    }

    /**
     * Used for the first load and by the reload button: it hides the list and the reload button,
     * shows the loading text, and requests page 1 as a first load.
     */
    public void loading() {
        mLoadingText.setVisibility(View.VISIBLE);
        mLoadingText.setText("加载中...");
        mReloadBtn.setVisibility(View.GONE);
        mPullToRefreshListView.setVisibility(View.GONE);
        page = 1;
        loadNext(true);
    }

    /**
     * mLoadLast is stamped before anything else so that an immediate error still measures its time
     * from this call. A first load forces page 1. A reply with code 200 passes its "data" array to
     * onLoadSuccess. Any other code, a missing key (JSONException) or an HTTP failure goes to
     * onLoadError with the same first flag.
     */
    public void loadNext(final boolean first) {
        mLoadLast = System.currentTimeMillis();
        if (TextUtils.isEmpty(mNext)) {
            this.onLoadError(first);
        } else {
        	if(first)page = 1;
            RequestParams params = new RequestParams();
            params.put("page", page);
            HttpUtils.get(mNext, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                    	Log.d(TAG, "load success code: " + response.getInt("code"));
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
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onLoadError(first);
                }
            	});
        }
    }

    /**
     * A first load replaces the adapter's items and swaps the loading text for the list. A later
     * load appends to the list. Both paths end the refresh spinner.
     */
    public void onLoadSuccess(JSONArray json, final boolean first) {
        List<NoticeItem> items = getItems(json);
        if (first) {
            if (TextUtils.isEmpty(mNext)) {
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
            }

            mAdapter.setItems(items);
            mLoadingText.setVisibility(View.GONE);
            mReloadBtn.setVisibility(View.GONE);
            mPullToRefreshListView.setVisibility(View.VISIBLE);
            mView.requestLayout();
        } else {
            mAdapter.addItems(items);
        }

        mPullToRefreshListView.onRefreshComplete();
        //如果返回数据数量不为0，page + 1
        if(items.size() > 0)page++;
    }

    /**
     * Returns an empty list for a null array. An entry that is not an object, or that lacks
     * "title" or "content", throws JSONException; it is logged and skipped, so the result can be
     * shorter than json.length().
     */
    public List<NoticeItem> getItems(JSONArray json) {
        List<NoticeItem> items = new ArrayList<NoticeItem>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject obj = (JSONObject) json.getJSONObject(i);
                    NoticeItem item = new NoticeItem(obj);
                    items.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return items;
        } else {
            return items;
        }
    }

    /**
     * The UI change runs at once if more than MIN_LOAD_TIME has passed since mLoadLast, and
     * otherwise after the remainder. For example, with mLoadLast = 1000 and time = 1400, the
     * elapsed 400 ms is not over 1500, so the change is posted with a delay of 1000 + 1500 - 1400
     * = 1100 ms. A first load shows the error text and the reload button; a later load only ends
     * the refresh spinner.
     */
    public void onLoadError(final boolean first) {
        long time = System.currentTimeMillis();
        if (first) {
            if (time - mLoadLast > MIN_LOAD_TIME) {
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
                }, mLoadLast + MIN_LOAD_TIME - time);
            }
        } else {
            if (time - mLoadLast > MIN_LOAD_TIME) {
                mPullToRefreshListView.onRefreshComplete();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }, mLoadLast + MIN_LOAD_TIME - time);
            }
        }
        if (first) page = 1;
    }
    /**
     * Holds its own list: setItems clears it and then appends, and addItems copies each item in.
     * addItems calls notifyDataSetChanged even when it is given null.
     */
    public class NoticeAdapter extends BaseAdapter {
        private List<NoticeItem> mItems;

        public NoticeAdapter() {
            mItems = new ArrayList<NoticeItem>();
        }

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
            this.notifyDataSetChanged();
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
            // Row ids are simply positions, so an id is not stable across setItems.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated without a parent, and its views are cached in a ViewHolder
            // stored as the tag. A recycled row that is still attached to a parent is removed from
            // it before being reused.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = LayoutInflater.from(getMainActivity()).inflate(R.layout.list_notice_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.notice_icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(holder);
            } else {
                if (convertView.getParent() != null) {
                    ((ViewGroup) convertView.getParent()).removeView(convertView);
                }
            }
            // Only title and content are bound here; the icon view is looked up but not set.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            NoticeItem item = this.getItem(position);
            holder.title.setText(item.title);
            holder.content.setText(item.content);
            return convertView;
        }
    }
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
         * Reads only "title" and "content", so createtime stays null. getString throws
         * JSONException for a missing key, and getItems catches it.
         */
        public NoticeItem(JSONObject json) throws JSONException {
            title = json.getString("title");
            content = json.getString("content");
        }
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView content;
    }
}
