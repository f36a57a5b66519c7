/*
 * Shows a paged, pull-to-refresh list of income payment records fetched from the server. loadNext
 * posts the page request, and its JSON handler routes every outcome to onLoadSuccess or
 * onLoadFailure. Those two methods hold back the UI update until at least MIN_LOAD_TIME has passed
 * since the request started. The fields starttime and page are shared between these calls: a first
 * load resets page to 1, and each successful load advances it. IncomeAdapter holds the rows,
 * replaced on a first load and appended to on a pull-up.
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
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseFragment;
import com.cp.cls_business.app.pay.bean.PayRecord;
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
 * 收入列表
 */
public class IncomeFragment extends BaseFragment {

	private final static String TAG = "ExpendFragment";
	
	/**
	 * Minimum time in milliseconds between starting a request and showing its result; faster
	 * responses are delayed by the remainder.
	 */
	private static final int MIN_LOAD_TIME = 1500; 
	
	private PullToRefreshListView mIncomeList;
	private IncomeAdapter mAdapter;
	private View mEmptyView;
	private Button mReloadBtn;
	private TextView mLoadingText;
	
	private Handler mHandler;
	
	private String mURL;
	
	/**
	 * Start time of the most recent request; a load started before an earlier one answers
	 * overwrites it, so both delays are measured from the later start.
	 */
	private long starttime;
	/**
	 * Next page number to request; only onLoadSuccess increments it, so a failed pull-up asks for
	 * the same page again.
	 */
	private int page;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_balance_income, null);
		mReloadBtn = (Button)v.findViewById(R.id.reload_btn);
		mLoadingText = (TextView)v.findViewById(R.id.loading_text);
		mEmptyView = v.findViewById(R.id.empty_textview);
		mIncomeList = (PullToRefreshListView)v.findViewById(R.id.income_list);
		mAdapter = new IncomeAdapter();
		mIncomeList.setAdapter(mAdapter);
		mIncomeList.setEmptyView(mEmptyView);
		mIncomeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadNext(true); //刷新
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadNext(false); //加载更多
			}
		});
		mURL = Common.getURL("get_pay_record");
		mHandler = new Handler();
		// The first load runs from a task posted 100 ms after the view is built, not inside
		// onCreateView itself.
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
	 * Puts the screen in the loading state, with only the loading text visible, and fetches page
	 * 1; used by the initial load and by the reload button.
	 */
	public void loading(){
		mLoadingText.setVisibility(View.VISIBLE);
		mLoadingText.setText("加载中...");
		mReloadBtn.setVisibility(View.GONE);
		mIncomeList.setVisibility(View.GONE);
		loadNext(true); //启动加载刷新
	}
	
	public void loadNext(final boolean first){
		starttime = System.currentTimeMillis();
		// A refresh restarts from page 1; a pull-up keeps the page left by the last success.
		if(first) page = 1;
		
		RequestParams params = new RequestParams();
		params.put("type", 0); //获取收入记录
		params.put("page", page);
		HttpUtils.post(mURL, params, new BaseJSONHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if(MyApplication.isDeBug) Log.e(TAG, "response:" + response.toString());
				
				try {
					// Any code other than 200, and any missing or malformed field, is handled as a
					// failure with the same first flag.
					int code = response.getInt("code");
					
					if(code == 200){ //loading success
						JSONArray data = response.getJSONArray("data");
						int len = data.length();
						final List<PayRecord> items = new ArrayList<PayRecord>();
						for(int i = 0; i < len; i++){
							items.add(new PayRecord(data.getJSONObject(i)));
						}
						onLoadSuccess(first, items);
					}else{
						onLoadFailure(first);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onLoadFailure(first);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onLoadFailure(first);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				onLoadFailure(first);
			}
		});
	}
	
	/**
	 * Applies a loaded page. Example: a request started at t=1000 that answers at t=1400 is
	 * applied by a task posted with delay 1000+1500-1400 = 1100 ms, so it lands at t=2500; one
	 * that answers at t=3000 is applied at once.
	 */
	public void onLoadSuccess(final boolean first, final List<PayRecord> items){
		long endtime = System.currentTimeMillis();
		page++;
		// A first load replaces the rows and reveals the list; a pull-up appends the rows and only
		// ends the refresh indicator.
		if(first){
			if(endtime - starttime > MIN_LOAD_TIME){
				mAdapter.setItems(items);
				mLoadingText.setVisibility(View.GONE);
				mReloadBtn.setVisibility(View.GONE);
				mIncomeList.setVisibility(View.VISIBLE);
				mIncomeList.onRefreshComplete();
			}else{
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mAdapter.setItems(items);
						mLoadingText.setVisibility(View.GONE);
						mReloadBtn.setVisibility(View.GONE);
						mIncomeList.setVisibility(View.VISIBLE);
						mIncomeList.onRefreshComplete();
					}
				}, starttime + MIN_LOAD_TIME - endtime);
			}
		}else{
			if(endtime - starttime > MIN_LOAD_TIME){
				mAdapter.addItems(items);
				mIncomeList.onRefreshComplete();
			}else{
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mAdapter.addItems(items);
						mIncomeList.onRefreshComplete();
					}
				}, starttime + MIN_LOAD_TIME - endtime);
			}
		}
	}
	
	/**
	 * Failures keep the same minimum delay. A first load shows the error text and the reload
	 * button and hides the list; a failed pull-up only stops the refresh indicator and leaves the
	 * rows in place.
	 */
	public void onLoadFailure(boolean first){
		long endtime = System.currentTimeMillis();
		if(first){
			if(endtime - starttime > MIN_LOAD_TIME){
				mLoadingText.setText("加载错误...");
				mReloadBtn.setVisibility(View.VISIBLE);
				mIncomeList.setVisibility(View.GONE);
			}else{
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mLoadingText.setText("加载错误...");
						mReloadBtn.setVisibility(View.VISIBLE);
						mIncomeList.setVisibility(View.GONE);
					}
				}, starttime + MIN_LOAD_TIME - endtime);
			}
		}else{
			if(endtime - starttime > MIN_LOAD_TIME){
				mIncomeList.onRefreshComplete();
			}else{
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mIncomeList.onRefreshComplete();
					}
				}, starttime + MIN_LOAD_TIME - endtime);
			}
		}
	}
	
	/**
	 * mItems is the list from the latest non-null setItems call, or the empty initial list, and
	 * addItems extends that list in place.
	 */
	public class IncomeAdapter extends BaseAdapter{
		
		private List<PayRecord> mItems;
		
		public IncomeAdapter(){
			mItems = new ArrayList<PayRecord>();
		}
		
		public void setItems(List<PayRecord> items){
			// A null list is ignored, so the current rows stay shown; a non-null list is kept by
			// reference, not copied.
			if(items != null){
				mItems = items;
				notifyDataSetChanged();
			}
		}
		
		public void addItems(List<PayRecord> items){
			mItems.addAll(items);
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
			// Row ids are positions, so an id follows the slot and not the record when the rows
			// change.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Rows are recycled: a view is inflated and its holder stored as the tag only when
			// convertView is null; otherwise the cached holder is reused.
			if(convertView == null){
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.income_item, null);
				mHolder.mCreate = (TextView)convertView.findViewById(R.id.create);
				mHolder.mContent = (TextView)convertView.findViewById(R.id.money);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder)convertView.getTag();
			}
			PayRecord record = (PayRecord)getItem(position);
			mHolder.mCreate.setText(record.getCreate());
			// The view with id money is filled from getTimes.
			mHolder.mContent.setText(record.getTimes());
			return convertView;
		}
		
	}
	
	static class ViewHolder{
		TextView mCreate;
		TextView mContent;
	}
}
