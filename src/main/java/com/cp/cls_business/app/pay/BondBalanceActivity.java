/*
 * Lists the user's deposit payment records as a paged, pull-to-refresh list, and offers a button
 * that opens the deposit charge screen. Each load posts type 1 and the current page to the
 * get_pay_record endpoint, turns the "data" array into PayRecord items and passes them to
 * onLoadSuccess or onLoadFailure. A first load (the initial load, the reload button, a return from
 * charging, or a pull down) resets page to 1 and replaces the list; a pull up requests the next
 * page and appends it. Both result handlers compare the time since starttime with MIN_LOAD_TIME
 * and, when less has passed, post their view updates to mHandler for the remaining time.
 */
package com.cp.cls_business.app.pay;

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
import com.cp.cls_business.app.user.UserCenter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BondBalanceActivity extends BaseActivity {

    /**
     * Request code for the charge screen; onActivityResult acts only on this code.
     */
    public static final int BOND_CHARGE = 102; 
    
    private PullToRefreshListView mIncomeList;
    private TextView mDepositText,mLoadingText;
    private IncomeAdapter mAdapter;
    private Handler mHandler;
	private String mURL;
    /**
     * Next page to request: a first load resets it to 1, and each successful load adds 1.
     */
    private int page;
    private View mEmptyView;
    private Button mReloadBtn;
    private long starttime;
    /**
     * Minimum time in milliseconds, counted from starttime, before a load result is shown.
     */
    private static final int MIN_LOAD_TIME = 1500;
    
    private static final String TAG = "BondBalanceActivity";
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
        // The empty view shows whenever the adapter holds zero items, including after a first load
        // that returns an empty array.
        mIncomeList.setEmptyView(mEmptyView);
        mDepositText.setText("￥"+UserCenter.getInstance().getUserInfo().getComdeposit());
        findViewById(R.id.goto_charge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(BondBalanceActivity.this, BondChargeActivity.class);
                startActivityForResult(intent, BOND_CHARGE);
			}
		});
        
		mURL = Common.getURL("get_pay_record");
		mHandler = new Handler();      
		// The first load runs 100 ms after initViews, on the thread that created mHandler.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
		        loading();
			}
		}, 100);
        mIncomeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull down reloads from page 1 and replaces the list.
                load(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull up requests the current page value and appends its items.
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
     * Hides the list and the reload button, shows the loading text, then starts a first load;
     * onLoadSuccess or onLoadFailure later decides which of these views come back.
     */
    public void loading(){
        mLoadingText.setVisibility(View.VISIBLE);
        mLoadingText.setText("加载中...");
        mReloadBtn.setVisibility(View.GONE);
        mIncomeList.setVisibility(View.GONE);
        load(true);
    }
    
    /**
     * A return from the charge screen shows the new deposit, reloads the records and hands
     * RESULT_OK on, so BalanceActivity refreshes its deposit too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BOND_CHARGE) {
            mDepositText.setText("￥"+UserCenter.getInstance().getUserInfo().getComdeposit());
            // RESULT_OK is set on every return from the charge screen, whatever its result code
            // was, so BalanceActivity then re-reads the deposit.
            setResult(RESULT_OK);
            loading();
        }
    }

    private void initTitleBar() {
        TitleBar title = (TitleBar) findViewById(R.id.title_bar);
        title.setLeftDrawableRes(R.drawable.back);
        title.setLeftText("账户余额");
        title.setOnClickListener(new View.OnClickListener() {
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
    
    public class IncomeAdapter extends BaseAdapter{
    	
    	private List<PayRecord> mItems = new ArrayList<PayRecord>();
    	
    	/**
    	 * A null list is ignored. Otherwise the adapter keeps the passed list itself as its
    	 * backing list, so later addItems calls append to that same list.
    	 */
    	public void setItems(List<PayRecord> items){
    		if(items!=null){
    			this.mItems = items;
    			notifyDataSetChanged();
    		}
    	}
    	
    	/**
    	 * Appends to the current backing list and redraws; the caller passes a non-null list.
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
			// The id is just the position, so ids change whenever the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// A recycled row already carries its ViewHolder as its tag, so findViewById runs only
			// when a row is first inflated.
			if(convertView==null){
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(BondBalanceActivity.this).inflate(R.layout.bond_item, null);
				mHolder.mCreate = (TextView) convertView.findViewById(R.id.create);
				mHolder.mPrice = (TextView) convertView.findViewById(R.id.money);
				convertView.setTag(mHolder);
			}else
				mHolder = (ViewHolder) convertView.getTag();
			
			PayRecord mRecord = (PayRecord) getItem(position);
			mHolder.mCreate.setText(mRecord.getCreate());
			mHolder.mPrice.setText("￥"+mRecord.getFee());
			return convertView;
		}
    	
    }
    
    static class ViewHolder{
    	TextView mCreate,mPrice;
    }
    
    /**
     * first decides both the page that is sent and whether the result replaces or extends the
     * list. A code other than 200, a JSONException while parsing, or either network failure
     * overload all lead to onLoadFailure with the same flag. An empty "data" array still counts as
     * a success with zero items.
     */
    public void load(final boolean first) {
        if (first) {
            page = 1;
        }
		RequestParams mParams = new RequestParams();
        mParams.put("type", 1);
        mParams.put("page", page);
        HttpUtils.post(mURL, mParams, new BaseJSONHandler(){
        	@Override
        	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        		super.onSuccess(statusCode, headers, response);
        		if(MyApplication.isDeBug)
				    Log.e(TAG,"onSuccess:"+response.toString());
				try {
					if(response.getInt("code")==200){
						JSONArray mArray = response.getJSONArray("data");
						int len = mArray.length();
						List<PayRecord> items = new ArrayList<PayRecord>(); 
						for(int i=0;i<len;i++){
							items.add(new PayRecord(mArray.getJSONObject(i)));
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
    
    public void onLoadSuccess(final boolean first,final List<PayRecord> items){
    	// page goes up as soon as the response arrives, even when the view update is delayed, so a
    	// pull up made in that gap already asks for the following page.
    	page++;
    	
    	long endtime = System.currentTimeMillis();
   		// The unbraced ifs pair as follows: the else before the second block belongs to if(first),
   		// so a first load calls setItems and restores the list's visibility, while a later load
   		// only calls addItems.
   		if(first)
    		if((endtime-starttime)>MIN_LOAD_TIME){
    			mAdapter.setItems(items);
    			mLoadingText.setVisibility(View.GONE);
    			mReloadBtn.setVisibility(View.GONE);
    			mIncomeList.setVisibility(View.VISIBLE);
    			mIncomeList.onRefreshComplete();
    		}else{
        		// The delay is what remains of MIN_LOAD_TIME. For example, with starttime 10000
        		// and endtime 10600 the delay is 10000 + 1500 - 10600 = 900 ms, so the update
        		// lands at 11500.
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
    	else 
    		if((endtime-starttime)>MIN_LOAD_TIME){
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
    
    /**
     * page is left unchanged, so a retry asks for the same page again. A failed first load swaps
     * the list for the error text and the reload button; a failed later load only stops the
     * refresh indicator and keeps the items already shown.
     */
    public void onLoadFailure(final boolean first){
    	long now = System.currentTimeMillis();
    	if(first){
    		if((now-starttime)>MIN_LOAD_TIME){
    			// The loading text stays visible from loading() and now shows the error message
    			// instead.
    			mLoadingText.setText("加载错误...");
    			mReloadBtn.setVisibility(View.VISIBLE);
    			mIncomeList.setVisibility(View.GONE);
    		}else
        		mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
		    			mLoadingText.setText("加载错误...");
		    			mReloadBtn.setVisibility(View.VISIBLE);
		    			mIncomeList.setVisibility(View.GONE);						
					}
				}, starttime + MIN_LOAD_TIME - now);
    	}else{
    		if((now-starttime)>MIN_LOAD_TIME){
    			mIncomeList.onRefreshComplete();
    		}else
        		mHandler.postDelayed(new Runnable() {
        			@Override
        			public void run() {
        			      mIncomeList.onRefreshComplete();
        			}
        		}, starttime + MIN_LOAD_TIME - now);
    	}
    }
}
