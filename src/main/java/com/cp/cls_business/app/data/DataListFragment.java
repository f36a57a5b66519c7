/*
 * Shows the statistics for one period. onCreateView reads the period type and the self/slrid
 * arguments, and setLineCharts turns the type into a start time, an end time and a section count.
 * load or refresh then sends up to three POST requests that share those fields: the order trend
 * for the line chart, the best-seller ranking for the list (only when self is false) and the
 * per-type breakdown for the pie chart. Each response handler fills its own views, and only the
 * trend request closes the pull-to-refresh spinner.
 */
package com.cp.cls_business.app.data;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.utils.DateUtils;
import com.cp.base.widget.LineCharts;
import com.cp.base.widget.NoScrollListView;
import com.cp.base.widget.PieChart02View;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.SingleFragment;
import com.cp.cls_business.app.home.Tabs;
import com.cp.cls_business.app.user.UserCenter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xclcharts.chart.PieData;

public class DataListFragment extends SingleFragment {
	private static final String TAG = "DataListFragment";

	/**
	 * Progress-bar scale used when the top seller's count is under 100.
	 */
	private static final int DEFAULT_MAX = 100;

	private View mView;
	private PullToRefreshScrollView mRefreshView;

	private TextView mEmptyCakeView;
	private TextView mTotal;
	private TextView mTime;
	private TextView mLineView;
	private NoScrollListView mListView;
	private LineCharts lineCharts;
	private PieChart02View cakeCharts;

	private SellerAdapter mAdapter;
	/** fragment 参数 */
	private Bundle mArgs;

	/**
	 * Fragment 类型：0-近1天、1-近7天、2-近1个月、3-近1年
	 */
	private int type;
	/**
	 * Number of points the trend request asks the server to split the period into; set in
	 * setLineCharts.
	 */
	private int section;

	/**
	 * 是否查询某个同事的成交率
	 */
	private boolean self;
	/**
	 * Colleague id sent to the trend and pie requests when self is true; otherwise those requests
	 * use the logged-in user's id.
	 */
	private int slrid;

	/** 网络请求 */
	private String bestURL;
	private String totalURL;
	private String cakeURL;

	/** 开始统计时间 */
	private long starttime;
	/** 截止统计时间 */
	private long lasttime;

	private View mSellerLayout;

	private Handler mHandler;

	/**
	 * isPrepared turns true once the views exist; mHasLoadedOnce stops load from fetching twice,
	 * while refresh ignores it.
	 */
	private boolean isPrepared;
	private boolean mHasLoadedOnce;

