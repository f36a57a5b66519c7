/*
 * Shows the signed-in seller's orders from the "get_pay_order" endpoint in a paged pull-to-refresh
 * list. A full-screen overlay shows "loading" or "error" text until the first page arrives;
 * pull-down reloads page 1 and replaces the list, while pull-up requests the next page and appends
 * it. The page counter and the request start time are activity state shared by loadNext and its
 * success and failure handlers. Those handlers delay their UI updates so that each load appears to
 * take at least MIN_LOAD_TIME. Tapping a row opens OrderInfoActivity for that order, and an
 * RESULT_OK result naming a position removes that row.
 */
package com.cp.cls_business.app.goods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.CircleImageView;
import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.user.UserCenter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**我的订单界面*/
public class MyOrderActivity extends BaseActivity {
    private static final String TAG = "MyOrderActivity";

    /**最短加载时长*/
    private static final int MIN_LOAD_TIME = 1000;// 毫秒

    private PullToRefreshListView mPullToRefreshListView;
    private MyOrderAdapter mAdapter;

    /**下一页请求
     * 1：第一页
     * 2：第二页
     * 3：第三页
     * ......*/
    private int page;

    /**
     * Start time of the most recent request, which the result handlers use to work out the
     * remaining delay; each new request overwrites it.
     */
    private long starttime;
    /**
     * Created on the UI thread in initViews, so its delayed runnables run on the UI thread.
     */
    private Handler mHandler;

    private String mURL;

    /**
     * Overlay that holds the loading text and the reload button; it covers both the loading state
     * and the error state.
     */
    private View mErrorView;
    /**加载提示文本*/
    private TextView mLoadingText;
    /**重新加载按钮*/
    private Button mReloadBtn;
    /**无搜索结果*/
    private View mEmptyView;

