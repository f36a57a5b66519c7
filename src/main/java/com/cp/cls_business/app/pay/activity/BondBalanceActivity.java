/*
 * Shows the account deposit amount and a paged, pull-to-refresh list of pay records fetched from
 * the get_pay_record endpoint with type 1. load posts the request for the current page, and its
 * callbacks lead to onLoadSuccess or onLoadFailure. Those two hold every UI change back until at
 * least MIN_LOAD_TIME has passed since the request started. A refresh resets page to 1 and
 * replaces the adapter's rows, while a pull-up load appends them. The list first loads from
 * onResume and reloads whenever BondChargeActivity returns, when the deposit text is also re-read
 * from UserCenter.
 */
package com.cp.cls_business.app.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.pay.bean.PayRecord;
import com.cp.cls_business.app.user.UserCenter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BondBalanceActivity extends BaseActivity {

	private static final String TAG = "BondBalanceActivity";
	/**
	 * Request code for BondChargeActivity. onActivityResult matches only on this code, so the
	 * deposit text refreshes and the list reloads whatever result code comes back.
	 */
	public static final int BOND_CHARGE = 102;

	private TextView mDepositText;
	private PullToRefreshListView mIncomeList;
	private View mEmptyView;
	private IncomeAdapter mAdapter;
	private Button mReloadBtn;
	private TextView mLoadingText;

	private String mURL;
	/**
	 * Next page to request. It is reset to 1 on refresh and advanced only after a successful load,
	 * so a failed pull-up retries the same page.
	 */
	private int page;
	private Handler mHandler;

	/**
	 * Time load sent its request. The success and failure handlers subtract it from the current
	 * time to work out how long to delay.
	 */
	private long starttime;
	/**
	 * Minimum milliseconds between starting a load and applying its result, so the loading state
	 * stays visible at least this long.
	 */
	private static final int MIN_LOAD_TIME = 1500;

	/**
	 * Makes onResume start the first load only once; returning from the charge screen reloads the
	 * list through onActivityResult.
	 */
	private boolean firstEnter = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance_bond);
		initViews();
	}

	private void initViews() {
		initTitleBar();
		mDepositText = (TextView) findViewById(R.id.deposit);
		mIncomeList = (PullToRefreshListView) findViewById(R.id.income_list);
		mEmptyView = findViewById(R.id.empty_bond_view);
		mReloadBtn = (Button) findViewById(R.id.reload_btn);
		mLoadingText = (TextView) findViewById(R.id.loading_text);
		mAdapter = new IncomeAdapter();
		mIncomeList.setAdapter(mAdapter);
		mIncomeList.setEmptyView(mEmptyView);

		// The deposit text is set here from the cached user info and is set again when the charge
		// screen returns.
		mDepositText.setText("￥" + UserCenter.getInstance().getUserInfo().getComdeposit());

		findViewById(R.id.goto_charge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BondBalanceActivity.this, BondChargeActivity.class);
				startActivityForResult(intent, BOND_CHARGE);
			}
		});

		mURL = Common.getURL("get_pay_record");
		mHandler = new Handler();
		// Pulling down reloads from page 1 and replaces the rows; pulling up requests the next
		// page and appends to them.
		mIncomeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				load(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				load(false);
			}
		});

		mReloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loading();
			}
		});
	}

	/**
	 * Full-screen reload: it hides the list and reload button behind the loading text, then
	 * refreshes from page 1. onLoadSuccess or onLoadFailure later sets the visibility again.
	 */
	public void loading() {
		mLoadingText.setVisibility(View.VISIBLE);
		mLoadingText.setText("加载中...");
		mReloadBtn.setVisibility(View.GONE);
		mIncomeList.setVisibility(View.GONE);

		load(true);
	}

	@Override
	protected void onResume() {
		super.onResume();


		if (firstEnter) {
			loading();
			firstEnter = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BOND_CHARGE) {
			mDepositText.setText("￥" + UserCenter.getInstance().getUserInfo().getComdeposit());
			loading();
		}
	}

	private void initTitleBar() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setLeftDrawableRes(R.drawable.back);
		titleBar.setLeftText("账户余额");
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


	/**
	 * Posts type 1 and the page number. A body code other than 200, a JSON parse error, or an HTTP
	 * failure goes to onLoadFailure; a 200 with parsed records goes to onLoadSuccess. Both receive
	 * the same isRefresh flag.
	 */
	public void load(final boolean isRefresh) {
		if (isRefresh) {
			page  = 1;
		}
		// Captured before the request, so the elapsed time covers the whole network round trip.
		starttime = System.currentTimeMillis();
		RequestParams params = new RequestParams();
		params.put("type", 1);
		params.put("page", page);
		HttpUtils.post(mURL, params, new BaseJSONHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if(MyApplication.isDeBug){
					Log.e(TAG, "onSuccess:" + response.toString());
				}
				try {
					int code = response.getInt("code");
					if (code == 200) {
						JSONArray jsonArray = response.getJSONArray("data");
						int length = jsonArray.length();
						List<PayRecord> items = new ArrayList<PayRecord>();
						for (int i = 0; i < length; i++) {
							PayRecord item = new PayRecord(jsonArray.getJSONObject(i));
							items.add(item);
						}
						onLoadSuccess(isRefresh, items);
					} else {
						onLoadFailure(isRefresh);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					onLoadFailure(isRefresh);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onLoadFailure(isRefresh);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				onLoadFailure(isRefresh);
			}
		});
	}


	public void onLoadSuccess(boolean isRefresh, final List<PayRecord> items) {
		// Only success advances the page. After a refresh, page goes from 1 to 2, so the next
		// pull-up asks for page 2.
		page++;
		long endtime = System.currentTimeMillis();
		if (isRefresh) {
			// Example: a reply after 400 ms takes the delayed path with starttime + 1500 - endtime
			// = 1100 ms, so the rows appear 1.5 s after the request started. A reply after exactly
			// 1500 ms also takes the delayed path, with a zero delay.
			if (endtime - starttime > MIN_LOAD_TIME) {
				// A refresh replaces the rows and swaps the loading text and reload button for the
				// list, reversing what loading() set up.
				mAdapter.setItems(items);

				mLoadingText.setVisibility(View.GONE);
				mReloadBtn.setVisibility(View.GONE);
				mIncomeList.setVisibility(View.VISIBLE);
				mIncomeList.onRefreshComplete();
			} else {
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
		} else {
			// Appending keeps the earlier pages; onRefreshComplete stops the pull-up indicator.
			if (endtime - starttime > MIN_LOAD_TIME) {
				mAdapter.addItems(items);
				mIncomeList.onRefreshComplete();
			} else {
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
	 * Uses the same delay rule as onLoadSuccess. A failed refresh keeps the list hidden and shows
	 * an error text with the reload button. A failed pull-up only stops the indicator, so the rows
	 * and page stay unchanged.
	 */
	public void onLoadFailure(boolean isRefresh) {
		long endtime = System.currentTimeMillis();
		if (isRefresh) {
			if (endtime - starttime > MIN_LOAD_TIME) {
				mLoadingText.setText("加载错误...");
				mReloadBtn.setVisibility(View.VISIBLE);
				mIncomeList.setVisibility(View.GONE);
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLoadingText.setText("加载错误...");
						mReloadBtn.setVisibility(View.VISIBLE);
						mIncomeList.setVisibility(View.GONE);
					}
				}, starttime + MIN_LOAD_TIME - endtime);
			}
		} else {
			if (endtime - starttime > MIN_LOAD_TIME) {
				mIncomeList.onRefreshComplete();
			} else {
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
	 * Holds the row's two text views in the row's tag, so getView does not look them up again each
	 * time a row is reused.
	 */
	static class ViewHolder {
		TextView mCreate;
		TextView mPrice;
	}

	/**
	 * Backs the pay record list. setItems keeps the given list itself rather than a copy, so later
	 * addItems calls append into the list that load built.
	 */
	public class IncomeAdapter extends BaseAdapter {

		private List<PayRecord> mItems = new ArrayList<PayRecord>();

		public void setItems(List<PayRecord> items) {
			// A null list is ignored and the old rows stay. load always passes a non-null list,
			// possibly empty.
			if (items != null) {
				mItems = items;

				notifyDataSetChanged();
			}
		}

		/**
		 * load always builds a list here, and an empty page adds no rows.
		 */
		public void addItems(List<PayRecord> items) {
			mItems.addAll(items);

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int i) {
			return mItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the id, so ids are not stable across refreshes.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder mHolder = null;
			// Inflates only when the list offers no recycled row to reuse.
			if (view == null) {
				mHolder = new ViewHolder();
				view = LayoutInflater.from(BondBalanceActivity.this).inflate(R.layout.bond_item, null);
				mHolder.mCreate = (TextView) view.findViewById(R.id.create);
				mHolder.mPrice = (TextView) view.findViewById(R.id.money);
				view.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) view.getTag();
			}
			PayRecord item = (PayRecord) getItem(i);
			mHolder.mCreate.setText(item.getCreate());
			mHolder.mPrice.setText("￥" + item.getFee());
			return view;
		}
	}
}
