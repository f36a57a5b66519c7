/*
 * Shows a paged list of user complaints from the get_complaints endpoint. Each row has the
 * complaint's text, date and phone, a grid of its attached images, and an appeal button whose
 * label follows the complaint's status. Loading follows a pull-to-refresh pattern: onCreate posts
 * loading(), loadNext(true) fetches page 1 and replaces rows, pull-up calls loadNext(false) to
 * append, and onLoadError keeps the loading text up for at least MIN_LOAD_TIME before showing the
 * reload button. ComplaintAdapter builds one row per ComplaintItem and gives it a SubAdapter that
 * feeds the image grid through ImageLoader; tapping an enabled button opens AppealActivity with
 * the complaint's id.
 */
package com.cp.cls_business.app.record;

import android.content.Context;
import android.content.Intent;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.TitleBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户投诉
 */
public class ComplaintActivity extends BaseActivity {
    private static final String  TAG           = "ComplaintActivity";
    /**
     * Next page of complaints to request, starting at 1. It advances only after a non-empty page
     * and returns to 1 after a failed first-page load.
     */
    private int                  page;
    /**
     * Minimum time in milliseconds the loading state stays up before an error is shown;
     * onLoadError waits until this much time has passed since mLoadLast.
     */
    private static final int     MIN_LOAD_TIME = 1500;
    private Handler              mHandler;
    private Button               mReloadBtn;
    private ListView             mListView;
    private TextView             mLoadingText;
    /**
     * Wall-clock time in milliseconds at which the latest loadNext started, used by onLoadError to
     * compute its delay.
     */
    private long                 mLoadLast;
    private ComplaintAdapter     mAdapter;

    private PullToRefreshListView mPullToRefreshListView;
    private String                mURL;
    /**
     * URL each request goes to, set equal to mURL in onCreate; an empty value makes loadNext
     * report an error without a request.
     */
    private String                mNext;
    /**
     * Image display options built with the empty_photo drawable, created once and passed to every
     * ImageLoader call made by SubAdapter.
     */
    private DisplayImageOptions mOptions = MyApplication.getImageOptions(R.drawable.empty_photo);
    
    /**
     * 初始化动作条
     */
    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setText("用户投诉");

