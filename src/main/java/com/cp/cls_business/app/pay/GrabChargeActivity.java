/*
 * Lets the user pick one of a server-provided list of purchase options shown in a grid, confirm it
 * in a dialog, get an order number from the server and hand the option to the payment helper.
 * loadData fills the adapter with PayBean items built from each response entry and the rcid from
 * the launching intent. The selected cell index lives in currentPosition, which both the grid
 * click listener and the adapter's getView read. The "next" button stays disabled until a
 * non-empty list loads, is disabled again while a payment runs, and is re-enabled by the payment
 * result listener. Each successful payment adds its count to remain, which gotoFinish returns to
 * the caller.
 */
package com.cp.cls_business.app.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrabChargeActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "GrabChargeActivity";
	private GridView mGridView;
	private PayGridAdapter mAdapter;
	private PayResultInstance mPayResult;
	/**
	 * Index of the selected option; starting at 0 means the first item is selected as soon as the
	 * list loads.
	 */
	private int currentPosition = 0;
	/**
	 * Value of the "rcid" extra, 0 when absent; it is passed into every PayBean and later decides
	 * which id is sent as slrid.
	 */
	private int rcid;
	/**
	 * Running total of counts from successful payments while this screen is open, handed back to
	 * the caller in gotoFinish.
	 */
	private int remain;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_grab);
		Intent intent = getIntent();
		if(intent != null){
			rcid = intent.getIntExtra("rcid", 0);
		}
		initViews();
	}

	private void initViews() {
		initTitleBar();
		mGridView = (GridView) findViewById(R.id.pay_gridview);
		mAdapter = new PayGridAdapter();
		mGridView.setAdapter(mAdapter);
		mPayResult = new PayResultInstance(this);
		findViewById(R.id.next).setOnClickListener(this);
		// Kept disabled until loadData receives a non-empty list, so next() does not ask the
		// adapter for an item before any exist.
		findViewById(R.id.next).setEnabled(false);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id equals the position because getItemId returns the position; the redraw
				// makes getView disable the root of the newly chosen cell and re-enable the
				// others.
				if(id != currentPosition){
					currentPosition = (int) id;
					mAdapter.notifyDataSetChanged();
				}
			}
			
		});
		mPayResult.setListener(new PayResultInstance.OnCallBackListener(){

			@Override
			public void onSuccess(final PayBean bean) {
				// Example: with remain 0, a bean with count 10 gives remain 10, and a later
				// success with count 5 gives 15.
				remain = remain + bean.getCount();
				findViewById(R.id.next).setEnabled(true);
			}

			@Override
			public void onFailure() {
				// Failure also re-enables the button so the user can try again, while remain stays
				// unchanged.
				findViewById(R.id.next).setEnabled(true);
			}
			
		});
		loadData();
	}
	private void loadData() {
		String url = Common.getURL("get_order_type");
		HttpUtils.post(url, null, new BaseJSONHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if(MyApplication.isDeBug){
					Log.e(TAG, "response:" + response.toString());
				}
				try {
					int code = response.getInt("code");
					// Any other code leaves the grid empty and the button disabled; a
					// JSONException is only printed.
					if(code == 200){
						JSONArray data = response.getJSONArray("data");
						int len = data.length();
						List<PayBean> items = new ArrayList<PayBean>();
						for(int i=0;i<len;i++){
							JSONObject object = data.getJSONObject(i);
							PayBean bean = new PayBean(object, rcid);
							items.add(bean);
						}
						mAdapter.setItems(items);
						mAdapter.notifyDataSetChanged();
						findViewById(R.id.next).setEnabled(!items.isEmpty());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	private void initTitleBar() {
		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		bar.setLeftDrawableRes(R.drawable.back);
		bar.setLeftText("账户余额");
		bar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_btn:
					gotoFinish();
					break;
				default:
					break;
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			next();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the confirmation text from the selected option's subject, body and price; only OK
	 * goes on to getOrderNumber, and cancel does nothing.
	 */
	private void next() {
		final PayBean bean = mAdapter.getItem(currentPosition);
		CommonDialog dialog = new CommonDialog(this);
		dialog.setTitle("订单详情");
		StringBuilder sb = new StringBuilder();
		sb.append("订单名称：").append(bean.getSubjectText()).append("\n\n");
		sb.append("订单详细：").append(bean.getBodyText()).append("\n\n");
		sb.append("总价：").append(bean.getPriceText()).append("元");
		dialog.setMessageGravity(Gravity.LEFT);
		dialog.setMessage(sb.toString());
		
		dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener(){

			@Override
			public void OnOKResult(Bundle bundle) {
				getOrderNumber(bean);
			}

			@Override
			public void OnCancelResult(Bundle bundle) {
				
			}
			
		});
		dialog.show();
	}
	
	private void pay(PayBean bean) {
		if(MyApplication.isDeBug){
			Log.e(TAG, "bean:" + bean.toString());
		}
		// Disabled so no second payment can start before the result listener re-enables it.
		findViewById(R.id.next).setEnabled(false);
		// The result handler gets the bean before payment starts, so its onSuccess callback can
		// report that bean's count.
		mPayResult.setPayBean(bean);
		PayUtils.getInstance(this,mPayResult).pay(bean);
	}
	/**
	 * Requests an order number using the bean's mode, price and count. On code 200 the number is
	 * stored on the bean and payment begins through onGetSuccess. A non-200 code or a transport
	 * failure from either onFailure overload shows an error toast instead.
	 */
	public void getOrderNumber(final PayBean bean){
		String mURL = Common.getURL("get_pay_number");
		RequestParams params = new RequestParams();
		params.put("type", bean.getMode());
		params.put("payFreel", bean.getPrice());
		params.put("times", bean.getCount());
		if(MyApplication.isDeBug){
			Log.e(TAG, "bean rcid:" + bean.getRcid());
		}
		// A positive rcid from the intent takes precedence; otherwise the bean's own slrid is sent
		// under the same key.
		if(bean.getRcid() > 0){
			params.put("slrid", bean.getRcid());
		}else{
			params.put("slrid", bean.getSlrid());
		}
		HttpUtils.post(mURL, params, new BaseJSONHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if(MyApplication.isDeBug){
					Log.e(TAG, "response:" + response.toString());
				}
				try {
					int code = response.getInt("code");
					if(code == 200){
						bean.setNumber(response.getString("data"));
						onGetSuccess(bean);
					}else{
						onGetFailure();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onGetFailure();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				onGetFailure();
			}
		});
	}
	public void onGetFailure() {
		showToast("支付失败,服务器异常");
	}

	public void onGetSuccess(PayBean bean) {
		showToast("正在启动支付宝...");
		pay(bean);
	}
	
	public class PayGridAdapter extends BaseAdapter{
		
		private List<PayBean> mItems;
		
		public PayGridAdapter(){
			mItems = new ArrayList<PayBean>();
		}
		
		public void setItems(List<PayBean> items){
			// A null list is ignored, so mItems never becomes null; the caller must call
			// notifyDataSetChanged itself.
			if(items != null){
				mItems = items;
			}
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public PayBean getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(GrabChargeActivity.this).inflate(
						R.layout.pay_item, null);
				mHolder = new ViewHolder();
				mHolder.mRoot = convertView.findViewById(R.id.root_layout);
				mHolder.mPrice = (TextView) convertView
						.findViewById(R.id.price);
				mHolder.mSubject = (TextView) convertView
						.findViewById(R.id.subject);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// Both branches are set because views are recycled, so a reused cell must not keep an
			// earlier selected state.
			if(currentPosition == position){
				mHolder.mRoot.setEnabled(false);
			}else{
				mHolder.mRoot.setEnabled(true);
			}
			// The price color repeats every three cells: position 0 gives 1 and takes the theme
			// color, position 1 gives 2, and position 2 gives 0, then the cycle starts again at
			// position 3.
			switch ((position + 1) % 3) {
			case 0:
				mHolder.mPrice.setTextColor(0xfffb862f);
				break;
			case 1:
				mHolder.mPrice.setTextColor(getResources().getColor(R.color.theme_btn_normal_bg_color));
				break;
			case 2:
				mHolder.mPrice.setTextColor(0xfff8bd47);
				break;
			default:
				break;
			}
			
			PayBean item = getItem(position);
			mHolder.mPrice.setText(item.getPriceText());
			mHolder.mSubject.setText(item.getSubjectText());
			return convertView;
		}

	}

	static class ViewHolder {
		View mRoot;
		TextView mPrice;
		TextView mSubject;
	}
	
	/**
	 * Both the title bar back button and the hardware back key end here; the accumulated remain is
	 * attached whenever rcid is zero or more.
	 */
	public void gotoFinish(){
		if(rcid >= 0){
			Intent intent = new Intent();
			intent.putExtra("remain", remain);
			setResult(Activity.RESULT_OK, intent);
		}else{
			setResult(Activity.RESULT_OK);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			gotoFinish();
			handle = true;
			break;
		}
		// Back is consumed after gotoFinish, and every other key goes to the default handling.
		return handle?handle:super.onKeyDown(keyCode, event);
	}
}
