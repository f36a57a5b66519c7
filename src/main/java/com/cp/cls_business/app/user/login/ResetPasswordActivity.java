/*
 * Drives the password recovery screen, which also serves for changing a password when the caller
 * passes "change_password" as true; that flag only changes the title. The user requests an SMS
 * code for a phone number, then submits the code and a new password. Both steps are POSTs whose
 * JSON replies count as accepted only with a "code" of 200. After an accepted reset the screen
 * logs in with the new password and, if that succeeds, finishes with RESET_SUCCESS. mResendTime
 * and mTimer share the countdown that holds the code button disabled after a successful send.
 */
package com.cp.cls_business.app.user.login;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cp.base.http.HttpUtils;
import com.cp.base.utils.CommonTimer;
import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "ResetPasswordActivity";
	
	/**
	 * Result code returned to the caller when both the reset and the login succeed. Its value 1
	 * equals Activity.RESULT_FIRST_USER, so it is distinct from RESULT_OK (-1) and RESULT_CANCELED
	 * (0).
	 */
	public static final int RESET_SUCCESS = 1;

	/**
	 * Selects the title only; nothing else on this screen branches on it.
	 */
	private boolean bChangePassword;

	private Button mAuthCodeBtn;
	
	private EditText mPhone;
	private EditText mAuthCode;
	private EditText mPassword;
	
	private Button mResetBtn;
	
	private int mResendTime;
	/**
	 * Same countdown as on registration: starting from 60, the button shows "(60)" to "(1)", and
	 * the refresh that sees 0 restores the plain label, re-enables the button and stops.
	 */
	private CommonTimer mTimer = new CommonTimer() {

		@Override
		public void refresh() {
			if (mResendTime <= 0) {
				mAuthCodeBtn.setText("重新发送");
				mAuthCodeBtn.setEnabled(true);
				stop();
			}else{
				mAuthCodeBtn.setText("重新发送(" + mResendTime + ")");
			}
			mResendTime--;
		}
		
	};
	
	private void initTitleBar() {
		TitleBar tb = (TitleBar) findViewById(R.id.title_bar);
		if (bChangePassword) {
			tb.setText("修改密码");
		}else{
			tb.setText("找回密码");
		}
		tb.setLeftDrawableRes(R.drawable.back);
		tb.setOnClickListener(new View.OnClickListener() {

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
	
	private void initViews() {
		initTitleBar();
		
		mPhone = (EditText) findViewById(R.id.phone);
		mAuthCode = (EditText) findViewById(R.id.authcode);
		mPassword = (EditText) findViewById(R.id.password);
		
		mResetBtn = (Button) findViewById(R.id.reset_btn);
		mAuthCodeBtn = (Button) findViewById(R.id.get_authcode_btn);
		
		mResetBtn.setOnClickListener(this);
		mAuthCodeBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before initViews, because initTitleBar reads it; an intent without the extra
		// gets false and the recovery title.
		bChangePassword = getIntent().getBooleanExtra("change_password", false);
		setContentView(R.layout.activity_reset_password);
		
		initViews();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_authcode_btn:
			sendAuthCode();
			break;
		case R.id.reset_btn:
			resetPassword();
			break;
		}
	}
	
	/**
	 * 获取验证码
	 */
	public void sendAuthCode() {
		
		String phone = mPhone.getText().toString();
		//电话号码合法性检查
		String reg = "^1[3578]\\d{9}$|^147\\d{8}$";
		if (Pattern.matches(reg, phone)) {
			// Stays disabled until the countdown ends or onSendError re-enables it, and each
			// failure path below calls onSendError.
			mAuthCodeBtn.setEnabled(false);
			
			//发送验证码
			sendCode(phone);
		}else{
			showToast("手机号码不正确！");
		}
		
	}
	
	/**
	 * 发送短信验证码
	 */
	public void sendCode(String phone){
		String url = Common.getURL("reset_password_send_sms");
		RequestParams params = new RequestParams();
		params.put("mobile", phone);
		
		HttpUtils.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int code = response.getInt("code");
					switch (code) {
					case 200: {
						onSendSuccess();
						break;
					}
					default:
						showToast(response.getString("msg"));
						onSendError();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.server_error);
					onSendError();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				showToast(R.string.network_error);
				onSendError();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				showToast(R.string.server_error);
				onSendError();
			}
		});
	}
	
	/**
	 * 获取发送短信验证码成功
	 */
	public void onSendSuccess() {
		showToast("短信已发送，请稍后查收。");
		mResendTime = 60;
		mTimer.start();
	}
	
	/**
	 * 获取发送短信验证码失败
	 */
	public void onSendError() {
		mAuthCodeBtn.setText("重新发送");
		mAuthCodeBtn.setEnabled(true);
	}
	
	/**
	 * 重置密码
	 */
	public void resetPassword() {
		
		String phone = mPhone.getText().toString();
		String code = mAuthCode.getText().toString();
		String password = mPassword.getText().toString();
		
		
		//输入项合法性检查
		String reg = "^1[3578]\\d{9}$|^147\\d{8}$";
		if (!Pattern.matches(reg, phone)) {
			showToast("手机号码不正确！");
		}else if (code.length() < 4) {
			showToast("手机验证码不正确！");
		}else if (password.length() < 6 || password.length() > 16) {
			showToast("密码格式不正确！");
		}else{
			doResetPassword(phone, code, password);
		}
	}
	
	/**
	 * 重置密码
	 * @param phone
	 * @param code
	 * @param password
	 */
	public void doResetPassword(final String phone, String code, final String password) {
		String url = Common.getURL("reset_password");
		RequestParams params = new RequestParams();
		params.put("mobile", phone);
		params.put("code", code);
		params.put("password", password);
		
		// The reset button is left enabled while this request runs. A 200 in the body shows the
		// success toast and proceeds to login; other codes show the server's "msg".
		HttpUtils.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.e(TAG, "response:" + response.toString());
				
				try {
					int code = response.getInt("code");
					switch (code) {
					case 200: {
						showToast("修改成功");
						
						onRsetSuccess(phone, password);
						break;
					}
					default:
						showToast(response.getString("msg"));
						onResetError();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.server_error);
					onResetError();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				showToast(R.string.server_error);
				onResetError();
			}
		});
	}
	
	public void onRsetSuccess(String phone, String password) {
		//重置成功之后直接登录
		LoginUtils.login(phone, password, new LoginUtils.OnLoginListener() {
			@Override
			public void onSuccess(JSONObject response) {
				setResult(RESET_SUCCESS);
				finish();
			}
			
			@Override
			public void onError(JSONObject response) {
				finish();
			}
		});
	}
	
	public void onResetError() {
		
	}
}