        titleBar.setLeftDrawableRes(R.drawable.back);
        // The listener covers the whole title bar and switches on the clicked view's id; only the
        // left button acts, closing the screen.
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
        mAdapter = new ComplaintAdapter();
        
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_js_list);
        mListView = mPullToRefreshListView.getRefreshableView();
        mPullToRefreshListView.setAdapter(mAdapter);
        // Pull-down goes through the first-load path, which resets page to 1 and replaces rows;
        // pull-up requests the current page and appends.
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

       
        // The reload button is only shown after a failed first load, and it restarts the whole
        // loading sequence.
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

        setContentView(R.layout.activity_complaint);
        initViews();

        mURL = Common.getURL("get_complaints");
        mNext = mURL;

        // The first request is posted so that it runs from the main looper after onCreate returns.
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
        // The list is hidden until a first load succeeds, leaving only the loading text on screen.
        mPullToRefreshListView.setVisibility(View.GONE);
        loadNext(true);
    }

    /**
     * 加载下一页数据
     * 
     * @param first 是否是第一次加载
     */
    public void loadNext(final boolean first) {
        // The start is stamped before the URL check, so even an immediate error respects the
        // minimum display time.
        mLoadLast = System.currentTimeMillis();
        if (TextUtils.isEmpty(mNext)) {
            onLoadError(first);
        } else {
            // A first load always requests page 1, discarding whatever pull-ups had advanced the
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
                            // Here "data" is required: if it is missing, getJSONArray throws and
                            // the catch below handles the reply as a failed load.
                            JSONArray data = response.getJSONArray("data");
                            onLoadSuccess(data, first);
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
     * 加载成功
     */
    public void onLoadSuccess(JSONArray json, boolean first) {
        List<ComplaintItem> list = getItems(json);
        // A first load replaces all rows and swaps the loading text for the list; a pull-up
        // appends to the existing rows.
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
        // The pull indicator is ended on success in both cases, so another pull can start.
        mPullToRefreshListView.onRefreshComplete();
		// The counter moves only past a non-empty page. For example, page 1 returning 8 complaints
		// leaves page at 2, while an empty pull-up keeps it at 2 for the next try.
		if (list.size() > 0) {
			page++;
		}

    }

    /**
     * Complaints are built in array order. An element that fails to parse, such as one missing
     * content, cdate, fileUrl or status, is logged and skipped; a null array yields an empty list.
     */
    public List<ComplaintItem> getItems(JSONArray json) {
        List<ComplaintItem> items = new ArrayList<ComplaintItem>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject jsonObject = json.getJSONObject(i);
                    ComplaintItem item = new ComplaintItem(jsonObject);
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
            // Example: a request started at t that fails at t+300 posts the error display 1200 ms
            // later; a failure after t+1500 shows it immediately.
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
            // A failed pull-up only ends the refresh indicator, after the same minimum delay,
            // keeping the loaded rows.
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
        // A failed first-page load restarts paging at 1; a failed pull-up keeps the counter.
        if (first) {
            page = 1;
        }
    }

    public class ComplaintItem {

        public String mobile;
        public String content;
        public String createtime;// 日期
        public List<String> images;
        public int      status;
        public int 		id;

        /**
         * content, cdate, fileUrl and status are required and throw JSONException when absent;
         * mobile defaults to "" and id to 0 when missing.
         */
        public ComplaintItem(JSONObject jsonObject) throws JSONException {
        	
            this.mobile = jsonObject.has("mobile") ? jsonObject.getString("mobile") : "";
        	this.content = jsonObject.getString("content");
        	this.createtime = jsonObject.getString("cdate");
        	this.images = new ArrayList<String>();
        	
        	// fileUrl holds comma-separated image entries, split in order; for example,
        	// "a.jpg,b.jpg" gives two entries.
        	for (String image : jsonObject.getString("fileUrl").split(",")) {
        		images.add(image);
        		Log.e(TAG, "image: " + image);
        	}
        	this.status = jsonObject.getInt("status");
        	this.id = jsonObject.has("id") ? jsonObject.getInt("id") : 0;
        }
        
        /**
         * Returns a fresh list on each call, so changes a caller makes to it do not reach this
         * item's images.
         */
        public List<String> getImages() {
        	List<String> list = new ArrayList<String>();
        	for (String image : images) {
        		list.add(image);
        	}
        	return list;
        }

   
    }

    /**
     * 适配器 列表功能
     */
    public class ComplaintAdapter extends BaseAdapter {

        private List<ComplaintItem> mItems;

        public ComplaintAdapter() {
            mItems = new ArrayList<ComplaintItem>();
        }

        /**
         * Clears and refills through addItems, so replacement triggers a single
         * notifyDataSetChanged.
         */
        public void setItems(List<ComplaintItem> items) {
            mItems.clear();
            addItems(items);
        }

        /**
         * A null list leaves the rows unchanged but still notifies the list view.
         */
        public void addItems(List<ComplaintItem> items) {
            if (items != null) {
                for (ComplaintItem item : items) {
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
        public Object getItem(int position) {

            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The item is read before inflating because a new row's SubAdapter is created from
            // this item's images.
            final ComplaintItem it = (ComplaintItem) getItem(position);
        	ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // A new row inflates its layout and caches its views, plus a SubAdapter, in a
                // ViewHolder stored as the tag.
                convertView = LayoutInflater.from(ComplaintActivity.this).inflate(R.layout.list_complaint_item, null);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.created = (TextView) convertView.findViewById(R.id.created);
                holder.mobile = (TextView) convertView.findViewById(R.id.phone);
                holder.gridview = (GridView) convertView.findViewById(R.id.gridview);
                holder.btn = (Button) convertView.findViewById(R.id.btn);
                holder.adapter = new SubAdapter(ComplaintActivity.this, it.getImages());				
                convertView.setTag(holder);

            } else {
                // A recycled row that is still attached to a parent is detached from it before
                // being rebound.
                ViewParent vp = convertView.getParent();
                if (vp != null) {
                    ((ViewGroup) vp).removeView(convertView);
                }
            }
            holder = (ViewHolder) convertView.getTag();
            holder.content.setText(it.content);
            holder.created.setText(it.createtime);
            holder.mobile.setText(it.mobile);
            
            // On a recycled row, setItems swaps in this item's images in place of the previous
            // row's. The setAdapter call below then rebinds the grid, so it redraws from the
            // current list.
            if (holder.adapter == null) {
                holder.adapter = new SubAdapter(ComplaintActivity.this, it.getImages());
            } else {
                holder.adapter.setItems(it.getImages());
            }
            holder.gridview.setAdapter(holder.adapter);  
            // Status 1 enables the appeal button. Statuses 2, 3 and 4 disable it and label it as
            // appeal in progress, succeeded and failed.
            if (it.status == 1) {
            	holder.btn.setEnabled(true);
            	holder.btn.setText("申诉");
            } else if(it.status == 2) {
            	holder.btn.setEnabled(false);
            	holder.btn.setText("申诉中");
            } else if (it.status == 3) {
            	holder.btn.setEnabled(false);
            	holder.btn.setText("申诉成功");
            } else if (it.status == 4) {
            	holder.btn.setEnabled(false);
            	holder.btn.setText("申诉失败");
            }
            // The listener is set again on each bind so that a click uses this row's item; the
            // complaint's id (0 if absent) is sent as the "id" extra.
            holder.btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ComplaintActivity.this, AppealActivity.class);
					intent.putExtra("id", it.id);
					startActivity(intent);
				}
			});
            return convertView;

        }

    }
    
    /**
     * Adapter for one row's image grid, keeping its own copy of that row's image entries.
     */
    public class SubAdapter extends BaseAdapter{
     	private List<String> images;
     	private Context context;
     	

     	public SubAdapter(Context context, List<String> list) {
 			super();
 			this.context = context;
 			images = new ArrayList<String>();
 			setItems(list);
 		}
         /**
          * Replaces the image list without notifying; ComplaintAdapter.getView rebinds the grid
          * with setAdapter after calling it.
          */
         public void setItems(List<String> list) {
         	images.clear();
         	addItems(list);
         }
         
         /**
          * Copies the entries one by one into this adapter's own list; a null list adds nothing.
          */
         public void addItems(List<String> list) {
             if (list != null) {
                 for (String item : list) {
                     images.add(item);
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
			// Each stored entry is resolved through Common.getCommonURL before being handed to the
			// image loader.
			String icon = Common.getCommonURL(getItem(position)); 
			SubViewHolder holder = null;
			// A cell's layout and ImageView are created on first use and cached in a SubViewHolder
			// tag; recycled cells reuse it.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.main_gridview_item, null);
				holder = new SubViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.main_gridView_item_photo);
				convertView.setTag(holder);
			} else {
				holder = (SubViewHolder) convertView.getTag();
			}
			Log.e(TAG, "icon: " + icon);
			// ImageLoader loads the image into the cell using the shared mOptions.
			ImageLoader.getInstance().displayImage(icon, holder.imageView, mOptions);

			
			return convertView;
		}
     }
     
    private class SubViewHolder {
    	ImageView imageView;
    }
   
    /**
     * Cached views of one complaint row, together with the SubAdapter that is reused across binds
     * of that row.
     */
    public class ViewHolder {
    	public GridView gridview;
    	public ListView listview;
    	public SubAdapter adapter;
        public TextView content;
        public TextView created;
        public TextView mobile;
        public Button btn;
    }
}
