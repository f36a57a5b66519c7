/*
 * Shows a paged list of expense records fetched from the server. onCreateView builds the list and
 * schedules the first load. loading switches to the loading screen and calls loadNext, which posts
 * the current page and parses the reply into ExpendRecord objects before handing them to
 * onLoadSuccess or onLoadFailure. Both handlers share page and starttime with loadNext, and they
 * hold each outcome back until MIN_LOAD_TIME has passed since the request began. A first page
 * replaces the adapter's rows, a later page appends to them, and a failed first page shows the
 * reload button.
 */
package com.cp.cls_business.app.pay.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.utils.DateUtils;
import com.cp.base.widget.CircleImageView;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseFragment;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.home.Tabs;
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

public class ExpendFragment extends BaseFragment {
	private static final String TAG = "ExpendFragment";
	private PullToRefreshListView mExpendList;
	private Button mReloadBtn;
	private TextView mLoadingText;
	private View mEmptyView;
	private ExpendAdapter mAdapter;
	private String mURL;
	/**
	 * Next page to request. A first load resets it to 1, and only a successful reply advances it,
	 * so a failed page is requested again on the next pull-up.
	 */
	private int page;
	// shortest time the loading state stays visible, in milliseconds
	private static final int MIN_LOAD_TIME = 1500;
	private Handler mHandler;
	/**
	 * Set when a request is sent and read by both result handlers. A second request sent before
	 * the first one returns overwrites it.
	 */
	private long starttime;
	/**
	 * Built from the same icon resource that rows without a usable avatar path fall back to.
	 */
	private DisplayImageOptions mImageOptions = MyApplication.getImageOptions(R.mipmap.enterprise_icon_enter);
	public ExpendFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_balance_expend, null);
		mReloadBtn = (Button) v.findViewById(R.id.reload_btn);
		mLoadingText = (TextView) v.findViewById(R.id.loading_text);
		mEmptyView = v.findViewById(R.id.empty_textview);
		
		mExpendList = (PullToRefreshListView) v.findViewById(R.id.expend_list);
		mAdapter = new ExpendAdapter();
		mExpendList.setAdapter(mAdapter);
		mExpendList.setEmptyView(mEmptyView);
		// Pulling down restarts from page 1; pulling up asks for the next page.
		mExpendList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
	        @Override
	        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	            loadNext(true);
	        }

	        @Override
	        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	            loadNext(false);
	        }
	    });
		mURL = Common.getURL("rqmslr");
		mHandler = new Handler();
		// The first load is posted 100 ms later rather than run here, so it starts after
		// onCreateView has returned its view.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loading();
			}
		}, 100);
		mReloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loading();
			}
		});
		return v;
	}
	
	/**
	 * Hides the list and the reload button behind the loading text, then fetches page 1. Used for
	 * the first load and by the reload button.
	 */
	public void loading() {
		mLoadingText.setVisibility(View.VISIBLE);
		mLoadingText.setText("加载中...");
		mReloadBtn.setVisibility(View.GONE);
		mExpendList.setVisibility(View.GONE);
		loadNext(true);
	}
	
	/**
	 * first chooses between replacing the rows from page 1 and appending the next page. The same
	 * flag is passed on to whichever result handler runs.
	 */
	public void loadNext(final boolean first) {
		if (first)
			page = 1;
		starttime = System.currentTimeMillis();
		RequestParams params = new RequestParams("page", page);
		HttpUtils.post(mURL, params, new BaseJSONHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (MyApplication.isDeBug)
					Log.e(TAG, "response:" + response.toString());
				try {
					// With any other code the load is handled as a failure.
					if (response.getInt("code") == 200) {
						final List<ExpendRecord> items = new ArrayList<ExpendRecord>();
						// data must be an array of objects. A missing key or an entry that is not
						// an object throws JSONException, and the whole page counts as a failure.
						JSONArray data = response.getJSONArray("data");
						final int len = data.length();
						for (int i = 0; i < len; i ++) {
							items.add(new ExpendRecord(data.getJSONObject(i)));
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

	public void onLoadSuccess(final boolean first, final List<ExpendRecord> items) {
		// Incremented before any delay, so page already points past this reply while its rows may
		// still be waiting to be shown.
		page ++;
		final long endtime = System.currentTimeMillis();
		// The delay is whatever remains of MIN_LOAD_TIME. A request sent at 0 ms that returns at
		// 400 ms is shown at 1500 ms, after a delay of 1100 ms. An elapsed time of exactly 1500 ms
		// takes the delayed path with a delay of 0.
		if (first) {
			if (endtime - starttime > MIN_LOAD_TIME) {
				mAdapter.setItems(items);
				mLoadingText.setVisibility(View.GONE);
				mReloadBtn.setVisibility(View.GONE);
				mExpendList.setVisibility(View.VISIBLE);
				mExpendList.onRefreshComplete();
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mAdapter.setItems(items);
						mLoadingText.setVisibility(View.GONE);
						mReloadBtn.setVisibility(View.GONE);
						mExpendList.setVisibility(View.VISIBLE);
						mExpendList.onRefreshComplete();
					}
				}, starttime + MIN_LOAD_TIME - endtime);
			}
		} else {
			// Later pages only append rows and end the pull-up indicator; the loading and reload
			// views are left as they are.
			if (endtime - starttime > MIN_LOAD_TIME) {
				mAdapter.addItems(items);
				mExpendList.onRefreshComplete();
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mAdapter.addItems(items);
						mExpendList.onRefreshComplete();
					}
				}, starttime + MIN_LOAD_TIME - endtime);
			}
		}
	}

	/**
	 * Uses the same timing as onLoadSuccess but leaves page unchanged.
	 */
	public void onLoadFailure(final boolean first) {
		final long now = System.currentTimeMillis();
		// A failed first load replaces the loading text with an error text and shows the reload
		// button, whose click calls loading() again.
		if (first) {
			if (now - starttime > MIN_LOAD_TIME) {
				mLoadingText.setText("加载错误...");
				mReloadBtn.setVisibility(View.VISIBLE);
				mExpendList.setVisibility(View.GONE);
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLoadingText.setText("加载错误...");
						mReloadBtn.setVisibility(View.VISIBLE);
						mExpendList.setVisibility(View.GONE);
					}
				}, starttime + MIN_LOAD_TIME - now);
			}
		} else {

			// A failed later page only ends the refresh indicator and keeps the rows already
			// shown.
			if (now - starttime > MIN_LOAD_TIME) {
				mExpendList.onRefreshComplete();
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mExpendList.onRefreshComplete();
					}
				}, starttime + MIN_LOAD_TIME - now);
			}
		}
	}

	/**
	 * An inner class, so getView can reach the fragment's getActivity() to inflate rows.
	 */
	public class ExpendAdapter extends BaseAdapter {
		List<ExpendRecord> mItems = new ArrayList<ExpendRecord>();
		/**
		 * Keeps the passed list itself rather than a copy, so later addItems calls append into
		 * that same list. A null list is ignored.
		 */
		public void setItems(List<ExpendRecord> items) {
			if (items != null) {
				mItems = items;
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Expects a non-null list; loadNext always passes one.
		 */
		public void addItems(List<ExpendRecord> items) {
			mItems.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public ExpendRecord getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Inflates and looks up the views only for a new row; a recycled row reuses the holder
			// from its tag.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.expend_item, null);
				mHolder.mCreate = (TextView) convertView.findViewById(R.id.create);
				mHolder.mAvatar = (CircleImageView) convertView.findViewById(R.id.avatar);
				mHolder.mNick = (TextView) convertView.findViewById(R.id.nick);
				mHolder.mType = (TextView) convertView.findViewById(R.id.type);
				mHolder.mCategory = (TextView) convertView.findViewById(R.id.category);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			ExpendRecord item = getItem(position);
			mHolder.mCreate.setText(item.getCreate());
			mHolder.mNick.setText(item.getNick());
			mHolder.mCategory.setText(item.getCategory());
			mHolder.mType.setText(item.getType());
			// The portrait value from the JSON, or an empty string when the key was missing.
			String path = item.getAvatar();
			// Only paths ending in .jpg, .jpeg or .png are loaded. Any other path, including an
			// empty one, shows the default icon.
			if ((path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png"))) {
				ImageLoader.getInstance().displayImage(path, mHolder.mAvatar, mImageOptions);
			} else {
				// Cancelling first stops an image load still running for this recycled view's
				// previous row from replacing the default icon later.
				ImageLoader.getInstance().cancelDisplayTask(mHolder.mAvatar);
				mHolder.mAvatar.setImageResource(R.mipmap.enterprise_icon_enter);
			}
			return convertView;
		}
	}

	/**
	 * Caches the views of one expense row; ExpendAdapter stores it as the row's tag.
	 */
	static class ViewHolder {
		TextView mCreate, mNick, mCategory, mType;
		CircleImageView mAvatar;
	}
	
	/**
	 * One expense entry. Every field falls back to a default when its key is missing.
	 */
	class ExpendRecord {
		private String create, avatar, nick;
		private int scid, type;
		public ExpendRecord(JSONObject obj) throws JSONException {
			create = obj.has("createtime") ? obj.getString("createtime") : "";
			avatar = obj.has("portrait") ? obj.getString("portrait") : "";
			// Uses nick if present, then mobile, then an empty string.
			nick = obj.has("nick") ? obj.getString("nick") : (obj.has("mobile") ? obj.getString("mobile") : "");
			scid = obj.has("scid") ? obj.getInt("scid") : 0;
			type = obj.has("type") ? obj.getInt("type") : 0;
		}

		/**
		 * The numeric type is turned into a display name through Tabs on every call.
		 */
		public String getType() {
			return Tabs.getInstance().getTypeName(type);
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getCreate() {
			return DateUtils.getDateString(create);
		}
		public void setCreate(String create) {
			this.create = create;
		}
		public String getAvatar() {
			return avatar;
		}
		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}
		public String getNick() {
			return nick;
		}
		public void setNick(String nick) {
			this.nick = nick;
		}
		/**
		 * Builds a label from the category tree. An unknown scid gives 未知, and a top-level
		 * category (pid 0) gives an empty string. A category whose parent has a parent of its own
		 * gives the parent name, a space and its own name; any other category gives just its own
		 * name. For example, scid 12 with pid 5, where category 5 has pid 1, gives the name of 5,
		 * a space, then the name of 12.
		 */
		public String getCategory() {
			String s;
			Categorys.Category category = Categorys.getInstance().get(scid);
			if (category != null) {
				if (category.getPid() == 0) {
					s = "";
				} else {
					Categorys.Category parent = Categorys.getInstance().get(category.getPid());
					if (parent != null && parent.getPid() != 0) 
						s = parent.getName() + " " + category.getName();
					else s = category.getName();
				}
			} else s = "未知";
			return s;
		}
		public void setScid(int scid) {
			this.scid = scid;
		}
		

	}
}
