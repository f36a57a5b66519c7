/*
 * Signs the user in with an account and password, either typed in or prefilled from the stored
 * UserInfo. It can also sign in again silently when started with an "activity" extra naming a
 * screen to open afterwards. A typed login is checked for empty fields; resetConfig then either
 * logs in at once or, when the account differs from the stored one, clears the cache on a worker
 * thread and resumes through LoginHandler on the main thread. doLogin keeps a progress dialog up
 * for at least MIN_LOGIN_TIME, and checkLogin finishes with a result code once UserCenter reports
 * a login. Register and reset-password screens are started for result and end this screen the same
 * way when they return LOGIN_SUCCESS.
 */
package com.cp.cls_business.app.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cp.base.utils.CacheUtils;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfo;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    /**
     * Message code that LoginHandler turns into doLogin once the cache has been cleared.
     */
    private static final int CLEAR_SUCCESS = 3;

    /**
     * Result codes passed to setResult. LOGIN_SUCCESS is also the result code expected back from
     * the register and reset-password screens.
     */
    public final static int LOGIN_SUCCESS = 1;
    public final static int REGISTER_SUCCESS = 2;

    /**
     * Request codes for the two child screens, matched in onActivityResult.
     */
    public final static int REGISTER_ACTION = 1;
    public final static int RESET_PASSWORD_ACTION = 2;

    private EditText mAccount;
    private EditText mPassword;

    /**
     * Account stored from an earlier login, or null if none; resetConfig compares the typed
     * account with it.
     */
    private String phone;
    private String account;
    private String password;

    private Handler mHandler;

    /**
     * Class name taken from the "activity" extra; a non-empty value switches on the silent
     * re-login path.
     */
    private String clsName;

    private LoadDialog loadDialog;

    private boolean isRelogin;

    /**
     * Minimum time in milliseconds that the progress dialog stays up, so a fast response does not
     * just flash it.
     */
    private final static int MIN_LOGIN_TIME = 1500;
    private long starttime;

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setText("登录");
        titleBar.setLeftDrawableRes(R.drawable.back);
        titleBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        initTitleBar();
        mAccount = (EditText) findViewById(R.id.account);
        mPassword = (EditText) findViewById(R.id.password);
        UserInfo userInfo = UserCenter.getInstance().getUserInfo();
        if (userInfo != null) {
            phone = userInfo.getAccount();
            mAccount.setText(phone);
            mPassword.setText(userInfo.getPassword());
        }
        loadDialog = new LoadDialog(this);
        loadDialog.setMessage("登录中...");

        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.forget_layout).setOnClickListener(this);
        findViewById(R.id.register_layout).setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();

        // Created before the delayed runnable below is posted through it.
        mHandler = new LoginHandler(this);

        Intent intent = getIntent();
        if (intent != null) {
            clsName = intent.getStringExtra("activity");
            isRelogin = !TextUtils.isEmpty(clsName);
        }

        // The re-login starts 10 ms later on the main thread, not inside onCreate itself. On
        // success, the named class is loaded with Class.forName and opened, and this screen
        // closes. If the class cannot be found, the error is only logged and the screen stays
        // open.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRelogin) {
                    LoginUtils.relogin(new LoginUtils.OnLoginListener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                Intent intent = new Intent(LoginActivity.this, Class.forName(clsName));
                                startActivity(intent);
                                finish();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(JSONObject response) {
                            showToast("登录失败");
                        }
                    });
                }
            }
        }, 10);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn://登录
                login();
                break;
            case R.id.forget_layout:
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivityForResult(intent, RESET_PASSWORD_ACTION);
                break;
            case R.id.register_layout:
                Intent registerIntent = new Intent(LoginActivity.this, MainRegisterActivity.class);
                startActivityForResult(registerIntent, REGISTER_ACTION);
                break;
        }
    }

    public void login() {
        account = mAccount.getText().toString();
        password = mPassword.getText().toString();
        if (account.isEmpty()) {
            showToast("帐号不能为空");
        } else if (password.isEmpty()) {
            showToast("密码不能为空");
        } else {
            resetConfig();
        }
    }

    /**
     * 账号变化时先清除缓存再登录
     */
    public void resetConfig() {
        // When phone is null (no stored user), equals returns false, so the cache is cleared
        // before any first login. CacheUtils.clearAllData runs off the main thread, and the
        // handler message brings control back to the main thread for doLogin.
        if (account.equals(phone)) {
            doLogin();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CacheUtils.clearAllData();
                    mHandler.sendEmptyMessage(CLEAR_SUCCESS);
                }
            }).start();
        }
    }

    public void doLogin() {
        // starttime is read again in the success callback to work out how long the dialog must
        // still stay up.
        starttime = System.currentTimeMillis();
        showLoadDialog();
        LoginUtils.login(account, password, new LoginUtils.OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {
                long endtime = System.currentTimeMillis();
                // Example: a reply after 400 ms waits 1500 - 400 = 1100 ms more before dismissing,
                // while a reply after 1600 ms dismisses at once. At exactly 1500 ms the else
                // branch posts with a delay of 0.
                if (endtime - starttime > MIN_LOGIN_TIME) {
                    loadDialog.dismiss();
                    checkLogin(LOGIN_SUCCESS);
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadDialog.dismiss();
                            checkLogin(LOGIN_SUCCESS);
                        }
                    }, starttime + MIN_LOGIN_TIME - endtime);
                }
            }

            @Override
            public void onError(JSONObject response) {
                // Shows the server's msg text when an error body exists. A body without a msg
                // field throws and falls back to the generic message.
                try {
                    loadDialog.dismiss();
                    if (response != null) {
                        showToast(response.getString("msg"));
                    } else {
                        showToast("登录失败，请重新试下");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("登录失败，请重新试下");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both child screens report success with LOGIN_SUCCESS. After registration, this screen
        // passes REGISTER_SUCCESS to its own caller instead.
        switch (requestCode) {
            case REGISTER_ACTION:
                if (resultCode == LOGIN_SUCCESS) {
                    checkLogin(REGISTER_SUCCESS);
                }
                break;
            case RESET_PASSWORD_ACTION:
                if (resultCode == LOGIN_SUCCESS) {
                    checkLogin(LOGIN_SUCCESS);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing unless UserCenter already holds a login, so the screen stays open if the login
     * state was not set. Otherwise it syncs UserCenter, sets res as the result code and finishes.
     */
    public void checkLogin(int res) {
        if (UserCenter.getInstance().isLogin()) {
            UserCenter.sync();
            setResult(res);
            finish();
        }
    }

    /**
     * Holds the activity through a WeakReference so a queued message does not keep it alive. If
     * the activity has been collected, CLEAR_SUCCESS is dropped and no login runs.
     */
    private static class LoginHandler extends Handler {

        WeakReference<LoginActivity> activitys;

        public LoginHandler(LoginActivity activity) {
            activitys = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginActivity activity = activitys.get();
            switch (msg.what) {
                case CLEAR_SUCCESS:
                    if (activity != null) {
                        activity.doLogin();
                    }
                    break;
            }
        }
    }

    @Override
    public void finish() {
        // Dismisses a showing dialog before the activity goes away; this also covers checkLogin
        // finishing from inside the delayed runnable.
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
        super.finish();
    }

    private void showLoadDialog() {
        // Skips showing when the activity is already finishing or the dialog is already up.
        if (!isFinishing() && loadDialog != null && !loadDialog.isShowing()) {
            loadDialog.show();
        }
    }
}
