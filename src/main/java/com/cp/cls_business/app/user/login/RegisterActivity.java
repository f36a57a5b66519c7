/*
 * Drives the sign-up screen: the user enters a phone number, requests an SMS code, fills in code,
 * password, real name and nickname, and submits them once the agreement box is ticked. The code
 * request and the registration are separate POSTs whose JSON replies count as accepted only with a
 * "code" field of 200. An accepted registration is followed by a login with the same phone and
 * password and then by the company-info screen. Returning from that screen, or pressing Back, logs
 * out and ends this screen with RESULT_OK. mResendTime and mTimer share the countdown that keeps
 * the code button disabled after each successful send.
 */
package com.cp.cls_business.app.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cp.base.http.HttpUtils;
import com.cp.base.utils.CommonTimer;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.user.CompanyInfoActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "RegisterActivity";


	/**
	 * Request code for the company-info screen; onActivityResult reacts to this code whatever
	 * result that screen returns.
	 */
	private static final int VALIDATE_COMPANY = 104;

	private Button mRegisterBtn;
	private Button mAuthCodeBtn;
	private CheckBox mAgreeBtn;
	private TextView mSchema;
	
	private EditText mPhone;
	private EditText mAuthCode;
	private EditText mPassword;
	private EditText mRealName;
	private EditText mNickName;
	
	private LoadDialog mLoadDialog;
	
	private int mResendTime;
	/**
	 * Countdown for the code button. onSendSuccess sets mResendTime to 60, so successive refreshes
	 * show "(60)" down to "(1)", and the refresh that finds 0 re-enables the button and stops the
	 * timer. The decrement still runs on that last call, leaving -1 until the next successful send
	 * resets it.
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
		tb.setLeftText("注册");
		tb.setLeftDrawableRes(R.drawable.back);
		// The left button only closes the screen, logging out first if a session exists; unlike
		// Back, it sets no result.
		tb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_btn:
					if (UserCenter.getInstance().isLogin()) {
	                	UserCenter.getInstance().logout();
	                }		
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
		
		mRegisterBtn = (Button) findViewById(R.id.register_btn);
		mAuthCodeBtn = (Button) findViewById(R.id.get_authcode_btn);
		mAgreeBtn = (CheckBox) findViewById(R.id.register_agree_btn);
		mSchema = (TextView) findViewById(R.id.register_schema);
		
		mPhone = (EditText) findViewById(R.id.phone);
		mAuthCode = (EditText) findViewById(R.id.authcode);
		mPassword = (EditText) findViewById(R.id.password);
		mRealName = (EditText) findViewById(R.id.realname);
		mNickName = (EditText) findViewById(R.id.nickname);
		
		//初始化对话框
		mLoadDialog =  new LoadDialog(this);
		mLoadDialog.setMessage("正在注册...");
		
		mRegisterBtn.setOnClickListener(this);
		mAuthCodeBtn.setOnClickListener(this);
		mAgreeBtn.setOnClickListener(this);
		mSchema.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_register);
		
		initViews();
		
		//初始化按钮状态
		check();
	}
	
	/**
	 * Keeps the register button enabled only while the agreement box is ticked; it is called at
	 * start-up and on each tap of the box.
	 */
	public void check() {
		mRegisterBtn.setEnabled(mAgreeBtn.isChecked());
	}
	
	public void sendAuthCode() {
		String phone = mPhone.getText().toString();
		// Accepts 11 digits starting with 13, 15, 17 or 18, or starting with 147; for example
		// 13812345678 passes while 14612345678 fails.
		String reg = "^1[3578]\\d{9}$|^147\\d{8}$";
		if (Pattern.matches(reg, phone)) {
			// The button stays disabled until the countdown ends or onSendError re-enables it, so
			// a second request cannot start while one is in flight.
			mAuthCodeBtn.setEnabled(false);
			
			sendCode(phone);
		}else{
			showToast("手机号码不正确！");
		}
	}
	
	public void sendCode(String phone) {
		String url = Common.getURL("register_send_sms");
		RequestParams params = new RequestParams();
		params.put("mobile", phone);
		
		HttpUtils.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// A 200 in the body starts the countdown, and any other code shows the
					// server's "msg". A missing field falls to the catch, so every path here ends
					// by either starting the countdown or re-enabling the button.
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
				throwable.printStackTrace();
				showToast(R.string.server_error);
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
	
	public void onSendSuccess() {
		showToast("短信已发送，请稍后查收。");
		mResendTime = 60;
		mTimer.start();
	}
	
	public void onSendError() {
		mAuthCodeBtn.setText("重新发送");
		mAuthCodeBtn.setEnabled(true);
	}
	
	public void register() {
		String phone = mPhone.getText().toString();
		String code = mAuthCode.getText().toString();
		String password = mPassword.getText().toString();
		String realname = mRealName.getText().toString();
		String nickname = mNickName.getText().toString();
		//-------------合法性检查
		String reg = "^1[3578]\\d{9}$|^147\\d{8}$";
		if (!Pattern.matches(reg, phone)) {
			showToast("手机号码不正确！");
		}else if (code.length() < 4 ) {
			showToast("手机验证码不正确！");
		}else if (password.length() < 6 || password.length() > 16) {
			showToast("密码格式不正确！");//密码少于6位或多于16位则判定格式错误
		}else if (realname.length()<2) {
			showToast("真实姓名不正确！");
		}else if (nickname.length() < 1) {
			showToast("昵称不能为空！");
		}else{
			doRegister(phone, code, password, realname, nickname);
		}
	}
	
	public void doRegister(final String phone, String code, final String password, String realname, String nickname) {
		// The button stays disabled and the dialog stays shown for the duration of the request.
		// Each callback path below reaches onRegisterSuccess or onRegisterError, which undo both.
		mRegisterBtn.setEnabled(false);
		mLoadDialog.show();
		String url = Common.getURL("register");
		RequestParams params = new RequestParams();
		params.put("mobile", phone);
		params.put("code", code);
		params.put("password", password);
		params.put("realname", realname);
		params.put("nick", nickname);
		
		HttpUtils.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int code = response.getInt("code");
					switch (code) {
					case 200: {
						onRegisterSuccess(phone, password);
						break;
					}
					default:
						showToast(response.getString("msg"));
						onRegisterError();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.server_error);
					onRegisterError();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				showToast(R.string.network_error);
				onRegisterError();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				showToast(R.string.server_error);
				onRegisterError();
			}
		});
	}
	
	public void onRegisterSuccess(String phone, String password) {
		mLoadDialog.dismiss();
		mRegisterBtn.setEnabled(true);
	
		//注册之后登录，跳转到完善资料页面
		LoginUtils.login(phone, password, new LoginUtils.OnLoginListener() {
			@Override
			public void onSuccess(JSONObject response) {
				Intent intent = new Intent(RegisterActivity.this, CompanyInfoActivity.class);
				intent.putExtra("register", true);
				startActivityForResult(intent, VALIDATE_COMPANY);
			}
			@Override
			public void onError(JSONObject response) {
				finish();
			}
		});
	}
	
	public void onRegisterError() {
		mLoadDialog.dismiss();
		mRegisterBtn.setEnabled(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the company-info screen returns, the session opened by the post-registration login
		// is closed and RESULT_OK is reported to the caller.
		if (requestCode == VALIDATE_COMPANY) {
			UserCenter.getInstance().logout();
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here: it logs out and returns RESULT_OK instead of the default finish,
		// while other keys keep their normal handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			UserCenter.getInstance().logout();
			setResult(RESULT_OK);
	        finish();
	        
	        return true;
	    }else{
	    	return super.onKeyDown(keyCode, event);
	    }
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn:
			register();
			break;
		case R.id.register_agree_btn:
			check();
			break;
		case R.id.get_authcode_btn:
			sendAuthCode();
			break;
		default:
			break;
		}
	}
}