    private DisplayImageOptions mImageOptions = MyApplication
            .getImageOptions(R.mipmap.enterprise_icon_enter);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_my);
        initViews();
    }

    private void initViews() {
        initTitleBar();

        mHandler = new Handler();

        mLoadingText = (TextView) findViewById(R.id.loading_text);
        mReloadBtn = (Button) findViewById(R.id.reload_btn);

        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_order_list);

        mErrorView = findViewById(R.id.empty_layout);
        mEmptyView = findViewById(R.id.empty_view);

        mAdapter = new MyOrderAdapter();
        mPullToRefreshListView.setAdapter(mAdapter);
        // The posted runnable runs only after initViews returns, so mURL, set a few lines below,
        // is ready before the first request.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading();
            }
        },100);

        mURL = Common.getURL("get_pay_order");

        // The id comes from getItemId, which returns the adapter position, so it is passed on as
        // the row index.
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                jumpActivity(id);
            }
        });

        // Pull-down resets to page 1 and replaces the list; pull-up requests the current page
        // value and appends the result.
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
            public void onClick(View view) {
                loading();
            }
        });
    }

    private void initTitleBar() {
        TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
        bar.setLeftDrawableRes(R.drawable.back);
        bar.setLeftText("我的订单");
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.left_btn:
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Request code that ties onActivityResult to the order detail screen.
     */
    private static final int OPEN_ORDER = 11;
    public void jumpActivity(long position) {
        int pos = (int) position;
        PayOrder order = mAdapter.getItem(pos);
        Intent intent = new Intent(this, OrderInfoActivity.class);
        intent.putExtra("position", pos);
        // putExtra accepts a PayOrder here only because PayOrder is Serializable or Parcelable.
        intent.putExtra("order", order);
        startActivityForResult(intent, OPEN_ORDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Under RESULT_OK, data is read without a null check; a missing "position" gives -1 and
        // nothing is removed.
        if(requestCode == OPEN_ORDER && resultCode == RESULT_OK) {
            int position = data.getIntExtra("position", -1);
            if(position >= 0) {
                mAdapter.removeItem(position);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void loading() {
        // Hides the list behind the overlay while the first page loads; the same path runs again
        // from the reload button.
        mErrorView.setVisibility(View.VISIBLE);
        mLoadingText.setVisibility(View.VISIBLE);
        mLoadingText.setText("加载中...");
        mPullToRefreshListView.setVisibility(View.GONE);

        loadNext(true);
    }

    /**
     * first=true resets paging to page 1; false sends whatever page the last successful load left.
     */
    private void loadNext(final boolean first) {
        if(first) {
            page = 1;
        }
        starttime = System.currentTimeMillis();
        RequestParams params = new RequestParams();
        // The seller id comes from the signed-in user in UserCenter.
        params.put("slrid", UserCenter.getInstance().getUserInfo().getId());
        params.put("page", page);

        HttpUtils.post(mURL, params, new BaseJSONHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onLoadFailure(first);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onLoadFailure(first);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    if(code == 200) {
                        // Each element of "data" becomes one PayOrder; a malformed element or a
                        // non-200 code sends the whole load to onLoadFailure, so no partial page
                        // is shown.
                        JSONArray array = response.getJSONArray("data");
                        int len = array.length();
                        final List<PayOrder> items = new ArrayList<>();
                        JSONObject object;
                        for(int i=0; i<len; i++) {
                            object = array.getJSONObject(i);
                            items.add(new PayOrder(object));
                        }

                        onLoadSuccess(first, items);
                    } else {
                        onLoadFailure(first);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoadFailure(first);
                }
            }
        });
    }

    /**加载成功*/
    private void onLoadSuccess(final boolean first, final List<PayOrder> items) {
        // page advances only on success, so a failed pull-up asks for the same page again.
        // Example: the first load requests page 1 and leaves 2, and the next pull-up requests 2
        // and leaves 3.
        page ++;

        // Enforces the minimum load time: a reply after 300 ms is applied after a further 1300 −
        // 300 − 300 ms… rather, starttime + 1000 − now = 700 ms later, while a reply after 1200 ms
        // is applied at once.
        long now = System.currentTimeMillis();
        if(first) {
            // The empty view is attached as soon as the first page arrives, even when the list
            // update itself is delayed.
            mPullToRefreshListView.setEmptyView(mEmptyView);
            if((now - starttime) > MIN_LOAD_TIME) {
                mErrorView.setVisibility(View.GONE);
                mLoadingText.setVisibility(View.GONE);
                mPullToRefreshListView.setVisibility(View.VISIBLE);
                mPullToRefreshListView.setEmptyView(findViewById(R.id.empty_view));// 无搜索结果
                mPullToRefreshListView.onRefreshComplete();

                // Replaces the adapter's list with the freshly parsed one instead of merging into
                // the old one.
                mAdapter.setItems(items);
                mAdapter.notifyDataSetChanged();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mErrorView.setVisibility(View.GONE);
                        mLoadingText.setVisibility(View.GONE);
                        mPullToRefreshListView.setVisibility(View.VISIBLE);
                        mPullToRefreshListView.setEmptyView(findViewById(R.id.empty_view));// 无搜索结果
                        mPullToRefreshListView.onRefreshComplete();

                        mAdapter.setItems(items);
                        mAdapter.notifyDataSetChanged();
                    }
                }, starttime + MIN_LOAD_TIME - now);
            }
        } else {
            // Later pages are appended to the existing list under the same minimum-time rule.
            if((now - starttime) > MIN_LOAD_TIME) {
                mAdapter.addItems(items);
                mAdapter.notifyDataSetChanged();
                mPullToRefreshListView.onRefreshComplete();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.addItems(items);
                        mAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }, starttime + MIN_LOAD_TIME - now);
            }
        }
    }

    /**加载失败*/
    private void onLoadFailure(final boolean first) {
        // A failed first load shows the error text and reload button in place of the list; a
        // failed later page only stops the refresh indicator, so the loaded rows stay.
        long now = System.currentTimeMillis();
        if(first) {
            if((now - starttime) > MIN_LOAD_TIME) {
                mErrorView.setVisibility(View.VISIBLE);
                mLoadingText.setVisibility(View.VISIBLE);
                mLoadingText.setText("加载错误...");
                mReloadBtn.setVisibility(View.VISIBLE);
                mPullToRefreshListView.setVisibility(View.GONE);
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mErrorView.setVisibility(View.VISIBLE);
                        mLoadingText.setVisibility(View.VISIBLE);
                        mLoadingText.setText("加载错误...");
                        mReloadBtn.setVisibility(View.VISIBLE);
                        mPullToRefreshListView.setVisibility(View.GONE);
                    }
                }, starttime + MIN_LOAD_TIME - now);
            }
        } else {
            if((now - starttime) > MIN_LOAD_TIME) {
                mPullToRefreshListView.onRefreshComplete();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }, starttime + MIN_LOAD_TIME - now);
            }
        }
    }

    /**
     * Row view references are cached in the recycled view's tag, so findViewById runs only when a
     * row is first inflated.
     */
    static class ViewHolder {
        CircleImageView avatar;
        TextView nick;
        TextView type;
        TextView create;
        TextView distance;
        TextView address;
    }

    /**适配器*/
    public class MyOrderAdapter extends BaseAdapter {
        /**
         * Row source; getItemId and removeItem both treat indices in this list as row ids.
         */
        private List<PayOrder> mItems;

        public MyOrderAdapter() {
            this.mItems = new ArrayList<>();
        }

        /**
         * A null list is ignored and the current rows are kept; otherwise the given list itself
         * becomes the backing list.
         */
        public void setItems(List<PayOrder> items) {
            if(items != null)
                this.mItems = items;
        }

        public void addItems(List<PayOrder> items) {
            if(items != null)
                this.mItems.addAll(items);
        }

        /**
         * Removing a row shifts every later index down by one, which matches the position-based
         * ids returned by getItemId.
         */
        public void removeItem(int position) {
            mItems.remove(position);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public PayOrder getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id and is read back by jumpActivity through onItemClick.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;

            // A new row is inflated only when there is no recycled view to reuse.
            if(convertView == null) {
                mHolder = new ViewHolder();
                convertView = LayoutInflater.from(MyOrderActivity.this).inflate(R.layout.layout_order_status, null);

                mHolder.avatar = (CircleImageView) convertView.findViewById(R.id.user_avatar);
                mHolder.nick = (TextView) convertView.findViewById(R.id.user_nickname);
                mHolder.type = (TextView) convertView.findViewById(R.id.order_type);
                mHolder.create = (TextView) convertView.findViewById(R.id.order_create);
                mHolder.address = (TextView) convertView.findViewById(R.id.address);
                mHolder.distance = (TextView) convertView.findViewById(R.id.distance);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            PayOrder item = getItem(position);

            mHolder.type.setText(Categorys.getInstance().getProductName(item.getScid()));
            mHolder.nick.setText(item.getNick());
            mHolder.create.setText(item.getCreateText());
            mHolder.distance.setText(item.getDistance());
            mHolder.address.setText(item.getAddress());

            String path = item.getAvatar();
            // Rows with no usable avatar path get the placeholder set explicitly, so a recycled
            // row does not keep the previous order's avatar.
            if(!TextUtils.isEmpty(path) && (path.endsWith(".jpg")||path.endsWith(".jpeg")||path.endsWith("png"))) {
                ImageLoader.getInstance().displayImage(path, mHolder.avatar, mImageOptions);
            } else {
                mHolder.avatar.setImageResource(R.mipmap.enterprise_icon_enter);
            }

            return convertView;
        }
    }
}