	/**
	 * Returns a new instance of this fragment for the given type.
	 */
	public static DataListFragment newInstance(int type, boolean self, int slrid) {
		DataListFragment fragment = new DataListFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putBoolean("self", self);
		args.putInt("slrid", slrid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls, so the views, the adapter and the
		// chart bindings are created once per instance.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_list_data, null);
			mListView = (NoScrollListView) mView.findViewById(R.id.seller_list);
			lineCharts = (LineCharts) mView.findViewById(R.id.linecharts);
			cakeCharts = (PieChart02View) mView.findViewById(R.id.cake_charts);
			mEmptyCakeView = (TextView) mView.findViewById(R.id.empty_cake_data);
			mLineView = (TextView) mView.findViewById(R.id.empty_line_data);
			mTotal = (TextView) mView.findViewById(R.id.total);
			mTime = (TextView) mView.findViewById(R.id.time);
			mSellerLayout = mView.findViewById(R.id.sellers_layout);
			mRefreshView = (PullToRefreshScrollView) mView.findViewById(R.id.refresh_scrollview);

			mAdapter = new SellerAdapter();
			mListView.setAdapter(mAdapter);
			isPrepared = true;
		}
		// Arguments are read only on the first call; later calls keep the cached type, self and
		// slrid.
		if (mArgs == null) {
			mArgs = getArguments();
			type = mArgs.getInt("type");
			self = mArgs.getBoolean("self");
			slrid = mArgs.getInt("slrid");
		}

		if (mHandler == null) {
			mHandler = new Handler();
		}
		// Recomputes the time range from DateUtils each time the view is created.
		setLineCharts();

		// A cached view may still be attached to an earlier container; detaching it lets the
		// caller attach it again, since Android rejects a child that already has a parent.
		ViewGroup parent = (ViewGroup) mView.getParent();
		if (parent != null) {
			parent.removeView(mView);
		}
		// 没有加载过预加载
		load();
		// Pull-to-refresh reloads regardless of mHasLoadedOnce.
		mRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refresh();
			}
		});
		return mView;
	}

	/**
	 * 获取线性图的起止时间.
	 * <p>
	 * 0-近1天、1-近7天、2-近1个月、3-近1年
	 */
	public void setLineCharts() {
		// Types 0 to 3 select chart modes 1 to 4 and the matching DateUtils index, with 12, 7, 10
		// and 12 sections; any other type leaves starttime, lasttime and section at their previous
		// or zero values.
		switch (type) {
			case 0:
				lineCharts.setMode(1);
				// 起始时间
				starttime = DateUtils.getBeginTime(1);
				lasttime = DateUtils.getEndTime(1);
				section = 12;
				mTime.setText("时间：" + DateUtils.getTimeStr(1, DateUtils.getBeginTime(1))
						+ " - " + DateUtils.getTimeStr(1, DateUtils.getEndTime(1)));
				break;
			case 1:
				lineCharts.setMode(2);
				starttime = DateUtils.getBeginTime(2);
				lasttime = DateUtils.getEndTime(2);
				section = 7;
				mTime.setText("时间：" + DateUtils.getTimeStr(2, DateUtils.getBeginTime(2)) + " - "
						+ DateUtils.getTimeStr(2, DateUtils.getEndTime(2)));
				break;
			case 2:
				lineCharts.setMode(3);
				starttime = DateUtils.getBeginTime(3);
				lasttime = DateUtils.getEndTime(3);
				section = 10;
				mTime.setText("时间：" + DateUtils.getTimeStr(3, DateUtils.getBeginTime(3))
						+ " - " + DateUtils.getTimeStr(3, DateUtils.getEndTime(3)));
				break;
			case 3:
				lineCharts.setMode(4);
				starttime = DateUtils.getBeginTime(4);
				lasttime = DateUtils.getEndTime(4);
				section = 12;
				mTime.setText("时间：" + DateUtils.getTimeStr(4, DateUtils.getBeginTime(4))
						+ " - " + DateUtils.getTimeStr(4, DateUtils.getEndTime(4)));
				break;
		}

	}

	@Override
	public void refresh() {
		// In colleague mode the ranking list is hidden and never requested.
		if (!self) {
			loadData();
		} else {
			mSellerLayout.setVisibility(View.GONE);
		}
		loadTrendData();
		loadCakeData();
	}

	@Override
	public void load() {
		// Fetches only when the inherited isVisible flag is set, the views exist and nothing has
		// been fetched yet.
		if (isVisible && isPrepared && !mHasLoadedOnce) {
			if (!self) {
				loadData();
			} else {
				mSellerLayout.setVisibility(View.GONE);
			}
			loadTrendData();
			loadCakeData();
			mHasLoadedOnce = true;
		}
	}

	// ================================= 上面是公共统计 ======================

	private void loadTrendData() {
		totalURL = Common.getURL("get_order_trend");
		RequestParams params = new RequestParams();
		params.put("startTime", starttime);
		params.put("endTime", lasttime);
		params.put("section", section);
		// slrid defaults to the current user; in colleague mode it is overwritten with the
		// colleague id and dept becomes 1.
		params.put("slrid", UserCenter.getInstance().getUserInfo().getId());
		if (self) {
			// 查询同事图表
			params.put("dept", 1);
			params.put("slrid", slrid);
		} else {
			// 查询部门 图表
			params.put("dept", 0);
		}

		HttpUtils.post(totalURL, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (response.getInt("code") == 200) {
						JSONObject data = response.getJSONObject("data");
						// data maps section keys to counts; JSON key order is not guaranteed, so
						// the keys are collected and reordered by sort before plotting.
						Iterator<String> keys = data.keys();
						List<String> list = new ArrayList<String>();
						while (keys.hasNext()) {
							list.add(keys.next());
						}
						list = sort(list);
						List<Integer> counts = new ArrayList<Integer>();
						int sum = 0;
						double max = 0;
						// One pass finds the peak, used as the chart's top, and the total; e.g.
						// counts 3, 0, 5 give max 5 and sum 8.
						for (String str : list) {
							max = max > data.getInt(str) ? max : data.getInt(str);
							sum += data.getInt(str);
							counts.add(data.getInt(str));
						}
						if (sum > 0) {
							lineCharts.setMax(max);
							lineCharts.setCounts(counts);
							mLineView.setVisibility(View.GONE);
							lineCharts.setVisibility(View.VISIBLE);
						} else {
							// With no orders the chart views are left as they are and only the
							// message text is set.
							mLineView.setText("该时间段下并没有抢单记录...");
						}
						// Total and time are shown in both cases, so an empty period displays a
						// zero total.
						mTotal.setVisibility(View.VISIBLE);
						mTime.setVisibility(View.VISIBLE);
						mTotal.setText("总数：" + sum);

						onLoadTrendSuccess();
					} else {
						onLoadTrendFailure();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onLoadTrendFailure();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onLoadTrendFailure();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				onLoadTrendFailure();
			}
		});
	}

	/**
	 * The two trend callbacks are the only callers of onRefreshComplete in this class, so the
	 * spinner ends once the trend request finishes.
	 */
	private void onLoadTrendSuccess() {
		mRefreshView.onRefreshComplete();

	}

	private void onLoadTrendFailure() {
		mRefreshView.onRefreshComplete();
	}

	// =============================== 下面是抢单排名 =========================

	/**
	 * 抢单排名
	 */
	private void loadData() {
		// The ranking request sends only the time range and has no failure handling, so on error
		// the list keeps its previous rows.
		bestURL = Common.getURL("get_best_seller");
		RequestParams params = new RequestParams();
		params.put("startTime", starttime);
		params.put("endTime", lasttime);
		HttpUtils.post(bestURL, params, new BaseJSONHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if (response.getInt("code") == 200) {
						// getItems returns null on bad data or an empty ranking, and setItem
						// ignores null.
						mAdapter.setItem(getItems(response.getJSONObject("data")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Caches row views in the convertView tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView nick;
		TextView count;
		ProgressBar progress;
	}

	public class SellerAdapter extends BaseAdapter {
		List<BestItem> mItems = new ArrayList<BestItem>();
		private int maxProgress;

		/**
		 * Items arrive sorted by descending count, so element 0 holds the largest count and fixes
		 * the shared bar scale.
		 */
		public void setItem(List<BestItem> items) {
			if (items != null) {
				this.mItems = items;
				maxProgress = getMaxCount(items.get(0).count);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.data_best_item, null);
				holder.nick = (TextView) convertView.findViewById(R.id.nick);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every row uses the same max, so the bars are proportional to one scale derived from
			// the top seller.
			holder.progress.setMax(maxProgress);
			holder.progress.setProgress(mItems.get(position).count);
			holder.nick.setText(mItems.get(position).nick);
			// Uses the String getter, so large counts appear abbreviated.
			holder.count.setText(mItems.get(position).getCount());
			return convertView;

		}

	}

	/**
	 * data holds pairs seller0/count0, seller1/count1 and so on, so half its key count is the
	 * number of sellers; e.g. 6 keys read indices 0 to 2. The TreeSet orders entries via compareTo
	 * and drops any equal in both count and nick. One missing key aborts the whole parse and
	 * yields null.
	 */
	public List<BestItem> getItems(JSONObject data) {
		Set<BestItem> items = new TreeSet<BestItem>();
		int len = data.length();
		try {
			for (int i = 0; i < len / 2; i++) {
				BestItem item = new BestItem();
				item.nick = data.getString("seller" + i);
				item.count = data.getInt("count" + i);
				items.add(item);
			}
			return sortItems(items);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the set in its iteration order; returns null rather than an empty list when there is
	 * nothing, which setItem then skips.
	 */
	public List<BestItem> sortItems(Set<BestItem> items) {
		List<BestItem> mItems = null;
		if (items != null && items.size() != 0) {
			mItems = new ArrayList<BestItem>();
			for (BestItem item : items) {
				mItems.add(item);
			}
		}
		return mItems;
	}

	class BestItem implements Comparable<BestItem> {
		String nick;
		int count;

		public void setCount(int count) {
			this.count = count;
		}

		/**
		 * count / 1000 is integer division before widening, so 2500 shows as "2.0k"; exactly 1000
		 * is not abbreviated.
		 */
		public String getCount() {
			if (count > 1000) {
				double nums = count / 1000;
				return nums + "k";
			} else {
				return count + "";
			}
		}

		@Override
		public String toString() {
			return "BestItem [nick=" + nick + ", count=" + count + "]";
		}

		@Override
		public int compareTo(BestItem another) {
			// Higher counts sort first; equal counts fall back to nick in ascending string order.
			int compare = 0;
			if (count < another.count) {
				compare = 1;
			} else if (count == another.count) {
				compare = 0;
			} else {
				compare = -1;
			}
			return compare == 0 ? nick.compareTo(another.nick) : compare;
		}
	}

	/**
	 * get max which bigger than count.
	 */
	public int getMaxCount(int count) {
		// Otherwise the loop cuts count down to its leading digits, stopping once the value is 10
		// or less, then scales: 345 becomes 3, and since 3 is at most 5 the result is (345 / 3) *
		// 5 = 575; 780 becomes 7, giving (780 / 7) * 10 = 1110.
		if (count < 100) {
			return DEFAULT_MAX;
		}
		int i = count;
		while (i > 10) {
			i = i / 10;
		}
		if (i > 5) {
			return (count / i) * 10;
		}
		return (count / i) * 5;
	}

	// ==================== 扇形图 ==================================

	/**
	 * 加载各维修分类占比
	 */
	private void loadCakeData() {
		cakeURL = Common.getURL("get_slr_cake");
		RequestParams params = new RequestParams();
		params.put("startTime", starttime);
		// Request values are logged only in debug builds.
		if (MyApplication.isDeBug) {
			Log.e(TAG, "starttime:" + starttime);
			Log.e(TAG, "endtime:" + lasttime);
		}
		params.put("endTime", lasttime);

		// dept 1 with the colleague id queries one colleague; dept 0 with the current user's id
		// queries the department.
		if (self) {
			// 查询同事蛋糕图
			params.put("dept", 1);
			params.put("slrid", slrid);
			if (MyApplication.isDeBug)
				Log.e(TAG, "slrid:" + slrid);
		} else {
			// 查询部门 蛋糕图
			params.put("dept", 0);
			params.put("slrid", UserCenter.getInstance().getUserInfo().getId());
		}

		HttpUtils.post(cakeURL, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (MyApplication.isDeBug)
					Log.e(TAG, "response:" + response.toString());
				try {
					if (response.getInt("code") == 200) {
						JSONObject data = response.getJSONObject("data");
						int total = data.getInt("total");
						JSONArray cake = data.getJSONArray("cake");
						// When total is 0 only the empty message is set, so setCakeData never
						// divides by a zero total.
						if (total == 0) {
							mEmptyCakeView.setText("暂时没有数据统计");
						} else {
							mEmptyCakeView.setVisibility(View.GONE);
							cakeCharts.setVisibility(View.VISIBLE);
							setCakeData(total, cake);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Failures leave the pie area as it was and do not touch the refresh spinner.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}
		});
	}

	/**
	 * 设置成交率各分类占比
	 */
	public void setCakeData(int total, JSONArray cake) throws JSONException {
		// Each slice's share is rounded half up to a whole percent. All but the last are
		// subtracted from 100 and the last slice takes the remainder, so slice values sum to 100
		// even when rounding does not; e.g. three equal shares of a total of 3 give 33, 33 and 34,
		// while the last label still shows its own rounded 33.0.
		int len = cake.length();
		ArrayList<PieData> datas = new ArrayList<PieData>();
		double percents = 100;
		for (int i = 0; i < len; i++) {
			JSONObject obj = cake.getJSONObject(i);
			// type arrives as a string; the parsed value picks both the label from Tabs and the
			// color from CakeColor.
			int type = Integer.parseInt(obj.getString("type"));
			int slrTotal = obj.getInt("slrTotal");
			double percent = slrTotal * 1.0 / total * 100;
			BigDecimal b = new BigDecimal(percent);
			percent = b.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
			String typeName = Tabs.getInstance().getTypeName(type);
			PieData data = null;
			if (i == len - 1) {
				data = new PieData(typeName + percent, percents, CakeColor.getCakeColor(type));
			} else {
				percents -= percent;
				data = new PieData(typeName + percent, percent, CakeColor.getCakeColor(type));
			}
			datas.add(data);
		}
		cakeCharts.chartDataAdd(datas);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Asks HttpUtils to cancel requests tied to the host activity.
		HttpUtils.cancel(getActivity());
	}

	/**
	 * 线性图横轴排序
	 */
	public List<String> sort(List<String> list) {
		// Keys are ordered by the integer after their first four characters and rebuilt as "data"
		// plus that number, so data10, data2, data1 become data1, data2, data10 instead of string
		// order. Keys must be "data" followed by a plain integer, or the later getInt throws and
		// the trend load counts as failed.
		List<String> sortsList = new ArrayList<String>();
		TreeSet<Integer> ts = new TreeSet<Integer>();
		for (String str : list) {
			ts.add(Integer.parseInt(str.substring(4)));
		}
		for (Integer i : ts) {
			sortsList.add("data" + i);
		}
		return sortsList;
	}
}
