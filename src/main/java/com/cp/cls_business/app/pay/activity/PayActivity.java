/*
 * Lets the user pay for the order passed in as the "bean" extra, either from the account balance
 * or through an external payment that PayUtils runs. On success it returns RESULT_OK with a "msg"
 * extra; otherwise it returns RESULT_CANCELED. On the first resume it loads the balance, and that
 * balance decides whether the balance row can be selected. A balance payment checks whether a pay
 * password exists, gets the password from PayPasswordActivity and posts it with the order. An
 * external payment first fetches an order number from the server. Any request answered with code
 * 502 logs in again and reruns itself, and failures offer a retry dialog keyed by the request
 * tags.
 */
package com.cp.cls_business.app.pay.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.cp.base.http.HttpUtils;
import com.cp.base.utils.StringUtils;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.pay.PayResultInstance;
import com.cp.cls_business.app.pay.PayUtils;
import com.cp.cls_business.app.pay.adapter.PayAdapter;
import com.cp.cls_business.app.pay.bean.PayBean;
import com.cp.cls_business.app.pay.bean.PayType;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.login.LoginUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity {
    private static final String TAG = "PayActivity";
    private PayAdapter mAdapter;
    private ListView mPayList;

    private PayBean mPayBean;
    private LoadDialog mLoadDialog;
    private Button mConfirmBtn;

    /**
     * Index of the selected list row: 0 for the balance, 1 for the external payment, -1 when
     * nothing is chosen; check() dispatches on it.
     */
    private int currentType = -1;
    /**
     * Receives the external payment's outcome; the listener set in initViews re-enables the
     * confirm button and, on success, shows the confirmation dialog.
     */
    private PayResultInstance mPayResult;
    /**
     * Pay password returned by PayPasswordActivity, kept so that a retry or a re-login can resend
     * the balance payment with it.
     */
    private String pass;
    /**
     * Tags naming which request to rerun after a re-login or from the retry dialog; they are
     * passed to switchRequest and onReLoginSuccess, not used as activity request codes.
     */
    private static final int CHECK_PASSWORD = 1;
    private static final int PAY_BALANCE = 2;
    private static final int GET_ORDER_NUMBER = 3;
    private static final int GET_INCOME = 4;
    /**
     * Account balance read from get_income; it stays 0.0 until that request succeeds.
     */
    private double money;
    /**
     * Request code for PayPasswordActivity when no pay password exists yet, while password entry
     * uses the literal 2; it has the same value as CHECK_PASSWORD, but the two are compared in
     * different switches.
     */
    private static final int SET_PAY_INFO = 1;
    /**
     * Makes onResume load the balance only once, so coming back from PayPasswordActivity does not
     * query it again.
     */
    private boolean firstEnter = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // May be null; onResume then shows the order error and closes the activity.
        mPayBean = getIntent().getParcelableExtra("bean");
        initViews();
    }

    private void initTitleBar() {
        TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
        bar.setLeftDrawableRes(R.drawable.back);
        bar.setLeftText(getResources().getString(R.string.select_pay_type));
        // Only the left button, which closes the screen, is handled; other clicks on the bar do
        // nothing.
        bar.setOnClickListener(new View.OnClickListener() {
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
        mPayList = (ListView) findViewById(R.id.pay_list);
        mAdapter = new PayAdapter(this);
        mPayList.setAdapter(mAdapter);
        // Created before the listeners are attached; onGetSuccess later hands it to PayUtils with
        // the numbered order.
        mPayResult = new PayResultInstance(this);
        initData();
        mConfirmBtn = (Button) findViewById(R.id.confirm_pay_btn);
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });
        mPayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id serves both as the adapter index and as the selected type.
                int pos = (int) id;
                Log.e(TAG, "pos:" + pos);
                // Rows that are not allowed ignore taps; the balance row becomes allowed only
                // through update(). Tapping the chosen row clears the choice, otherwise every row
                // is cleared first so that only one stays chosen.
                if (mAdapter.getItem(pos).isAllow()) {
                    if (mAdapter.getItem(pos).isChoose()) {
                        mAdapter.getItem(pos).setIsChoose(false);
                        currentType = -1;
                    } else {
                        mAdapter.setAllChoose(false);
                        mAdapter.getItem(pos).setIsChoose(true);
                        currentType = pos;
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        mPayResult.setListener(new PayResultInstance.OnCallBackListener() {
            @Override
            public void onSuccess(PayBean bean) {
                mConfirmBtn.setEnabled(true);
                onAliPayChargeSuccess("支付宝充值成功");
            }

            @Override
            public void onFailure() {
                mConfirmBtn.setEnabled(true);
            }
        });
    }

    private void initData() {
        // Builds one row per title in select_pay_type, taking the icon at the same index from
        // select_pay_icon with the launcher icon as fallback. Row 0 gets type 1, row 1 gets type 2
        // and any further row keeps type 0; check() acts only on positions 0 and 1.
        String[] titles = getResources().getStringArray(R.array.select_pay_type);
        TypedArray ta = getResources().obtainTypedArray(R.array.select_pay_icon);
        int[] icons = new int[titles.length];
        int n = titles.length;
        for (int i = 0; i < n; i++) {
            icons[i] = ta.getResourceId(i, R.mipmap.ic_launcher);
            PayType item = new PayType(0, icons[i], titles[i], "");
            if (i == 0) {
                item.setType(1);
            } else if (i == 1) {
                item.setType(2);
            }

            mAdapter.addItem(item);
        }
        // The TypedArray is recycled once all resource ids have been read from it.
        ta.recycle();
        mAdapter.notifyDataSetChanged();
    }

    private void check() {
        // Position 0 pays from the balance and position 1 through the external payment; -1 or any
        // other value only shows a prompt to choose a pay type.
        switch (currentType) {
            case 0:
                checkBalance();
                break;

            case 1:
                getOrderNumber();
                break;

            default:
                showToast("请选择支付类型");
                break;
        }
    }

    private void checkBalance() {
        if (mPayBean == null) return;
        try {
            // Example: price "30.5" with money 20.0 shows the insufficient-balance toast, while a
            // price of 20.0 or less goes on to the password step; a price that does not parse
            // shows a retry toast.
            double price = Double.parseDouble(mPayBean.getPrice());
            if (price > money) {
                showToast("支付失败，当前支付金额大于实际余额");
            } else {
                gotoInputPassword();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            showToast("支付失败，请重新试下");
        }
    }

    /**
     * 进入输入密码界面
     */
    private void gotoInputPassword () {
        isExistPassword();
    }

    /**
     * Asks the server whether a pay password is set: code 200 leads to password entry, 500 to the
     * first-time set-up prompt, 502 to a re-login and rerun, and any other code shows the server's
     * msg. A transport failure or an unreadable body opens the retry dialog tagged CHECK_PASSWORD.
     */
    private void isExistPassword() {
        showLoadDialog("加载中");
        final String mURL = Common.getURL("exist_pay_password");
        HttpUtils.get(mURL, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.e(TAG, "response:" + response.toString());
                    int code = response.getInt("code");
                    switch (code) {
                        case 200:
                        case 500:
                            onCheckSuccess(code);
                            break;

                        case 502:
                            reLogin(CHECK_PASSWORD);
                            break;

                        default:
                            onCustomError(response.getString("msg"));
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestError(CHECK_PASSWORD, StringUtils.getString(R.string.load_error_hint));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onRequestError(CHECK_PASSWORD, StringUtils.getString(R.string.load_error_hint));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onRequestError(CHECK_PASSWORD, StringUtils.getString(R.string.load_error_hint));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onRequestError(CHECK_PASSWORD, StringUtils.getString(R.string.load_error_hint));
            }
        });
    }

    /**
     * Shows the server's message with only an OK button, and OK cancels the payment and closes the
     * activity.
     */
    private void onCustomError(String msg) {
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(msg);
        dialog.setShowCancelButton(false);
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                cancel();
            }

            @Override
            public void OnCancelResult(Bundle bundle) {

            }
        });
        dialog.show();
    }

    /**
     * Retry dialog: OK reruns the request named by code through switchRequest, and cancel closes
     * the activity with RESULT_CANCELED.
     */
    private void onRequestError(final int code, String msg) {
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(msg);
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                switchRequest(code);
            }

            @Override
            public void OnCancelResult(Bundle bundle) {
                cancel();
            }
        });
        dialog.show();
    }

    /**
     * Maps a request tag back to its method; PAY_BALANCE resends using the stored pass. A tag not
     * listed does nothing.
     */
    private void switchRequest(int code) {
        switch (code) {
            case CHECK_PASSWORD:
                isExistPassword();
                break;

            case PAY_BALANCE:
                payBalance(pass);
                break;

            case GET_ORDER_NUMBER:
                getOrderNumber();
                break;

            case GET_INCOME:
                queryIncome();
                break;
        }
    }

    /**
     * Keeps the loading dialog up while LoginUtils logs in again; success reruns the tagged
     * request, and failure offers to retry the login itself.
     */
    private void reLogin(final int code) {
        showLoadDialog("加载中");
        LoginUtils.relogin(new LoginUtils.OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {
                onReLoginSuccess(code);
            }

            @Override
            public void onError(JSONObject response) {
                onReLoginError(code, StringUtils.getString(R.string.load_error_hint));
            }
        });
    }

    /**
     * Same mapping as switchRequest; the rerun request calls showLoadDialog again, which only
     * changes the message of the dialog already showing.
     */
    private void onReLoginSuccess(int code) {
        switch (code) {
            case CHECK_PASSWORD:
                isExistPassword();
                break;

            case PAY_BALANCE:
                payBalance(pass);
                break;

            case GET_ORDER_NUMBER:
                getOrderNumber();
                break;

            case GET_INCOME:
                queryIncome();
                break;
        }
    }

    /**
     * OK retries the login with the same tag, and cancel ends the activity.
     */
    private void onReLoginError(final int code, String msg) {
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(msg);
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                reLogin(code);
            }

            @Override
            public void OnCancelResult(Bundle bundle) {
                cancel();
            }
        });
        dialog.show();
    }

    /**
     * Closes with RESULT_CANCELED and no result data.
     */
    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Only codes 200 and 500 arrive here from isExistPassword.
     */
    private void onCheckSuccess(int code) {
        hideLoadDialog();
        if (code == 200) {

            inputPassword();

        } else if (code == 500) {

            firstSet();

        }
    }

    /**
     * OK opens PayPasswordActivity with "first" set, and its result arrives under SET_PAY_INFO;
     * cancel leaves the user on this screen with nothing started.
     */
    private void firstSet() {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(StringUtils.getString(R.string.set_pay_info_hint));
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                Intent intent = new Intent(PayActivity.this, PayPasswordActivity.class);
                intent.putExtra("first", true);
                startActivityForResult(intent, SET_PAY_INFO);
            }

            @Override
            public void OnCancelResult(Bundle bundle) {

            }
        });
        dialog.show();
    }

    /**
     * Opens PayPasswordActivity with "edit" set under request code 2; onActivityResult reads the
     * "password" extra it returns.
     */
    private void inputPassword() {
        Intent intent = new Intent(this, PayPasswordActivity.class);
        intent.putExtra("edit", true);
        startActivityForResult(intent, 2);
    }

    /**
     * Posts the balance payment. A null or empty password, or a missing order, shows the order
     * error and closes with RESULT_CANCELED. On code 200, PayResultInstance.credit receives the
     * order before the activity returns RESULT_OK. Code 502 logs in again and resends, other codes
     * show the server's msg, and failures open the retry dialog with the charge-failure text.
     */
    private void payBalance(String pass) {
        showLoadDialog("处理中");
        if (pass == null || pass.equals("")) {
            errorData();
            return;
        }
        if (mPayBean == null) {
            errorData();
            return;
        }
        String mURL = Common.getURL("pay_from_balance");
        RequestParams params = new RequestParams();
        // mode 0 also sends the count as "times". slrid here comes from the bean's rcid (0: the
        // user's own account).
        params.put("type", mPayBean.getMode());
        params.put("payFreel", mPayBean.getPrice());
        params.put("slrid", mPayBean.getRcid());
        Log.e(TAG, "slrid:" + mPayBean.getRcid());
        if (mPayBean.getMode() == 0) {
            params.put("times", mPayBean.getCount());
        }
        params.put("pwd", pass);
        HttpUtils.post(mURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onRequestError(PAY_BALANCE, StringUtils.getString(R.string.charge_failure_hint));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onRequestError(PAY_BALANCE, StringUtils.getString(R.string.charge_failure_hint));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    switch (code) {
                        case 200:
                            PayResultInstance.credit(mPayBean);
                            chargeSuccess("充值成功");
                            break;

                        case 502:
                            reLogin(PAY_BALANCE);
                            break;

                        default:
                            onCustomError(response.getString("msg"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestError(PAY_BALANCE, StringUtils.getString(R.string.charge_failure_hint));
                }
            }
        });
    }

    /**
     * Used when password entry returns any result other than RESULT_OK; the caller receives
     * RESULT_CANCELED with "交易取消" in the "msg" extra.
     */
    private void onPayCancel() {
        hideLoadDialog();
        Intent intent = new Intent();
        intent.putExtra("msg", "交易取消");
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Shared success exit: closes the activity with RESULT_OK and puts the given text in the "msg"
     * extra.
     */
    private void chargeSuccess(String msg) {
        hideLoadDialog();
        Intent intent = new Intent();
        intent.putExtra("msg", msg);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 支付宝充值成功，弹出提示，确认后返回成功结果并关闭
     */
    private void onAliPayChargeSuccess(String msg) {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(msg);
        dialog.setShowCancelButton(false);
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                // An empty msg is returned here, so the caller gets RESULT_OK with an empty
                // message after this dialog.
                chargeSuccess("");
            }

            @Override
            public void OnCancelResult(Bundle bundle) {

            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing order ends the screen on every resume; otherwise the balance is queried only
        // on the first resume.
        if (mPayBean == null) {
            errorData();
        } else {
            if (firstEnter) {
                queryIncome();
                firstEnter = false;
            }
        }
    }

    /**
     * Shows the invalid-order text and closes the activity with RESULT_CANCELED.
     */
    private void errorData() {
        showToast(R.string.error_pay_order);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Loads the balance from get_income: code 200 stores data.money and refreshes the balance row,
     * 502 logs in again and queries again, and other codes show the server's msg. Failures or a
     * malformed body open the retry dialog tagged GET_INCOME.
     */
    private void queryIncome() {
        showLoadDialog("加载中");
        String mURL = Common.getURL("get_income");
        HttpUtils.get(mURL, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.e(TAG, "response:" + response.toString());
                    int code = response.getInt("code");
                    switch (code) {
                        case 200:
                            JSONObject data = response.getJSONObject("data");
                            money = data.getDouble("money");
                            onLoadSuccess();
                            break;

                        case 502:
                            reLogin(GET_INCOME);
                            break;

                        default:
                            onCustomError(response.getString("msg"));
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestError(GET_INCOME, StringUtils.getString(R.string.load_error_hint));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onRequestError(GET_INCOME, StringUtils.getString(R.string.load_error_hint));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onRequestError(GET_INCOME, StringUtils.getString(R.string.load_error_hint));
            }
        });
    }

    private void onLoadSuccess() {
        hideLoadDialog();
        update(money + "");
    }

    /**
     * Enables the balance row only when money is strictly greater than the price, so with price 30
     * a balance of 30 leaves it disabled and 30.01 enables it. Once the price parses, the row hint
     * shows the balance; an unparsable price leaves the row unchanged.
     */
    private void update(String msg) {
        Log.e(TAG, "update");
        if (mPayBean == null) return;

        try {
            Log.e(TAG, "price:" + mPayBean.getPrice());
            double price = Double.parseDouble(mPayBean.getPrice());
            if (money > price) {
                mAdapter.getItem(0).setIsAllow(true);
            } else {
                mAdapter.getItem(0).setIsAllow(false);
            }
            mAdapter.getItem(0).setHint("可用余额" + money + "元");
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 获取流水号
     */
    public void getOrderNumber() {
        // Requests an order number for the external payment. On code 200 the payment starts
        // through onGetSuccess, 502 logs in again and asks again, other codes show the server's
        // msg, and failures open the retry dialog tagged GET_ORDER_NUMBER.
        showLoadDialog("加载中");
        if (mPayBean != null) {
            String mURL = Common.getURL("get_pay_number");
            RequestParams params = new RequestParams();
            params.put("type", mPayBean.getMode());
            params.put("payFreel", mPayBean.getPrice());
            // A positive rcid is sent as it is; zero or less sends the current user's id instead.
            params.put("slrid", mPayBean.getRcid() > 0 ? mPayBean.getRcid() : UserCenter.getInstance().getUserInfo().getId());
            if (mPayBean.getMode() == 0) {
                params.put("times", mPayBean.getCount());
            }
            HttpUtils.post(mURL, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        int code = response.getInt("code");
                        switch (code) {
                            // The server's order number goes on the bean that is paid and charged.
                            case 200:
                                mPayBean.setNumber(response.getString("data"));
                                onGetSuccess(mPayBean);
                                break;

                            case 502:
                                reLogin(GET_ORDER_NUMBER);
                                break;

                            default:
                                onCustomError(response.getString("msg"));
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onRequestError(GET_ORDER_NUMBER, StringUtils.getString(R.string.load_error_hint));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    onRequestError(GET_ORDER_NUMBER, StringUtils.getString(R.string.load_error_hint));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    onRequestError(GET_ORDER_NUMBER, StringUtils.getString(R.string.load_error_hint));
                }
            });
        }
    }

    /**
     * Stores the numbered order on mPayResult before the PayUtils instance bound to this activity
     * and mPayResult starts the payment with it.
     */
    private void onGetSuccess(PayBean bean) {
        hideLoadDialog();
        mPayResult.setPayBean(bean);
        PayUtils.getInstance(this, mPayResult).pay(bean);
    }

    /**
     * Reuses one LoadDialog; a call while it is already showing only changes its message.
     */
    private void showLoadDialog(String msg) {
        if (mLoadDialog == null) {
            mLoadDialog = new LoadDialog(this);
        }
        mLoadDialog.setMessage(msg);
        if (!mLoadDialog.isShowing()) {
            mLoadDialog.show();
        }
    }

    /**
     * Does nothing when no dialog was ever created or when it is already hidden.
     */
    private void hideLoadDialog() {
        if (mLoadDialog != null) {
            if (mLoadDialog.isShowing()) {
                mLoadDialog.dismiss();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 2 is password entry: OK with data pays from the balance with the returned
        // password, OK without data counts as a bad order, and any other result cancels the
        // payment.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    pass = data.getStringExtra("password");
                    payBalance(pass);
                } else {
                    errorData();
                }

            } else {
                onPayCancel();
            }
        } else if (requestCode == SET_PAY_INFO) {
            if (resultCode == RESULT_OK) {
                pass = data.getStringExtra("password");
                payBalance(pass);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Ends the PayUtils session and clears the order from mPayResult when the screen is
        // destroyed.
        super.onDestroy();
        PayUtils.getInstance(this, mPayResult).exit();
        mPayResult.setPayBean(null);
    }
}
