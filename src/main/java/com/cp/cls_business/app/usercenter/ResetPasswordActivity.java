/*
 * Password reset screen that also serves as a change-password screen when started with the
 * change_password extra, which changes only the title. It follows the same flow as registration: a
 * local phone check, then an SMS code request with the send button disabled through a countdown in
 * mTimer, then local checks of the code and password, then a post. On server code 200 it logs in
 * with the new password via LoginUtils.login and returns RESET_SUCCESS only if that login
 * succeeds.
 */
package com.cp.cls_business.app.usercenter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class ResetPasswordActivity extends BaseUserActivity implements View.OnClickListener {

  private static final String TAG = "ResetPasswordActivity";
  /**
   * Result code 1; LoginActivity treats it as a login and closes only if UserCenter then reports
   * one.
   */
  public static final int RESET_SUCCESS = 1;

  private EditText   mPhone;
  private EditText   mAuthCode;
  private Button     mAuthCodeBtn;
  private EditText   mPassword;
  private Button     mResetBtn;
  /**
   * Read from the intent extra in onCreate, defaulting to false; it selects the title text only.
   */
  private boolean  bChangePassword;

  private int mResendTime;

  /**
   * The same countdown as registration: from 60 the label counts down to 1, and at 0 the button is
   * re-enabled and the timer stopped, leaving mResendTime at -1.
   */
  private CommonTimer mTimer = new CommonTimer() {
    @Override
    public void refresh() {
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
    if (bChangePassword) {
      titleBar.setText("修改密码");
    } else {
      titleBar.setText("找回密码");
    }
    titleBar.setLeftDrawableRes(R.drawable.back);
    titleBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.left_btn: {
            ResetPasswordActivity.this.finish();
            break;
          }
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
    // Read before setContentView and initViews because initTitleBar picks the title from this
    // flag.
    bChangePassword = getIntent().getBooleanExtra("change_password", false);
    setContentView(R.layout.activity_reset_password);
    initViews();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.reset_btn: {
        resetPassword();
        break;
      }
      case R.id.get_authcode_btn: {
        sendAuthCode();
        break;
      }
    }
  }

  public void sendAuthCode() {
    String phone = mPhone.getText().toString();
    if (Pattern.matches("^1[3578]\\d{9}$|^147\\d{8}$", phone)) {
      // Disabled until onSendError or the end of the countdown re-enables it, so a pending request
      // cannot be repeated.
      mAuthCodeBtn.setEnabled(false);
      sendCode(phone);
    } else {
      showToast("手机号码不正确！");
    }
  }

  public void sendCode(final String phone) {
    String url = Common.getURL("reset_password_send_sms");
    RequestParams params = new RequestParams();
    params.put("mobile", phone);
    HttpUtils.post(url, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          int code = response.getInt("code");
          // Any non-200 code shows the server's msg. A missing code or msg is caught and shows the
          // generic toast, and every failure path re-enables the send button.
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

  public void resetPassword() {
    String phone = mPhone.getText().toString();
    String authcode = mAuthCode.getText().toString();
    String password = mPassword.getText().toString();
    // Uses the same phone pattern as registration (11 digits starting 13, 15, 17, 18 or 147). The
    // checks stop at the first failure, and the password must be 6 to 16 characters, so 16 passes
    // and 17 fails.
    if (!Pattern.matches("^1[3578]\\d{9}$|^147\\d{8}$", phone)) {
      showToast("手机号码不正确！");
    } else if (authcode.length() < 4) {
      showToast("手机验证码不正确！");
    } else if (password.length() < 6 || password.length() > 16) {
      showToast("密码格式不正确！");
    } else {
      doResetPassword(phone, authcode, password);
    }
  }

  public void doResetPassword(
      final String phone,
      final String authcode,
      final String password) {
    // Only the server can reject a wrong code; locally the authcode just needs 4 or more
    // characters, so abcd passes.
    String url = Common.getURL("reset_password");
    RequestParams params = new RequestParams();
    params.put("mobile", phone);
    params.put("code", authcode);
    params.put("password", password);
    HttpUtils.post(url, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          int code = response.getInt("code");
          switch (code) {
            case 200: {
              // Logs in with the new password so that LoginActivity, on RESET_SUCCESS, finds a
              // logged-in user and closes.
              onRsetSuccess(phone, password);
              break;
            }
            default: {
              showToast(response.getString("msg"));
              onResetError();
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          showToast("未知错误");
          onResetError();
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
        showToast("未知错误");
        onResetError();
      }
    });
  }

  public void onRsetSuccess(String phone, String password) {
    LoginUtils.login(phone, password, new LoginUtils.OnLoginListener() {
      @Override
      public void onSuccess(JSONObject data) {
        ResetPasswordActivity.this.setResult(RESET_SUCCESS);
        ResetPasswordActivity.this.finish();
      }

      @Override
      public void onError(JSONObject data) {
        // Without setResult the caller gets RESULT_CANCELED and the login screen stays open.
        ResetPasswordActivity.this.finish();
      }
    });
  }

  public void onResetError() {

  }
}
