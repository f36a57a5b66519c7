/*
 * Shows a paged list of user comments fetched from the "get_comments" endpoint for the seller id
 * that the host ChildAccountActivity supplies; each row has an avatar, a name, a rating, text, a
 * time and a grid of photo thumbnails. onCreateView builds the view once and posts load(), which
 * calls loading() only when the view is prepared, the fragment is visible and nothing has loaded
 * yet. loadData sends slrid and page, and its JSON handler passes the `first` flag to
 * onLoadSuccess or onLoadError. The first result is held back until at least MIN_LOAD_TIME ms
 * after the request began; later pages are appended when the list is scrolled to the bottom and
 * comes to rest. Tapping a thumbnail opens ImagePagerActivity with that comment's image list.
 */
package com.cp.cls_business.app.manager;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.CircleImageView;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.SingleFragment;
import com.cp.cls_business.app.chat.ImagePagerActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentFragment extends SingleFragment {
	private final static String TAG = "CommentFragment";
	/**
	 * Set once the widgets and adapter exist; load() checks it so no request touches views that
	 * are not built yet.
	 */
	private boolean isPrepared; 
	/**
	 * Set after the first code-200 response; after that load() does nothing, though the reload
	 * button still calls loading() directly.
	 */
	private boolean mHasLoadedOnce;
	/**
	 * Minimum time in ms the loading text stays up before the first result or error is shown, e.g.
	 * a response after 400 ms is applied 1100 ms later.
	 */
	private final static int MIN_LOAD_TIME = 1500;
	/**
	 * Start time of the latest request, set in loadData and used to compute the remaining delay.
	 */
	private long mLoadLast;

	private int slrid;
	private View mView;
	private ListView mListView;
	private TextView mLoadingText;
	private Button mReloadBtn;
	private CommentAdapter mAdapter;
	private Handler mHandler;
	private String mURL;
	private String mNext;
	
	private boolean isBottom;	
	private DisplayImageOptions mOptions = MyApplication
			.getImageOptions(R.drawable.empty_photo);
	/**
	 * Next page to request; it grows only after a non-empty page and drops back to 1 on a
	 * first-load error.
	 */
	private int page = 1;
	/**
	 * True until the first code-200 response; it decides whether a result replaces the list or is
	 * appended to it.
	 */
	private boolean first = true;
	private boolean hasData = true; // 是否还有更多数据可加载
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The view is cached, so widgets, adapter and loaded rows survive repeated onCreateView
		// calls.
		if(mView == null) {
			mView = inflater.inflate(R.layout.fragment_comment, null);
			mListView = (ListView) mView.findViewById(R.id.child_complain_list);
			mLoadingText = (TextView) mView.findViewById(R.id.loading_text);
			mReloadBtn = (Button) mView.findViewById(R.id.reload_btn);
			mReloadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loading();
				}
			});
			mAdapter = new CommentAdapter();
			mListView.setAdapter(mAdapter);			// 给ListView设置数据
			isPrepared = true;
		}
		// A cached view may still be attached to its old container, and a View with a parent
		// cannot be added to another one.
		ViewGroup p = (ViewGroup) mView.getParent();
		if (p != null) {
			p.removeView(mView);
		}
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// While hasData is false, every scroll state change shows this toast instead of
				// loading.
				if(!hasData) {
					Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_LONG).show();
				} else {
					// Only the next page is requested here, and only when scrolling stops with the
					// last row in view.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& isBottom) {
						loadData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// With no visible items, e.g. before layout, isBottom keeps its old value; with
				// first 10, visible 5 and total 15 it becomes true.
				if (visibleItemCount > 0) {
					isBottom = (visibleItemCount + firstVisibleItem == totalItemCount);
				}
			}
		});
		
		if(mHandler == null) {
			mHandler = new Handler();
		}
		
		// The host activity must be a ChildAccountActivity, or this cast throws.
		slrid = ((ChildAccountActivity)getActivity()).getSlrid();
		mURL = Common.getURL("get_comments");
		mNext = mURL;
		// Posting defers the first load until after onCreateView has returned the view.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				load();
			}
		});
		return mView;
	}
	
	/**
	 * Hides the list and the reload button behind the loading text, then requests; used both for
	 * the first load and for retry.
	 */
	private void loading() {
		mLoadingText.setVisibility(View.VISIBLE);
		mLoadingText.setText("加载中...");
		mReloadBtn.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		loadData();
	}

	@Override
	public void load() {
		if(isPrepared && isVisible) {
			if(!mHasLoadedOnce) {
				loading();
			}
		}
	}
	
	private void loadData() {
		// Timestamp for the minimum-delay logic in onLoadSuccess and onLoadError.
		mLoadLast = System.currentTimeMillis();
		RequestParams params = new RequestParams();
		// A non-positive slrid reports a first-load error (error text, reload button, page reset
		// to 1); execution then continues to the request below.
		if(slrid <= 0) {
			onLoadError(true);
		}
		params.put("slrid", slrid);
		params.put("page", page);
		HttpUtils.get(mNext, params, new BaseJSONHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(MyApplication.isDeBug) {
					Log.e(TAG, response.toString());
				}
				try {
					int code = response.getInt("code");
					// Only code 200 counts as success; a missing "data" key gives null, which
					// getItems turns into an empty list.
					if(code == 200) {
						JSONArray array = response.has("data") ? 
								response.getJSONArray("data") : null;
						CommentFragment.this.onLoadSuccess(array, first);
						// These flags change only on success, so after an error the next response
						// is still handled as the first page.
						first = false;
						mHasLoadedOnce = true;
					} else {
						CommentFragment.this.onLoadError(first);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					CommentFragment.this.onLoadError(first);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				CommentFragment.this.onLoadError(first);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String response, Throwable throwable) {
				CommentFragment.this.onLoadError(first);
			}
		});
	}
	
	/**
	 * Example: a request started at t and answered at t+600 ms posts the update to run 900 ms
	 * later; an answer at t+2000 ms is applied at once.
	 */
	public void onLoadSuccess(JSONArray json, boolean first) {
		long endtime = System.currentTimeMillis();
		final List<CommentItem> items = getItems(json);
		if(first) {
			// At exactly 1500 ms the delayed branch runs with a delay of 0.
			if(endtime - mLoadLast > MIN_LOAD_TIME) {
				if(items.size() > 0) {
					mAdapter.setItems(items);
					mLoadingText.setVisibility(View.GONE);
					mReloadBtn.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				} else {
					mLoadingText.setText("暂时没有用户评价");
					mReloadBtn.setVisibility(View.GONE);
				}
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(items.size() > 0) {
							mAdapter.setItems(items);
							mLoadingText.setVisibility(View.GONE);
							mReloadBtn.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
						} else {
							mLoadingText.setText("暂时没有用户评价");
							mReloadBtn.setVisibility(View.GONE);
						}
					}
				}, mLoadLast + MIN_LOAD_TIME - endtime);
			}
		} else {
			// An empty later page appends nothing and leaves page unchanged, so the next bottom
			// scroll asks for the same page again.
			mAdapter.addItems(items);
		}
		if(items.size() > 0) {
			page++;
		}
	}
	
	/**
	 * Null gives an empty list; an entry that is not an object or fails to parse is logged and
	 * skipped, and the rest are kept.
	 */
	public List<CommentItem> getItems(JSONArray json) {
		List<CommentItem> items = new ArrayList<CommentItem>();
		if(json == null) return items;
		for(int i = 0; i < json.length(); i++) {
			try {
				JSONObject obj = json.getJSONObject(i);
				CommentItem item = new CommentItem(obj);
				items.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return items;
	}
	
	/**
	 * Uses the same timing rule as onLoadSuccess so the error text does not replace the loading
	 * text within MIN_LOAD_TIME.
	 */
	public void onLoadError(boolean first) {
		final long now = System.currentTimeMillis();
		if(first) {
			if(now - mLoadLast > MIN_LOAD_TIME) {
				mLoadingText.setText("加载错误...");
				mReloadBtn.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLoadingText.setText("加载错误...");
						mReloadBtn.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
					}
				}, mLoadLast + MIN_LOAD_TIME - now);
			}
		}
		// Only a first-load error resets paging to page 1. A later-page error keeps the page and
		// changes no view.
		if(first) {
			page = 1;
		}
	}	
	
	/**
	 * position is the comment row and id the tapped image index; the cast holds for items from the
	 * JSON constructor, which builds an ArrayList.
	 */
	private void prepareImage(int position, int id) {
		CommentItem item =  (CommentItem) mAdapter.getItem(position);
		final ArrayList<String> images = (ArrayList<String>) item.images;
		final Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
		intent.putStringArrayListExtra("images", images);
		intent.putExtra("position", id);
		startActivity(intent);
	}
	
	class SubViewHolder {
		ImageView subImageView;
	}
	
	/**
	 * Grid adapter for one comment's image paths; it copies the paths into its own list.
	 */
	public class SubAdapter extends BaseAdapter {
		private Context context;
		private List<String> images;
		public SubAdapter(Context context, List<String> list) {
			this.context = context;
			images = new ArrayList<String>();
			setItems(list);
		}
		public void setItems(List<String> list) {
			images.clear();
			addItems(list);
		}
		public void addItems(List<String> list) {
			if (list != null) {
				for (String item : list) {
					images.add(item);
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
			// Each stored path goes through Common.getCommonURL, and the resulting URL decides
			// whether an image is shown.
			String url = Common.getCommonURL(getItem(position));
			SubViewHolder holder;
			if(convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.gridview_item_photo, null);
				holder = new SubViewHolder();
				holder.subImageView = (ImageView) convertView.findViewById(R.id.main_gridView_item_photo);
				convertView.setTag(holder);
			} else {
				holder = (SubViewHolder) convertView.getTag();
			}
			// The suffix check is case-sensitive, so a path ending in ".JPG" leaves its cell
			// hidden.
			if (url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(".jpeg")) {
				holder.subImageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(url, holder.subImageView, mOptions);
			} else {
				holder.subImageView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	
	public class ViewHolder {
		public CircleImageView avatar;
		public TextView mobile;
		public RatingBar ratingBar;
		public TextView car;
		public TextView created;
		public TextView content;
		public TextView category;
		public GridView gridview;
		public SubAdapter adapter;
	}	
	
	/**
	 * Holds every comment loaded so far across pages; setItems replaces them and addItems appends.
	 */
	public class CommentAdapter extends BaseAdapter {
		private List<CommentItem> mItems;
		
		public CommentAdapter() {
			mItems = new ArrayList<CommentItem>();
		}

		/**
		 * addItems calls notifyDataSetChanged, so a replacement redraws once.
		 */
		public void setItems(List<CommentItem> items) {
			mItems.clear();
			addItems(items);
		}
		
		public void addItems(List<CommentItem> items) {
			if(items != null) {
				for(CommentItem item : items) {
					mItems.add(item);
				}
			}
			// 通知ListView重绘
			CommentAdapter.this.notifyDataSetChanged();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Views are looked up once per inflated row and kept in the holder for recycled rows.
			if(convertView == null) {
				convertView = LayoutInflater.from(getActivity())
						.inflate(R.layout.comment_item, null);
				viewHolder = new ViewHolder();
				viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
				viewHolder.mobile = (TextView) convertView.findViewById(R.id.username);
				viewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.rank);
				viewHolder.content = (TextView) convertView.findViewById(R.id.content);
				viewHolder.gridview = (GridView) convertView.findViewById(R.id.gridview);
				viewHolder.created = (TextView) convertView.findViewById(R.id.createtime);
				viewHolder.category = (TextView) convertView.findViewById(R.id.category);
				viewHolder.gridview = (GridView) convertView.findViewById(R.id.gridview);
				viewHolder.car = (TextView) convertView.findViewById(R.id.car);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			CommentItem item = (CommentItem) getItem(position);
			// Recycled rows must reset the grid's visibility on every bind; a non-empty list gets
			// a fresh SubAdapter each time.
			if(item.images.size() == 0) {
				viewHolder.gridview.setVisibility(View.GONE);
			} else if(item.images.size() > 0) {
				viewHolder.gridview.setVisibility(View.VISIBLE);
				viewHolder.adapter = new SubAdapter(getActivity(), item.images);
				viewHolder.gridview.setAdapter(viewHolder.adapter);
			}

			// The listener is reset on every bind so it captures this row's position; SubAdapter
			// ids equal positions, so id is the tapped image index.
			viewHolder.gridview.setOnItemClickListener(new GridView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
										final View view, final int pos, final long id) {
					final int index = (int) id;
					prepareImage(position, index);
				}
			});
			viewHolder.content.setText(item.content);
			viewHolder.created.setText(item.createtime);
			viewHolder.ratingBar.setRating(item.rank);
			// The fallback icon also clears any avatar a recycled row still shows.
			if(!TextUtils.isEmpty(item.avatar) && (item.avatar.endsWith(".jpg")
					|| item.avatar.endsWith(".png") || item.avatar.endsWith(".jpeg"))) {
				ImageLoader.getInstance().displayImage(item.avatar, viewHolder.avatar, mOptions);
			} else {
				viewHolder.avatar.setImageResource(R.mipmap.enterprise_icon_enter);
			}

			// The nick is preferred, with the mobile number as fallback; both are "" when absent
			// from the JSON.
			if (TextUtils.isEmpty(item.nick)) {
				viewHolder.mobile.setText(item.mobile);
			} else {
				viewHolder.mobile.setText(item.nick);
			}
			return convertView;			
		}
		
	}
	
	/**
	 * One parsed comment; car and category are never set by either constructor, so they stay null.
	 */
	public class CommentItem {
		public String nick;
		public String avatar;
		public String mobile; 		// 用户电话号码
		public float rank;
		public String content;
		public String createtime;
		public String car;
		public String category;
		public List<String> images;
		
		public CommentItem(String content, String createtime,
							String mobile) {
			this.content = content;
			this.createtime = createtime;
			this.mobile = mobile;
		}

		/**
		 * Missing string keys become "" and a missing "stars" becomes 5.0.
		 */
		public CommentItem(JSONObject json) throws JSONException {
			this.nick = json.has("nick") ? json.getString("nick") : "";
			this.mobile = json.has("mobile") ? json.getString("mobile") : "";
			this.content = json.has("content") ? json.getString("content") : "";
			this.createtime = json.has("createtime") ? json.getString("createtime") : "";
			this.images = new ArrayList<String>();
			if(json.has("fileUrl") && !TextUtils.isEmpty(json.getString("fileUrl"))) {
				// String.split drops trailing empty strings, so "a.jpg,b.png," yields two paths.
				String[] data = json.getString("fileUrl").split(",");
				for(String im : data) {
					this.images.add(im);
				}
			}
			rank = (float) (json.has("stars") ? json.getDouble("stars") : 5.0);
			this.avatar = json.has("portrait") ? json.getString("portrait") : "";
		}

		@Override
		public String toString() {
			return "CommentItem [avatar=" + avatar + ", mobile=" + mobile
					+ ", rank=" + rank + ", content=" + content + ", createtime="
					+ createtime + ", car=" + car + ", category=" + category
					+ ", images=" + images +"]";
		}
	}
}
