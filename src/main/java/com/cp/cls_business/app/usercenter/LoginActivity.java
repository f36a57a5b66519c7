/*
 * Login screen that checks the typed account and password, submits them through LoginUtils.login
 * and closes with a result code once UserCenter reports a login. The title bar's right text opens
 * RegisterActivity and the forgot-password link opens ResetPasswordActivity, both for a result.
 * onActivityResult maps their success codes into checkLogin, so a registration or reset that
 * already logged in also closes this screen. checkLogin is the only place that sets a result and
 * finishes.
 */
package com.cp.cls_business.app.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cp.cls_business.R;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfo;

import org.tordero.base.widget.TitleBar;
import org.json.JSONObject;

public class LoginActivity extends BaseUserActivity implements View.OnClickListener {

  private static final String TAG = "LoginActivity";
  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult.
   */
  public static final int REGISTER_ACTION = 1;
  public static final int RESET_PASSWORD_ACTION = 2;
  /**
   * Result codes handed to this screen's caller. The child screens all use 1 for success, so a
   * registration reaches the caller as 2 rather than 1.
   */
  public static final int LOGIN_SUCCESS = 1;
  public static final int REGISTER_SUCCESS = 2;

  private EditText   mAccount;
  private EditText   mPassword;
  private Button     mLoginBtn;
  private TextView   mForgetPasswordText;

  private void initTitleBar() {
    TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
    titleBar.setText("登录");
    titleBar.setRightText("注册");
    titleBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (v.getId()) {
        case R.id.right_text: {
          Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
          LoginActivity.this.startActivityForResult(intent, REGISTER_ACTION);
          break;
        }
        }
      }
    });
  }

  private void initViews() {
    initTitleBar();

    mAccount = (EditText) findViewById(R.id.account);
    mPassword = (EditText) findViewById(R.id.password);
    mLoginBtn = (Button) findViewById(R.id.login_btn);
    mForgetPasswordText = (TextView) findViewById(R.id.forget_password_text);

    mLoginBtn.setOnClickListener(this);
    mForgetPasswordText.setOnClickListener(this);

    // Both fields are filled from stored user info when there is any, so a saved account needs no
    // retyping.
    UserInfo account = UserCenter.getInstance().getUserInfo();
    if (account != null) {
      mAccount.setText(account.getAccount());
      mPassword.setText(account.getPassword());
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    initViews();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.login_btn:
        login();
        break;
      case R.id.forget_password_text: {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        this.startActivityForResult(intent, RESET_PASSWORD_ACTION);
        break;
      }
    }
  }

  public void login() {
    String account = mAccount.getText().toString();
    String password = mPassword.getText().toString();
    // The checks run in order, so with both fields blank only the account toast shows; no format
    // check happens before the request.
    if (account.isEmpty()) {
      showToast("帐号不能为空");
    } else if (password.isEmpty()) {
      showToast("密码不能为空");
    } else {
      doLogin(account, password);
    }
  }

  public void doLogin(final String account, final String password) {
    LoginUtils.login(account, password, new LoginUtils.OnLoginListener() {
      @Override
      public void onSuccess(JSONObject data) {
        checkLogin(LOGIN_SUCCESS);
        System.out.println(data.toString());
      }

      @Override
      public void onError(JSONObject data) {
        // Catching Exception rather than JSONException also covers a null data and a missing msg
        // key; both fall back to the generic toast.
        try {
          LoginActivity.this.showToast(data.getString("msg"));
        } catch (Exception e) {
          e.printStackTrace();
          showToast("未知错误");
        }
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REGISTER_ACTION: {
        // A child that finishes without setResult returns RESULT_CANCELED (0), which never equals
        // these codes of 1, so this screen stays open.
        if (resultCode == RegisterActivity.REGISTER_SUCCESS) {
          checkLogin(REGISTER_SUCCESS);
        }
        break;
      }
      case RESET_PASSWORD_ACTION: {
        if (resultCode == ResetPasswordActivity.RESET_SUCCESS) {
          checkLogin(LOGIN_SUCCESS);
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void checkLogin(int success_code) {
    if (UserCenter.getInstance().isLogin()) {
      UserCenter.sync();
      setResult(success_code);
      finish();
    }
  }
}
