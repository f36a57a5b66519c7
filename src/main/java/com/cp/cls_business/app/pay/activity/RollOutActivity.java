/*
 * Lets the user withdraw part of a balance, passed in as the "money" extra, to a linked Alipay
 * account. On first resume it queries the account: a 200 reply shows it, a 500 reply offers to
 * open PayPasswordActivity for setup, and a 502 reply triggers a relogin and then repeats the
 * request. Confirming an amount runs check(), which opens PayPasswordActivity for the password;
 * its result in onActivityResult leads to rollOut(), which posts the amount and password. The
 * flags isEmpty and isLoadError, the entered price and the password pass are shared across these
 * callbacks, and finish() hands money minus price back to the caller.
 */
package com.cp.cls_business.app.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.base.http.HttpUtils;
import com.cp.base.utils.StringUtils;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.user.login.LoginUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener itself, so both the payment row and the confirm button are routed
 * through onClick.
 */
public class RollOutActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RollOutActivity";
    /**
     * Request codes for child activities; ROLL_OUT and GET_ALIPAY also tell switchRequest which
     * request to repeat after a relogin or a retry prompt.
     */
    private static final int SET_PAY_INFO = 1;
    private static final int SET_ALI_PAY = 2;
    private static final int ROLL_OUT = 3;
    private static final int GET_ALIPAY = 4;

    private TextView mAccount;
    private TextView mMoney;
    private ImageView mGo;
    /**
     * Guards onResume so the account is queried once; returning from a child activity resumes
     * again but must not refetch and reopen the dialogs.
     */
    private boolean firstEnter = true;
    /**
     * Set when the server reports no account (code 500) and cleared when setup returns an account;
     * while it is true, onClick sends the payment row to first-time setup instead of account
     * management.
     */
    private boolean isEmpty = false;
    private boolean isLoadError = false;
    private TextView mRollOutPrice;
    private Button mRollBtn;
    /**
     * money is the balance given by the caller; price is the amount being withdrawn, and finish()
     * subtracts it from money.
     */
    private double money, price;
    private LoadDialog mLoadDialog;

    /**
     * Payment password returned by PayPasswordActivity; rollOut sends no request while it is
     * empty.
     */
    private String pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_roll);
        // Defaults to 0 when the caller sends no balance, so check() rejects every positive
        // amount.
        money = getIntent().getDoubleExtra("money", 0);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        mLoadDialog = new LoadDialog(this);
        mLoadDialog.setMessage("加载中");

        mAccount = (TextView) findViewById(R.id.account);
        mMoney = (TextView) findViewById(R.id.money);
        mGo = (ImageView) findViewById(R.id.go);

        mRollOutPrice = (TextView) findViewById(R.id.roll_out_price);
        mRollBtn = (Button) findViewById(R.id.confirm_roll_out);
        mRollOutPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button follows the text only while an account is loaded and loading has not
                // failed. The button is disabled only when the field is empty.
                if (!isEmpty && !isLoadError) {
                    if (s.length() <= 0) mRollBtn.setEnabled(false);
                    else mRollBtn.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mRollBtn.setOnClickListener(this);
        // The concatenation uses Double's string form, so a balance of 100 shows as 100.0.
        mMoney.setText(money + "");
        findViewById(R.id.pay_item_view).setOnClickListener(this);
    }

    private void initTitleBar() {
        TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
        bar.setLeftDrawableRes(R.drawable.back);
        bar.setLeftText("转出");
        // The listener is set on the whole title bar, so a tap anywhere on it closes the screen.
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoFinish();
            }
        });
    }

    private void gotoFinish() {
        // Dismisses the loading dialog first so it is not left attached to a window that is going
        // away.
        hideLoadDialog();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstEnter) {
            firstEnter = false;
            getAliPay();
        }
    }

    private void getAliPay() {
        showLoadDialog();
        String mURL = Common.getURL("query_alipay");
        HttpUtils.get(mURL, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.e(TAG, response.toString());
                    // Code 200 carries the account in data, 500 means none is set, and 502 means
                    // the session needs a relogin; any other code shows msg and closes the screen
                    // on OK. A missing field throws JSONException and opens the retry prompt
                    // instead.
                    int code = response.getInt("code");
                    switch (code) {
                        case 200:
                            onGetSuccess(response.getString("data"));
                            break;
                        case 500:
                            onGetEmpty();
                            break;
                        case 502:
                            // The loading dialog stays up during the relogin; onReLoginError or
                            // the repeated request hides it.
                            reLogin(GET_ALIPAY);
                            break;
                        default:
                            onCustomError(response.getString("msg"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestError(GET_ALIPAY);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Both failure overloads lead to the same retry prompt for GET_ALIPAY.
                onRequestError(GET_ALIPAY);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onRequestError(GET_ALIPAY);
            }
        });
    }

    private void onGetSuccess(String data) {
        hideLoadDialog();
        // Clearing both flags lets the text watcher drive the confirm button and makes the payment
        // row open account management.
        isEmpty = false;
        isLoadError = false;
        mAccount.setText(data);
    }

    private void onGetEmpty() {
        hideLoadDialog();
        isEmpty = true;
        isLoadError = false;
        // OK starts first-time setup; cancel closes the screen.
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(StringUtils.getString(R.string.set_pay_info_hint));
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                firstSet();
            }

            @Override
            public void OnCancelResult(Bundle bundle) {
                finish();
            }
        });
        dialog.show();
    }

    private void firstSet() {
        Intent intent = new Intent(this, PayPasswordActivity.class);
        // The first flag asks PayPasswordActivity for initial setup; its result comes back under
        // SET_PAY_INFO with the account and, if present, the password.
        intent.putExtra("first", true);
        startActivityForResult(intent, SET_PAY_INFO);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_item_view:
                // The branch follows the two flags: no account leads to setup, a loaded account to
                // management, and a load error to querying again.
                if (isEmpty && !isLoadError) {
                    firstSet();
                } else if (!isEmpty && !isLoadError) {
                    setAlipay();
                } else if (isLoadError) {
                    getAliPay();
                }
                break;
            case R.id.confirm_roll_out:
                check();
                break;
        }
    }

    private void setAlipay() {
        Intent intent = new Intent(this, AlipayManagerActivity.class);
        // Passes the shown account so AlipayManagerActivity can start from it; a changed account
        // comes back under SET_ALI_PAY.
        intent.putExtra("account", mAccount.getText().toString());
        intent.putExtra("isLoad", true);
        startActivityForResult(intent, SET_ALI_PAY);
    }

    private void check() {
        try {
            // Example with money 100: entering 150 is rejected and the field is cleared; 0 or -5
            // is rejected and the field is kept; 30 stores price 30 and asks for the password.
            // Text that is not a number, including an empty field, throws NumberFormatException.
            price = Double.parseDouble(mRollOutPrice.getText().toString());
            if (price > money) {
                showToast("转出金额不能大于实际金额");
                price = 0;
                mRollOutPrice.setText("");
                // Disabling the button directly also covers the case where the text watcher skips
                // its update because of the flags.
                mRollBtn.setEnabled(false);
            } else if (price <= 0) {
                price = 0;
                showToast("转出额度必须大于0");
            } else {
                validate();
            }
        } catch (NumberFormatException e) {
            showToast("数据异常");
            mRollOutPrice.setText("");
            mRollBtn.setEnabled(false);
        }
    }

    private void validate() {
        Intent intent = new Intent(this, PayPasswordActivity.class);
        // The edit flag asks PayPasswordActivity to collect the password; onActivityResult then
        // calls rollOut under ROLL_OUT.
        intent.putExtra("edit", true);
        startActivityForResult(intent, ROLL_OUT);
    }

    /**
     * 申请提现操作
     */
    private void rollOut() {
        // This guard covers calls through switchRequest as well as through onActivityResult, so no
        // request goes out without a password.
        if (TextUtils.isEmpty(pass))
            showToast("提现失败");
        else {
            showLoadDialog();
            String mURL = Common.getURL("draw");
            RequestParams params = new RequestParams();
            // Sends the amount accepted by check() together with the password; a relogin repeats
            // the post with the same two values.
            params.put("money", price);
            params.put("pwd", pass);

            HttpUtils.post(mURL, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        Log.e(TAG, "response: " + response.toString());
                        int code = response.getInt("code");
                        switch (code) {
                            case 200:
                                // The server's msg replaces the default text when present; the
                                // dialog's OK then finishes with money minus price.
                                String s = "转出成功";
                                if (response.has("msg"))
                                    s = response.getString("msg");
                                onRollOutSuccess(s);
                                break;
                            case 502:
                                // After a successful relogin, switchRequest calls rollOut again
                                // and re-posts the same amount.
                                reLogin(ROLL_OUT);
                                break;
                            default:
                                onRollOutError(response.getString("msg"));
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onRollOutError("提现失败");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // Each of the three failure overloads resets price through onRollOutError, so
                    // finish() reports the balance unchanged.
                    onRollOutError("提现失败");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    onRollOutError("提现失败");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    onRollOutError("提现失败");
                }
            });
        }
    }

    private void reLogin(final int code) {
        // code names the request to repeat: on relogin success switchRequest dispatches it, and on
        // failure only a toast is shown and nothing is retried.
        LoginUtils.relogin(new LoginUtils.OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {
                switchRequest(code);
            }

            @Override
            public void onError(JSONObject response) {
                onReLoginError();
            }
        });
    }

    /**
     * 转出重登录错误
     */
    private void onReLoginError() {
        hideLoadDialog();
        showToast("服务器异常,提现失败");
    }

    private void onRollOutSuccess(String msg) {
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(msg);
        // No cancel button is shown; OK closes the screen so the caller receives the reduced
        // balance.
        dialog.setShowCancelButton(false);
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                finish();
            }

            @Override
            public void OnCancelResult(Bundle bundle) {

            }
        });
        dialog.show();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // price stays 0 until check() accepts an amount, and a refused, cancelled or failed
        // withdrawal resets it to 0, so the balance comes back unchanged.
        intent.putExtra("money", money - price);
        // RESULT_OK is set on each call to finish, including back navigation through the title bar
        // and cancelling the setup or retry dialogs.
        setResult(RESULT_OK, intent);
        super.finish();
    }

    private void onRollOutError(String msg) {
        hideLoadDialog();
        // Zeroing price keeps a failed withdrawal from being deducted when the screen later
        // finishes.
        price = 0;
        showToast(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_PAY_INFO) {
            // Setup counts only with RESULT_OK and an account extra; otherwise isEmpty stays true
            // and the row offers setup again.
            if (resultCode == RESULT_OK && data != null && data.hasExtra("account")) {
                mAccount.setText(data.getStringExtra("account"));
                pass = data.hasExtra("password") ? data.getStringExtra("password") : "";
                isEmpty = false;
            }
        } else if (requestCode == SET_ALI_PAY) {
            if (resultCode == RESULT_OK) {
                mAccount.setText(data.getStringExtra("account"));
            }
        } else if (requestCode == ROLL_OUT) {
            // A non-OK result means the password screen was left, so price is reset and the
            // withdrawal is dropped; an OK result with an empty password is handled the same way.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    pass = data.getStringExtra("password");
                    if (TextUtils.isEmpty(pass)) {
                        price = 0;
                        showToast("提现失败,请重试");
                    } else rollOut();
                }
            } else {
                price = 0;
                showToast("已取消提现请求");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showLoadDialog() {
        // The isShowing checks make repeated show and hide calls harmless, such as the repeated
        // request showing the dialog again after a relogin.
        if (mLoadDialog != null && !mLoadDialog.isShowing()) mLoadDialog.show();
    }

    private void hideLoadDialog() {
        if (mLoadDialog != null && mLoadDialog.isShowing()) mLoadDialog.dismiss();
    }

    /**
     * Shows the server's message with only an OK button, which closes the screen.
     */
    private void onCustomError(String msg) {
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(msg);
        dialog.setShowCancelButton(false);
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                finish();
            }

            @Override
            public void OnCancelResult(Bundle bundle) {

            }
        });
        dialog.show();
    }

    private void onRequestError(final int code) {
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        // OK repeats the request named by code through switchRequest; cancel closes the screen.
        dialog.setMessage(StringUtils.getString(R.string.load_error_hint));
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                switchRequest(code);
            }

            @Override
            public void OnCancelResult(Bundle bundle) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Codes other than ROLL_OUT and GET_ALIPAY do nothing here.
     */
    private void switchRequest(int code) {
        switch (code) {
            case ROLL_OUT:
                rollOut();
                break;
            case GET_ALIPAY:
                getAliPay();
                break;
        }
    }
}
