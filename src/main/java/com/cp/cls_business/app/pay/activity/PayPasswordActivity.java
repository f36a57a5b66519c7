/*
 * Runs a six-digit keypad screen that sets, checks or changes a payment password, picking its mode
 * from the "first" and "edit" intent extras. Each key press goes through parseNumber into mWords
 * and one of the six boxes, and the sixth digit calls save(), which hashes the digits with
 * MD5Utils. In first mode the hash is passed to AlipayManagerActivity. Otherwise it is posted to
 * the "validate_password" endpoint; in edit mode a match returns the hash, while in update mode it
 * clears the boxes, sets isReset, and the next six digits are posted to "update_pay". A server
 * code of 502 triggers LoginUtils.relogin and then repeats the same request.
 */
package com.cp.cls_business.app.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cp.base.http.HttpUtils;
import com.cp.base.utils.MD5Utils;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付密码管理
 */
public class PayPasswordActivity extends BaseActivity implements View.OnClickListener {

    public static final int MAX_NUMBER_SIZE = 10;
    public static final int MAX_PASSWORD_LENGTH = 6;
    /**
     * Request code for the AlipayManagerActivity launch; onActivityResult acts only on this code.
     */
    private static final int SET_ALIPAY_CODE = 1;
    /**
     * VALIDATE_PASSWORD and SAVE_PASSWORD are passed to reLogin so that onReLoginSuccess knows
     * which request to send again.
     */
    private static final int VALIDATE_PASSWORD = 11;//再次认证
    private static final int SAVE_PASSWORD = 12;//保存到服务器
    private static final String TAG = "PayPasswordActivity";
    /**
     * 标题栏
     */
    private TitleBar mBar;
    /**
     * 提示
     */
    private TextView mHint;
    /**
     * 密码控件
     */
    private List<TextView> mPasswords;
    /**
     * 按钮
     */
    private List<TextView> mNumbers;
    /**
     * MD5加密
     */
    private String md5Pass;
    /**
     * 是否为正在输入的首次密码
     */
    private boolean firstEnter = true;
    /**
     * 已输入的数字
     */
    private List<Integer> mWords;
    /**
     * 当前的密码长度
     */
    private int clen;
    /**
     * 是否首次输入
     */
    private boolean first = false;
    /**
     * 数字键盘
     */
    private View mKeyView;

    /**
     * Created in initViews; showLoadDialog and hideLoadDialog both check it for null, so calls
     * made before onCreate do nothing.
     */
    private LoadDialog mLoadDialog;

    /**
     * 是否为请求支付密码
     */
    private boolean isEdit = false;
    /**
     * 是否已验证旧密码,正在设置新密码
     */
    private boolean isReset = false;

