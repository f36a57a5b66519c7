/*
 * Lets the user bind or change the Alipay account, which is entered as a mobile number. The intent
 * extras choose the mode. A "password" extra means a first binding sent to bind_alipay together
 * with that password. Without it the account is updated through update_pay, and unless "isLoad" is
 * true the current account is fetched from query_alipay. Each request shows the load dialog and
 * branches on the reply code. Code 200 succeeds. Code 502 logs in again and replays the same
 * request. Any other code shows the server's "msg" and closes the screen. Unreadable replies and
 * HTTP failures offer a retry. A successful save returns RESULT_OK with an "account" extra, and a
 * cancel returns RESULT_CANCELED.
 */
package com.cp.cls_business.app.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cp.base.http.HttpUtils;
import com.cp.base.utils.StringUtils;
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

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayManagerActivity extends BaseActivity implements View.OnClickListener {

    private EditText mAccount;
    private LoadDialog mLoadDialog;
    private Button mSave;
    private static final String TAG = "AlipayManagerActivity";
    /**
     * Request identifiers that switchRequest maps back to a request, so a relogin or a retry
     * replays the call that failed. onRequestError receives the same values as literals 1, 2 and
     * 3.
     */
    private static final int UPDATE_ACCOUNT = 1;
    private static final int SAVE_ACCOUNT = 2;
    private static final int GET_ACCOUNT = 3;

    /**
     * Account passed in by the caller. It is shown only as a hint, so the field stays empty until
     * the user types or the query fills it.
     */
    private String account;
    /**
     * Decided in onResume. It makes save() bind the account instead of updating it.
     */
    private boolean first = false;
    private boolean isLoadError;
    /**
     * When true, onResume does not fetch the current account from the server.
     */
    private boolean isLoad;
    /**
     * Sent only with a first binding. Its presence is what selects binding over updating.
     */
    private String pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_alipay);
        account = getIntent().getStringExtra("account");
        isLoad = getIntent().getBooleanExtra("isLoad",false);
        pass = getIntent().getStringExtra("password");
        initViews();
    }

    private void initViews() {
        mAccount = (EditText)findViewById(R.id.account);
        mLoadDialog = new LoadDialog(this);
        mLoadDialog.setMessage("加载中");
        // Only a non-empty account becomes the hint. check() reads the field's text and never the
        // hint.
        if(account != null && !account.equals("")) {
            mAccount.setHint(account);
        }
        mSave = (Button)findViewById(R.id.save);
        mSave.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case  R.id.back_btn :
                // onBackPressed is overridden to do nothing, so this button is how the user leaves
                // without saving. It closes any open load dialog first.
                gotoFinish();
                break;
            case R.id.save:
                save();
                break;
        }
    }

    private void gotoFinish(){
        hideLoadDialog();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A password extra means the account is being bound for the first time
        if(!TextUtils.isEmpty(pass)){
            first = true;
        } else {
            // This runs on every resume, so coming back to the screen fetches the account again,
            // and the reply overwrites whatever was typed.
            if(!isLoad) {
                queryAccount();
            }
        }
    }

    private void queryAccount() {
        showLoadDialog();
        String mURL = Common.getURL("query_alipay");
        HttpUtils.get(mURL,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.e(TAG,response.toString());
                    int code = response.getInt("code");
                    switch (code){
                        case 200:
                            // On code 200 the "data" string is placed in the field as editable
                            // text.
                            onGetSuccess(response.getString("data"));
                            break;
                        case 502:
                            // Code 502 is treated as an expired login. reLogin logs in again and
                            // then repeats this query.
                            reLogin(GET_ACCOUNT);
                            break;
                        default:
                            onCustomError(response.getString("msg"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 3 equals GET_ACCOUNT, so the retry dialog's OK runs queryAccount again.
                    onRequestError(3, StringUtils.getString(R.string.load_error_hint));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onRequestError(3, StringUtils.getString(R.string.load_error_hint));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onRequestError(3, StringUtils.getString(R.string.load_error_hint));
            }
        });
    }

    private void onGetSuccess(String data) {
        hideLoadDialog();
        mAccount.setText(data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * The empty body swallows the system back key, so the screen closes only through its own
     * button, a save or a cancel.
     */
    @Override
    public void onBackPressed() {
    }

    private void save(){
        // Validation runs before any request. When it fails, nothing is sent and the screen stays
        // open.
        if(check()){
            if(first) {
                saveToServer();
            }else{
                updateToServer();
            }
        }
    }

    // The account must be a mainland mobile number
    private boolean check() {
        // The whole text must be 11 digits. "13812345678" passes the first alternative and
        // "14712345678" passes the second. "14912345678" and "12012345678" fail both.
        if(!Pattern.matches("^1[3578]\\d{9}$|^147\\d{8}$", mAccount.getText().toString())){
            showToast("手机号码不正确！");
            return false;
        }
        return true;
    }

    private void saveToServer() {
        showLoadDialog();
        String mURL = Common.getURL("bind_alipay");
        RequestParams params = new RequestParams();
        params.put("alipayNo",mAccount.getText().toString());
        // Only the binding request carries the password; updateToServer sends the number alone.
        params.put("password",pass);
        HttpUtils.post(mURL,params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    switch (code){
                        case 200:
                            saveSuccess();
                            break;
                        case 502: //需重新登陆
                            reLogin(SAVE_ACCOUNT);
                            break;
                        default:
                            onCustomError(response.getString("msg"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 2 equals SAVE_ACCOUNT, so a retry calls saveToServer again with the same
                    // field text and password.
                    onRequestError(2, StringUtils.getString(R.string.save_failure_hint));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onRequestError(2, StringUtils.getString(R.string.save_failure_hint));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onRequestError(2, StringUtils.getString(R.string.save_failure_hint));
            }
        });
    }

    /**
     * Binding and updating both end here. The caller receives the typed number, not the hint it
     * passed in.
     */
    private void saveSuccess(){
        hideLoadDialog();
        Intent intent = new Intent();
        intent.putExtra("account",mAccount.getText().toString());
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    private void updateToServer() {
        showLoadDialog();
        String mURL = Common.getURL("update_pay");
        RequestParams params = new RequestParams();
        params.put("alipayNo",mAccount.getText().toString());
        HttpUtils.post(mURL,params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.e(TAG,"response:"+response.toString());
                    int code = response.getInt("code");
                    switch (code){
                        case 200:
                           saveSuccess();
                            break;
                        case 502:
                            reLogin(UPDATE_ACCOUNT);
                            break;
                        default:
                            onCustomError(response.getString("msg"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 1 equals UPDATE_ACCOUNT, so a retry posts the field's current text again.
                    onRequestError(1, StringUtils.getString(R.string.save_failure_hint));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onRequestError(1, StringUtils.getString(R.string.save_failure_hint));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onRequestError(1, StringUtils.getString(R.string.save_failure_hint));
            }
        });
    }

    /**
     * The isShowing check stops a second show when a retried or replayed request starts while the
     * dialog is already up.
     */
    private void showLoadDialog(){
        if(mLoadDialog != null && !mLoadDialog.isShowing()){
            mLoadDialog.show();
        }
    }

    /**
     * Safe to call on every outcome path, because it dismisses only a dialog that is showing.
     */
    private void hideLoadDialog(){
        if(mLoadDialog != null && mLoadDialog.isShowing()){
            mLoadDialog.dismiss();
        }
    }

    /**
     * code is captured so that a successful relogin replays exactly the request that got 502,
     * through switchRequest.
     */
    private void reLogin(final int code) {
        LoginUtils.relogin(new LoginUtils.OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {
                switchRequest(code);
            }

            @Override
            public void onError(JSONObject response) {
                onReLoginError(code);
            }
        });
    }

    /**
     * OK here retries the login, not the request; the request runs again only after the login
     * succeeds. Cancel closes the screen with RESULT_CANCELED.
     */
    private void onReLoginError(final int code){
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(StringUtils.getString(R.string.save_failure_hint));
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle args) {
                reLogin(code);
            }

            @Override
            public void OnCancelResult(Bundle args) {
                cancel();
            }
        });
        dialog.show();
    }


    /**
     * A code that is not one of the three constants does nothing, which leaves the screen idle
     * with the dialog hidden.
     */
    private void switchRequest(int code){
        switch (code){
            case UPDATE_ACCOUNT:
                updateToServer();
                break;
            case SAVE_ACCOUNT:
                saveToServer();
                break;
            case GET_ACCOUNT:
                queryAccount();
                break;
        }
    }

    /**
     * Used for unreadable replies and HTTP failures. OK replays the request through switchRequest,
     * and Cancel leaves with RESULT_CANCELED.
     */
    private void onRequestError(final int code, String msg){
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(msg);
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle args) {
               switchRequest(code);
            }

            @Override
            public void OnCancelResult(Bundle args) {
                cancel();
            }
        });
        dialog.show();
    }

    private void onCustomError(String msg){
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(msg);
        // Only OK is offered, so a server-reported error cannot be retried from here. Pressing OK
        // closes the screen.
        dialog.setShowCancelButton(false);
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle args) {
                cancel();
            }

            @Override
            public void OnCancelResult(Bundle args) {
            }
        });
        dialog.show();
    }

    private void cancel() {
        // Tells the caller that no account was saved, with no data attached.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
