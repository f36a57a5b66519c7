/*
 * Shows a paged list of payment records from the server in a pull-to-refresh list, where pulling
 * down reloads page 1 and pulling up appends the next page. loadNext posts the request and builds
 * PayRecord items, and then onLoadSuccess or onLoadFailure updates the adapter and views. Neither
 * shows its result sooner than MIN_LOAD_TIME after the request started, so the loading state stays
 * visible at least that long. page and starttime are shared: loadNext sets starttime and may reset
 * page, and onLoadSuccess advances page. The first load runs 100 ms after the view is created, and
 * the reload button repeats it after a failure.
 */
package com.cp.cls_business.app.pay;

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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeFragment extends BaseFragment {

	private static final String TAG = "ExpendFragment";
	private Button mReloadBtn;
	private TextView mLoadingText;
	private PullToRefreshListView mIncomeList;
	private View mEmptyView;
	private IncomeAdapter mAdapter;
	private String mURL;
	private Handler mHandler;
	private long starttime;
	private static final int MIN_LOAD_TIME = 1500; //菊花转时间
	/**
	 * Next page to request; it is reset to 1 for each full reload and grows by one per successful
	 * response.
	 */
	private int page;
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_balance_income,null);
		mReloadBtn = (Button) view.findViewById(R.id.reload_btn);
		mLoadingText = (TextView) view.findViewById(R.id.loading_text);
		mEmptyView = view.findViewById(R.id.empty_textview);
		mIncomeList = (PullToRefreshListView) view.findViewById(R.id.income_list);
		mAdapter = new IncomeAdapter();
		mIncomeList.setAdapter(mAdapter);
		mIncomeList.setEmptyView(mEmptyView);
		mIncomeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadNext(true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadNext(false);	
			}
			
		});
		
		mURL = Common.getURL("get_pay_record");
		
		mHandler = new Handler();
		mHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				loading();
			}
			
		}, 100);
		mReloadBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				loading();
			}
			
		});
		return view;
	}
	/**
	 * Full reload: hides the list and the reload button behind the loading text, then requests
	 * page 1.
	 */
	public void loading(){
		mLoadingText.setVisibility(View.VISIBLE);
		mLoadingText.setText("加载中...");
		mReloadBtn.setVisibility(View.GONE);
		mIncomeList.setVisibility(View.GONE);
		loadNext(true);
	}
	public void loadNext(final boolean first){
		// Only the most recent request's start time is kept, and both result handlers measure the
		// elapsed time from it.
		starttime = System.currentTimeMillis();
		if(first){
			page = 1;
		}
		RequestParams params = new RequestParams();
		params.put("type", 0);
		params.put("page", page);
		HttpUtils.post(mURL, params, new BaseJSONHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if(MyApplication.isDeBug){
					Log.e(TAG, "response:" + response.toString());
				}
				try {
					int code = response.getInt("code");
					// Non-200 codes and malformed JSON are handled as load failures, the same way
					// as transport errors.
					if(code == 200){
						JSONArray data = response.getJSONArray("data");
						int len = data.length();
						List<PayRecord> items = new ArrayList<PayRecord>();
						for(int i=0;i<len;i++){
							JSONObject object = data.getJSONObject(i);
							PayRecord record = new PayRecord(object);
							items.add(record);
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
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onLoadFailure(first);
			}
			
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				onLoadFailure(first);
			}
		});
	}
	public class IncomeAdapter extends BaseAdapter{

		private List<PayRecord> mItems;

		public IncomeAdapter(){
			mItems = new ArrayList<PayRecord>();
		}
		/**
		 * Replaces the rows and redraws, ignoring null; used for page 1.
		 */
		public void setItems(List<PayRecord> items){
			if(items != null){
				mItems = items;
				notifyDataSetChanged();
			}
		}
		/**
		 * Appends a further page to the existing rows and redraws.
		 */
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if(convertView == null){
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.income_item, null);
				mHolder.mCreate = (TextView) convertView.findViewById(R.id.create);
				mHolder.mContent = (TextView) convertView.findViewById(R.id.money);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			PayRecord record = (PayRecord) getItem(position);
			mHolder.mCreate.setText(record.getCreate());
			// Shows the combined fee and count label built by PayRecord.getTimes.
			mHolder.mContent.setText(record.getTimes());
			return convertView;
		}
		
	}
	/**
	 * page advances on every success, including an empty one, so after page 1 loads the next
	 * pull-up asks for page 2.
	 */
	public void onLoadSuccess(final boolean first,final List<PayRecord> items){
		long endtime = System.currentTimeMillis();
		page += 1;
		if(first){
			// Example: a response after 400 ms is applied 1100 ms later (starttime + 1500 -
			// endtime), while one after 1600 ms is applied at once; exactly 1500 ms takes the
			// delayed path with a 0 ms delay.
			if(endtime - starttime > MIN_LOAD_TIME){
				mAdapter.setItems(items);
				mLoadingText.setVisibility(View.GONE);
				mReloadBtn.setVisibility(View.GONE);
				mIncomeList.setVisibility(View.VISIBLE);
				mIncomeList.onRefreshComplete();
			}else{
				mHandler.postDelayed(new Runnable(){

					@Override
					public void run() {
						mAdapter.setItems(items);
						mLoadingText.setVisibility(View.GONE);
						mReloadBtn.setVisibility(View.GONE);
						mIncomeList.setVisibility(View.VISIBLE);
						mIncomeList.onRefreshComplete();
					}
				}, starttime + MIN_LOAD_TIME -endtime);
			}
			
		}else{
			if(endtime - starttime > MIN_LOAD_TIME){
				mAdapter.addItems(items);
				mIncomeList.onRefreshComplete();
			}else{
				mHandler.postDelayed(new Runnable(){

					@Override
					public void run() {
						mAdapter.addItems(items);
						mIncomeList.onRefreshComplete();
					}
				}, starttime + MIN_LOAD_TIME -endtime);
			}
		}
		
	}
	/**
	 * page is left unchanged, so a retry asks for the same page again. After a failed full reload,
	 * an error text and the reload button appear; after a failed later page, only the refresh
	 * animation stops and the existing rows stay.
	 */
	public void onLoadFailure(boolean first){
		long endtime = System.currentTimeMillis();
		if(first){
			if(endtime - starttime > MIN_LOAD_TIME){
				mLoadingText.setText("加载错误...");
				mReloadBtn.setVisibility(View.VISIBLE);
				mIncomeList.setVisibility(View.GONE);
			}else{
				mHandler.postDelayed(new Runnable(){

					@Override
					public void run() {
						mLoadingText.setText("加载错误...");
						mReloadBtn.setVisibility(View.VISIBLE);
						mIncomeList.setVisibility(View.GONE);
					}
				}, starttime + MIN_LOAD_TIME -endtime);
			}
			
		}else{
			if(endtime - starttime > MIN_LOAD_TIME){
				mIncomeList.onRefreshComplete();
			}else{
				mHandler.postDelayed(new Runnable(){

					@Override
					public void run() {
						mIncomeList.onRefreshComplete();
					}
				}, starttime + MIN_LOAD_TIME -endtime);
			}
		}
		
	}
	static class ViewHolder{
		TextView mCreate,mContent;
	}
}