    /**
     * Fields are set up here rather than in onCreate, so the lists exist before initPasswordWidget
     * fills mPasswords.
     */
    public PayPasswordActivity() {
        mPasswords = new ArrayList<>();
        mNumbers = new ArrayList<>();
        mWords = new ArrayList<>(MAX_PASSWORD_LENGTH);
        first = false;
        clen = 0;
        isEdit = false;
        isReset = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_pay);
        // With neither extra set, the screen runs in update mode: check the old password, then set
        // a new one.
        first = getIntent().getBooleanExtra("first", false);
        isEdit = getIntent().getBooleanExtra("edit", false);
        initViews();
    }

    private void initViews() {
        mBar = (TitleBar) findViewById(R.id.title_bar);
        mBar.setLeftDrawableRes(R.drawable.back);
        mHint = (TextView) findViewById(R.id.set_hint);
        // The listener is on the whole title bar, and only a click whose view id is left_btn
        // closes the screen.
        mBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.left_btn:
                        PayPasswordActivity.this.gotoFinish();
                        break;
                    default:
                        break;
                }
            }
        });
        mLoadDialog = new LoadDialog(this);
        mLoadDialog.setMessage("加载中");
        // "first" wins over "edit" when both extras are true; only the title and hint text differ
        // between modes here.
        if (first) {
            this.setEmptyView();
        } else {
            if (isEdit) {
                this.setEditView();
            } else {
                this.setUpdateView();
            }
        }
        initPasswordWidget();
        initKeyBoard();
    }

    private void gotoFinish() {
        hideLoadDialog();
        finish();
    }

    private void setUpdateView() {
        mBar.setLeftText(getResources().getString(R.string.update_pay_password));
        mHint.setText(R.string.input_old_pay_password);
    }

    private void setEditView() {
        mBar.setLeftText(getResources().getString(R.string.request_pay_password));
        mHint.setText(R.string.request_pay_password_hint);
    }

    private void setEmptyView() {
        mBar.setLeftText(getResources().getString(R.string.set_pay_password));
        mHint.setText(R.string.input_pay_password);
    }

    /**
     * Collects the TextView children in layout order, so child i shows digit i+1. notifyPassword
     * indexes this list up to position 5, so the layout must hold at least six TextView children.
     */
    private void initPasswordWidget() {
        LinearLayout mPasswordLayout = (LinearLayout) findViewById(R.id.number_password);
        int len = mPasswordLayout.getChildCount();
        for (int i = 0; i < len; i++) {
            if (mPasswordLayout.getChildAt(i) instanceof TextView) {
                mPasswords.add((TextView)mPasswordLayout.getChildAt(i));
            }
        }
        // Tapping any password box reopens the keypad after it was hidden with number_hide.
        findViewById(R.id.password_1).setOnClickListener(this);
        findViewById(R.id.password_2).setOnClickListener(this);
        findViewById(R.id.password_3).setOnClickListener(this);
        findViewById(R.id.password_4).setOnClickListener(this);
        findViewById(R.id.password_5).setOnClickListener(this);
        findViewById(R.id.password_6).setOnClickListener(this);
    }

    private void initKeyBoard() {
        mKeyView = findViewById(R.id.number_key_board);
        findViewById(R.id.number_0).setOnClickListener(this);
        findViewById(R.id.number_1).setOnClickListener(this);
        findViewById(R.id.number_2).setOnClickListener(this);
        findViewById(R.id.number_3).setOnClickListener(this);
        findViewById(R.id.number_4).setOnClickListener(this);
        findViewById(R.id.number_5).setOnClickListener(this);
        findViewById(R.id.number_6).setOnClickListener(this);
        findViewById(R.id.number_7).setOnClickListener(this);
        findViewById(R.id.number_8).setOnClickListener(this);
        findViewById(R.id.number_9).setOnClickListener(this);
        findViewById(R.id.number_hide).setOnClickListener(this);
        findViewById(R.id.number_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.number_hide:
                this.hide();
                break;
            case R.id.number_1:
            case R.id.number_2:
            case R.id.number_3:
            case R.id.number_4:
            case R.id.number_5:
            case R.id.number_6:
            case R.id.number_7:
            case R.id.number_8:
            case R.id.number_9:
            case R.id.number_0:
                // The digit is read from the button's own text, not its id, so each number
                // button's label must be a single digit.
                if (v instanceof TextView) {
                    parseNumber(((TextView) v).getText().toString());
                } else {
                    this.showToast("程序异常");
                    cancel();
                }
                break;
            case R.id.number_delete:
                delete();
                break;
            case R.id.password_1:
            case R.id.password_2:
            case R.id.password_3:
            case R.id.password_4:
            case R.id.password_5:
            case R.id.password_6:
                this.open();
                break;
            default:
                break;
        }
    }

    /**
     * mWords.remove gets an int here, so it removes by index (the last digit), not by value.
     * notifyPassword("") runs before clen is decremented, so it clears box clen-1, the box that
     * held that digit.
     */
    private synchronized void delete() {
        if (clen > 0) {
            mWords.remove(clen - 1);
            this.notifyPassword("");
            clen--;
        }
    }

    /**
     * Extra presses after the sixth digit are ignored, so one completed entry triggers save() only
     * once until reset() sets clen back to 0.
     */
    private synchronized void parseNumber(String number) {
        if (clen != MAX_PASSWORD_LENGTH) {
            // Anything other than exactly one character, or a character Integer.parseInt rejects,
            // ends the screen with RESULT_CANCELED.
            if (number == null || number.length() != 1) {
                this.showToast("程序异常");
                cancel();
            } else {
                try {
                    int n = Integer.parseInt(number);
                    mWords.add(n);
                    // clen is raised before notifyPassword, so the digit lands in box clen-1; the
                    // first digit, for example, goes to box 0.
                    clen++;
                    this.notifyPassword(number);
                } catch (NumberFormatException e) {
                    this.showToast("程序异常");
                    cancel();
                }
            }
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    /**
     * delete passes an empty string to clear a box, and parseNumber passes the digit. Because clen
     * is at least 1 on both paths, clen-1 is a valid index.
     */
    private synchronized void notifyPassword(String number) {
        if (clen >= 0 && clen <= MAX_PASSWORD_LENGTH) {
            mPasswords.get(clen - 1).setText(number);
        }
        // Reaching the sixth digit starts save() at once, without a confirm button.
        if (clen == MAX_PASSWORD_LENGTH) {
            this.save();
        }
    }

    /**
     * The digits are joined with no separator, so entering 1,2,3,4,5,6 gives "123456", which is
     * then hashed. Only md5Pass, never the raw digits, is sent or returned.
     */
    private void save() {
        StringBuilder builder = new StringBuilder();
        for (Integer n : mWords) {
            builder.append(n);
        }
        md5Pass = MD5Utils.getStringMD5(builder.toString());
        if (md5Pass == null) {
            this.showToast("程序异常");
            this.cancel();
        } else {
            // isReset is checked first because it is only set in update mode after the old
            // password has matched; the next six digits are then the new password.
            if (isReset) {//重置密码保存到服务器
                saveToServer();
            } else if (first) {
                this.setAliPay();
            } else {
                this.validate();
            }
        }
    }

    private void setAliPay() {
        Intent intent = new Intent(this, AlipayManagerActivity.class);
        // Passes the hash, not the digits, to AlipayManagerActivity.
        intent.putExtra("password", md5Pass);
        startActivityForResult(intent, SET_ALIPAY_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for this request finishes the screen. RESULT_OK forwards the hash and the
        // returned "account" extra, which falls back to "" when data is null or has no such extra.
        if (requestCode == SET_ALIPAY_CODE) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra("password", md5Pass);
                intent.putExtra("account", data != null && data.hasExtra("account")? data.getStringExtra("account"):"");
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 验证原密码
     */
    private void validate() {
        // Shows the loading dialog; every branch below hides it through onValidateSuccess,
        // onValidateError, onValidateErrorPassword or onReLoginError.
        showLoadDialog();
        String mURL = Common.getURL("validate_password");
        RequestParams params = new RequestParams();
        params.put("password", md5Pass);
        HttpUtils.post(mURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.e(TAG, "validate response:" + response.toString());
                    int code = response.getInt("code");
                    // A code of 200 means the hash matched and 502 sends a relogin and then
                    // validates again. A code of 500 and any other code both show the server's
                    // "msg" and clear the input. A missing "code" or "msg" field lands in the
                    // JSONException handler instead.
                    switch (code) {
                        case 200:
                            onValidateSuccess(md5Pass);
                            break;
                        case 500:
                            onValidateErrorPassword(response.getString("msg"));
                            break;
                        case 502:
                            reLogin(VALIDATE_PASSWORD);
                            break;
                        default:
                            onValidateError(response.getString("msg"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onValidateError(StringUtils.getString(R.string.error_validate));
                }
            }

            // All three onFailure overloads are overridden so that a transport error, a JSON array
            // body or a plain text body all clear the input with the same error_validate message.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onValidateError(StringUtils.getString(R.string.error_validate));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onValidateError(StringUtils.getString(R.string.error_validate));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onValidateError(StringUtils.getString(R.string.error_validate));
            }
        });
    }

    /**
     * code is the request to repeat after a successful relogin; it is carried through the retry
     * dialog so that repeated attempts keep the same target.
     */
    private void reLogin(final int code){
        LoginUtils.relogin(new LoginUtils.OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {
                onReLoginSuccess(code);
            }

            @Override
            public void onError(JSONObject response) {
                onReLoginError(code);
            }
        });
    }

    private void onReLoginSuccess(int code) {
        // Only VALIDATE_PASSWORD and SAVE_PASSWORD are acted on. Both requests read md5Pass again,
        // so they resend the hash computed by the last save().
        switch (code) {
            case VALIDATE_PASSWORD:
                validate();
                break;
            case SAVE_PASSWORD:
                saveToServer();
                break;
        }
    }

    /**
     * Hides the loading dialog before asking, because OK only retries the relogin; the loading
     * dialog comes back when the repeated request calls showLoadDialog.
     */
    private void onReLoginError(final int code) {
        hideLoadDialog();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage("验证失败,服务器异常,是否重试?");
        dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
            @Override
            public void OnOKResult(Bundle bundle) {
                reLogin(code);
            }

            @Override
            public void OnCancelResult(Bundle bundle) {
                cancelValidate();
            }
        });
        dialog.show();
    }

    private void cancelValidate(){
        this.setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * In edit mode a match ends the screen and returns the hash. Otherwise the boxes are cleared
     * and isReset is set, so the next completed entry is saved as the new password instead of
     * being validated.
     */
    private void onValidateSuccess(String pass) {
        hideLoadDialog();
        if(isEdit){
            Intent intent = new Intent();
            intent.putExtra("password",pass);
            this.setResult(RESULT_OK, intent);
            finish();
        }else {
            this.update();
            this.isReset = true;
        }
    }

    /**
     * Clears the digits so the user can type again while the screen stays open;
     * onValidateErrorPassword below handles a wrong password the same way.
     */
    private void onValidateError(String msg) {
        hideLoadDialog();
        showToast(msg);
        this.reset();
    }

    private void onValidateErrorPassword(String msg) {
        hideLoadDialog();
        showToast(msg);
        this.reset();
    }

    /**
     * 保存至服务器
     */
    private void saveToServer() {
        // Reached only when isReset is true, or from a relogin retry; md5Pass then holds the new
        // password's hash.
        showLoadDialog();
        String mURL = Common.getURL("update_pay");
        RequestParams params = new RequestParams();
        params.put("password", md5Pass);
        HttpUtils.post(mURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.e(TAG, "response:" + response.toString());
                    int code = response.getInt("code");
                    // Unlike validation, every result except 502 ends the screen. Success returns
                    // RESULT_OK and failure returns RESULT_CANCELED, each with a "msg" extra.
                    switch (code) {
                        case 200:
                            onSaveSuccess();
                            break;
                        case 502:
                            reLogin(SAVE_PASSWORD);
                            break;
                        default:
                            onSaveError(response.getString("msg"));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onSaveError(StringUtils.getString(R.string.set_password_error));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onSaveError(StringUtils.getString(R.string.set_password_error));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onSaveError(StringUtils.getString(R.string.set_password_error));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onSaveError(StringUtils.getString(R.string.set_password_error));
            }
        });
    }

    /**
     * The caller reads the "msg" extra, which holds the set_password_success text here.
     */
    private void onSaveSuccess() {
        hideLoadDialog();
        Intent intent = new Intent();
        intent.putExtra("msg", StringUtils.getString(R.string.set_password_success));
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onSaveError(String msg) {
        hideLoadDialog();
        Intent intent = new Intent();
        intent.putExtra("msg", msg);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * reset() runs first so the new password starts from empty boxes, and the hint switches to
     * asking for the new password.
     */
    private void update() {
        this.reset();
        mBar.setLeftText(getResources().getString(R.string.set_pay_password));
        mHint.setText(R.string.input_pay_password);
    }

    /**
     * mWords is replaced with a new list instead of cleared, and clen goes back to 0 so that
     * parseNumber accepts digits again.
     */
    private void reset(){
        for (int i = 0; i < mPasswords.size(); i++) {
            mPasswords.get(i).setText("");
        }
        mWords = new ArrayList<>(MAX_PASSWORD_LENGTH);
        clen = 0;
    }

    private void hide() {
        findViewById(R.id.number_key_board).setVisibility(View.GONE);
    }

    /**
     * Only changes visibility when the keypad is not already visible.
     */
    private void open() {
        if (mKeyView.getVisibility() != View.VISIBLE) {
            mKeyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The isShowing checks stop dismiss and show from running twice when several callbacks hit
     * these paths.
     */
    private void hideLoadDialog() {
        if (mLoadDialog != null && mLoadDialog.isShowing()) {
            mLoadDialog.dismiss();
        }
    }

    private void showLoadDialog() {
        if (mLoadDialog != null && !mLoadDialog.isShowing()) {
            mLoadDialog.show();
        }
    }


}
