/*
 * Lets the user enter a deposit amount and pay it. next validates the amount, builds a PayBean
 * from the text and shows an order summary dialog. On OK, users whose comadmin is 1 go to
 * PayActivity to choose how to pay. Other users request an order number from get_pay_number and
 * then start payment through PayUtils, and mPayResult re-enables the next button when the payment
 * ends. A msg extra returned by PayActivity is shown in a dialog whose OK closes this screen with
 * RESULT_OK, and leaving by the back key or title back also sets RESULT_OK.
 */
package com.cp.cls_business.app.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.pay.PayResultInstance;
import com.cp.cls_business.app.pay.PayUtils;
import com.cp.cls_business.app.pay.bean.PayBean;
import com.cp.cls_business.app.user.UserCenter;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class BondChargeActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = "BondChargeActivity";
	private EditText mDeposit;
	/**
	 * Receives payment results. Its listener re-enables the next button that pay disables.
	 */
	private PayResultInstance mPayResult;
	/**
	 * Request code for PayActivity, checked in onActivityResult.
	 */
	private static final int BOND_CHARGE_BALANCE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_bond);
		initViews();
	}

	private void initViews() {
		initTitleBar();
		mPayResult = new PayResultInstance(BondChargeActivity.this);
		mDeposit = (EditText) findViewById(R.id.deposit);
		findViewById(R.id.next).setOnClickListener(this);
		
		// Without these callbacks the next button would stay disabled after pay and block another
		// attempt.
		mPayResult.setListener(new PayResultInstance.OnCallBackListener() {
			
			@Override
			public void onSuccess(PayBean payResult) {
				findViewById(R.id.next).setEnabled(true);
			}
			
			@Override
			public void onFailure() {
				findViewById(R.id.next).setEnabled(true);
			}
		});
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
						gotoFinish();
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
		}
	}

	public void next() {
		// The amount must be non-empty and at most 2000. It is parsed as an int, so only whole
		// numbers reach PayBean; text that does not parse is rejected with a toast.
		if (TextUtils.isEmpty(mDeposit.getText().toString())) {
			showToast("充值金额不能为空");
			return;
		}
		// Example: "2500" fails the 2000 limit, "12.5" and "abc" fail parseInt, and "500" passes.
		int amount;
		try {
			amount = Integer.parseInt(mDeposit.getText().toString());
		} catch (NumberFormatException e) {
			showToast("充值金额格式不正确");
			return;
		}
		if (amount > 2000) {
			showToast("充值金额不能大于2000");
			return;
		}
		// The bean is built from the raw text, not from the parsed int. The dialog shows the
		// subject, body and price the bean derives from it.
		final PayBean bean = new PayBean(mDeposit.getText().toString());
		CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle("订单详情");
        StringBuilder builder = new StringBuilder();
        builder.append("订单名称：").append(bean.getSubjectText()).append("\n\n");
        builder.append("订单详细：").append(bean.getBodyText()).append("\n\n");
        builder.append("总价：").append(bean.getPriceText()).append("元");
        dialog.setMessageGravity(Gravity.LEFT);
        dialog.setMessage(builder.toString());
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
			
			@Override
			public void OnOKResult(Bundle bundle) {
				// Admin accounts choose the payment type first
				if(UserCenter.getInstance().getUserInfo().getComadmin() == 1){
					selectPayType(bean);
				}else{
					getOrderNumber(bean);
				}
			}
			
			@Override
			public void OnCancelResult(Bundle bundle) {
				
			}
		});
        dialog.show();
	}
	
	/**
	 * Hands the bean to PayActivity. Its reply comes back to onActivityResult under
	 * BOND_CHARGE_BALANCE.
	 */
	private void selectPayType(PayBean bean)
	{
		Intent intent = new Intent(BondChargeActivity.this, PayActivity.class);
		intent.putExtra("bean", bean);
		startActivityForResult(intent, BOND_CHARGE_BALANCE);
	}

	/**
	 * Sends the bean's mode as type, its price as payFreel and the user's id as slrid. On code
	 * 200, the data string is stored as the bean's number before paying. Other codes and HTTP
	 * failures show the failure toast, and a JSON parse error prints the stack trace.
	 */
	public void getOrderNumber(final PayBean bean) {
		String url = Common.getURL("get_pay_number");
		RequestParams params = new RequestParams();
		params.put("type", bean.getMode());
		params.put("payFreel", bean.getPrice());
		params.put("slrid", UserCenter.getInstance().getUserInfo().getId());
		HttpUtils.post(url, params, new BaseJSONHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int code = response.getInt("code");
					if (code == 200) {
						bean.setNumber(response.getString("data"));
						onGetSuccess(bean);
					} else {
						onGetFailure();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onGetFailure();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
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

	private void pay(PayBean bean) {
		// Stays disabled until mPayResult reports success or failure, so a second tap cannot start
		// another payment in the meantime.
		findViewById(R.id.next).setEnabled(false);
		// Set before paying so the result handler has the bean when a result arrives.
		mPayResult.setPayBean(bean);
		PayUtils.getInstance(BondChargeActivity.this, mPayResult)
				.pay(bean);
	}
	
	
	/**
	 * Always reports RESULT_OK, so BondBalanceActivity reloads even when nothing was paid.
	 */
	public void gotoFinish() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so that leaving goes through gotoFinish and sets the result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gotoFinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == BOND_CHARGE_BALANCE)
		{
			// Only a reply carrying msg counts as a finished charge. A reply without it leaves
			// this screen open.
			if(data!=null && data.hasExtra("msg"))
			{
				onChargeSuccess(data.getStringExtra("msg"));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * An OK-only dialog; pressing OK calls success, which closes the screen with RESULT_OK.
	 */
	private void onChargeSuccess(String msg) {
		CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(msg);
        dialog.setShowCancelButton(false);
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
			
			@Override
			public void OnOKResult(Bundle bundle) {
				success();
			}
			
			@Override
			public void OnCancelResult(Bundle bundle) {
				
			}
		});
        dialog.show();
		
	}

	private void success() {
		setResult(RESULT_OK);
		finish();
	}
}
