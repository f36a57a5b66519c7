/*
 * Registration screen that checks the phone number locally before requesting an SMS code, keeping
 * the send button disabled through a countdown driven by mTimer. The register button is enabled
 * only while the agreement box is checked. A valid form is posted, and on server code 200 the same
 * phone and password go through LoginUtils.login. Only a successful login returns REGISTER_SUCCESS
 * to the caller; a failed login just finishes.
 */
package com.cp.cls_business.app.usercenter;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Pattern;

import org.apache.http.Header;
import org.tordero.base.common.CommonTimer;
import org.tordero.base.http.HttpUtils;
import org.tordero.base.widget.TitleBar;
import org.json.JSONObject;

public class RegisterActivity extends BaseUserActivity implements View.OnClickListener {

  private static final String TAG = "RegisterActivity";
  /**
   * Result code 1, read by LoginActivity; any finish without it yields RESULT_CANCELED.
   */
  public static final int REGISTER_SUCCESS = 1;

  private Button     mRegisterBtn;

  private EditText   mPhone;
  private EditText   mAuthCode;
  private Button     mAuthCodeBtn;
  private EditText   mPassword;
  private EditText   mRealName;
  private EditText   mNickName;
  private CheckBox   mAgreeBtn;
  private TextView   mSchema;

  /**
   * Countdown value shared by onSendSuccess, which sets it to 60, and the timer's refresh, which
   * lowers it on each call.
   */
  private int mResendTime;

  private CommonTimer mTimer = new CommonTimer() {
    @Override
    public void refresh() {
      // Trace: starting at 60, the button shows 60, 59 … 1; at 0 it gets its plain label back, is
      // re-enabled and the timer stops, and the trailing decrement leaves -1. Using <= means a
      // value already below zero also ends the countdown.
      if (mResendTime <= 0) {
        mAuthCodeBtn.setText("重新发送");
        mAuthCodeBtn.setEnabled(true);
        stop();
      } else {
        mAuthCodeBtn.setText("重新发送("+mResendTime+")");
      }
      mResendTime--;
    }
  };

  private void initTitleBar() {
    TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
    titleBar.setText("注册");
    titleBar.setLeftDrawableRes(R.drawable.back);
    titleBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.left_btn: {
            RegisterActivity.this.finish();
            break;
          }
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
    // Applied once at creation so the register button matches the checkbox before any click; each
    // checkbox click reapplies it.
    check();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.register_btn: {
        register();
        break;
      }
      case R.id.get_authcode_btn: {
        sendAuthCode();
        break;
      }
      case R.id.register_agree_btn: {
        check();
        break;
      }
    }
  }

  public void check() {
    mRegisterBtn.setEnabled(mAgreeBtn.isChecked());
  }

  public void sendAuthCode() {
    String phone = mPhone.getText().toString();
    // Accepts 11 digits starting with 13, 15, 17 or 18, or starting with 147. For example,
    // 13812345678 passes, while 14612345678 and the 10-digit 1381234567 fail.
    if (Pattern.matches("^1[3578]\\d{9}$|^147\\d{8}$", phone)) {
      // Disabled before the request so repeated taps cannot send twice; only onSendError or the
      // end of the countdown re-enables it.
      mAuthCodeBtn.setEnabled(false);
      sendCode(phone);
    } else {
      showToast("手机号码不正确！");
    }
  }

  public void sendCode(final String phone) {
    String url = Common.getURL("register_send_sms");
    RequestParams params = new RequestParams();
    params.put("mobile", phone);
    HttpUtils.post(url, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          int code = response.getInt("code");
          Log.d(TAG, "code: "+code);
          // Any code other than 200 shows the server's msg. A missing code or msg falls to the
          // catch, and every failure path re-enables the send button through onSendError.
          switch (code) {
            case 200: {
              onSendSuccess();
              break;
            }
            default: {
              showToast(response.getString("msg"));
              onSendError();
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          showToast("未知错误");
          onSendError();
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
        error.printStackTrace();
        showToast("未知错误");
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
    String authcode = mAuthCode.getText().toString();
    String password = mPassword.getText().toString();
    String realname = mRealName.getText().toString();
    String nickname = mNickName.getText().toString();
    // The checks run in order and stop at the first failure, each with its own toast. For example,
    // a valid phone, a 4-character code and the 5-character password abc12 stop at the password
    // check, which accepts only 6 to 16 characters.
    if (!Pattern.matches("^1[3578]\\d{9}$|^147\\d{8}$", phone)) {
      showToast("手机号码不正确！");
    } else if (authcode.length() < 4) {
      showToast("手机验证码不正确！");
    } else if (password.length() < 6 || password.length() > 16) {
      showToast("密码格式不正确！");
    } else if (realname.length() < 2) {
      showToast("真实姓名不正确！");
    } else if (nickname.length() < 1) {
      showToast("昵称不能为空！");
    } else {
      doRegister(phone, authcode, password, realname, nickname);
    }
  }

  public void doRegister(
      final String phone,
      final String authcode,
      final String password,
      final String realname,
      final String nickname) {
    String url = Common.getURL("register");
    RequestParams params = new RequestParams();
    params.put("mobile", phone);
    params.put("code", authcode);
    params.put("password", password);
    params.put("realname", realname);
    params.put("nick", nickname);
    HttpUtils.post(url, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          int code = response.getInt("code");
          Log.d(TAG, "code: "+code);
          switch (code) {
            case 200: {
              // The typed phone and password are reused to log in at once, so the caller gets a
              // logged-in user rather than just a new account.
              onRegisterSuccess(phone, password);
              break;
            }
            default: {
              showToast(response.getString("msg"));
              onRegisterError();
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          showToast("未知错误");
          onRegisterError();
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
        showToast("未知错误");
        onRegisterError();
      }
    });
  }

  public void onRegisterSuccess(String phone, String password) {
    LoginUtils.login(phone, password, new LoginUtils.OnLoginListener() {
      @Override
      public void onSuccess(JSONObject data) {
        RegisterActivity.this.setResult(REGISTER_SUCCESS);
        RegisterActivity.this.finish();
      }

      @Override
      public void onError(JSONObject data) {
        // Finishing without setResult sends RESULT_CANCELED, so LoginActivity stays open for a
        // manual login.
        RegisterActivity.this.finish();
      }
    });
  }

  public void onRegisterError() {

  }
}
