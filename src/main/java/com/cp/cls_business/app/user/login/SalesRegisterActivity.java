/*
 * Registers a salesperson: it validates the form, asks the server to send an SMS code, and posts
 * the registration. After a successful registration it logs in with the same phone and password
 * and opens BusinessActivity. onCreate builds the views and then sets the register button's
 * enabled state from the agreement checkbox, and onClick sends each tap to the SMS, agreement or
 * register handling. The two requests share button states, mLoadDialog and the mResendTime
 * countdown that mTimer drives. Leaving by the back key or the title bar's back control logs out
 * through UserCenter before finishing.
 */
package com.cp.cls_business.app.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.cp.cls_business.app.pick.BusinessActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 业务员注册界面
 */

public class SalesRegisterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SalesRegisterActivity";


    private Button mRegisterBtn;
    private Button mAuthCodeBtn;
    private CheckBox mAgreeBtn;
    private TextView mSchema;
    private EditText mPhone, mAuthCode, mPassword, mRealName, mLicence, mNickName;


    private LoadDialog mLoadDialog;
    /**
     * Countdown before another SMS code may be requested; onSendSuccess sets it to 60 and each
     * refresh of mTimer lowers it by one.
     */
    private int mResendTime;

    private void initTitleBar(){
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftText("注册");
        titleBar.setLeftDrawableRes(R.drawable.back);
        // Only a click whose view id is left_btn leaves the screen; any other id reaching this
        // listener is ignored.
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.left_btn:
                        gotoFinish();
                        break;
                }
            }
        });

    }

    private void initViews(){
        initTitleBar();

        mRegisterBtn = (Button) findViewById(R.id.register_btn);
        mAuthCodeBtn = (Button) findViewById(R.id.get_authcode_btn);
        mAgreeBtn = (CheckBox) findViewById(R.id.register_agree_btn);
        mSchema = (TextView) findViewById(R.id.register_schema);

        mPhone = (EditText) findViewById(R.id.phone);
        mAuthCode = (EditText) findViewById(R.id.authcode);
        mPassword = (EditText) findViewById(R.id.password);
        mRealName = (EditText) findViewById(R.id.realname);
        mLicence = (EditText) findViewById(R.id.licence);
        mNickName = (EditText) findViewById(R.id.nickname);

        mLoadDialog = new LoadDialog(this);
        mLoadDialog.setMessage("正在注册...");

        mRegisterBtn.setOnClickListener(this);
        mAuthCodeBtn.setOnClickListener(this);
        mAgreeBtn.setOnClickListener(this);
        mSchema.setOnClickListener(this);
    }



    /**
     * Logging out before finishing also clears a session that onRegisterSuccess may have opened,
     * so leaving never keeps a half-finished login.
     */
    public void gotoFinish(){
        UserCenter.getInstance().logout();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_sales);
        initViews();
        // Runs after initViews so the register button starts out matching the checkbox; each later
        // tap on the checkbox runs check again.
        check();
    }

    public void check(){
        mRegisterBtn.setEnabled(mAgreeBtn.isChecked());
    }

    public void sendAuthCode(){
        String phone = mPhone.getText().toString();

        // Accepts 11 digits that start with 13, 15, 17 or 18, or that start with 147. For example
        // 13812345678 and 14712345678 pass, while 14612345678 is rejected. The button is disabled
        // before the request so repeated taps cannot send twice; onSendError or the end of the
        // countdown enables it again.
        if(Pattern.matches("^1[3578]\\d{9}$|^147\\d{8}$", phone)){
            mAuthCodeBtn.setEnabled(false);
            sendCode(phone);
        }else{
            showToast("手机号码不正确！");
        }
    }

    public void sendCode(String phone){
        String url = Common.getURL("register_send_sms");
        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        HttpUtils.post(url, params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    int code = response.getInt("code");

                    Log.d(TAG, "code: " + code);
                    // Only server code 200 counts as sent. Any other code shows the server's msg.
                    // A missing code or msg field throws, and the catch below handles it, so the
                    // button is re-enabled in every case.
                    switch (code){
                        case 200:
                            onSendSuccess();
                            break;
                        default:
                            showToast(response.getString("msg"));
                            onSendError();
                            break;
                    }
                }catch (Exception e){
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
                // Both failure overloads end in onSendError, so the button never stays disabled
                // after a failed request.
                super.onFailure(statusCode, headers, responseString, throwable);
                showToast(R.string.server_error);
                onSendError();
            }

        });
    }

    public void onSendSuccess(){
        showToast("短信已发送，请稍后查收。");
        // The value is set before mTimer starts so the first refresh shows 60.
        mResendTime = 60;
        mTimer.start();
    }

    public void onSendError(){
        mAuthCodeBtn.setText("重新发送");
        mAuthCodeBtn.setEnabled(true);
    }

    public void register(){
        String phone = mPhone.getText().toString();
        String code = mAuthCode.getText().toString();
        String password = mPassword.getText().toString();
        String realname = mRealName.getText().toString();
        String licenceCode = mLicence.getText().toString();
        String nickname = mNickName.getText().toString();


        // The checks run in order and only the first failure is shown. The code needs at least 4
        // characters, the password 6 to 16 inclusive, the real name at least 2, and the nickname
        // and licence at least one each. For example, a valid phone with code "123" shows the code
        // toast and sends nothing.
        if(!Pattern.matches("^1[3578]\\d{9}$|^147\\d{8}$", phone)) {
            showToast("手机号码不正确！");
        }else if(code.length() < 4){
            showToast("手机验证码不正确！");
        }else if(password.length() < 6 || password.length() > 16){
            showToast("密码格式不正确！");
        }else if(realname.length() < 2){
            showToast("真实姓名不正确！");
        }else if(nickname.length() < 1){
            showToast("昵称不能为空！");
        }else if(licenceCode.length() < 1){
            showToast("营业证号不能为空！");
        }else{
            doRegister(phone, code, password, realname, nickname, licenceCode);
        }
    }

    public void doRegister(final String phone,
                           final String code,
                           final String password,
                           String realname,
                           String nickname,
                           String licenceCode){
        // The dialog and the disabled button block a second submission. Every response path ends
        // in onRegisterSuccess or onRegisterError, and both of these undo the two changes.
        mLoadDialog.show();
        mRegisterBtn.setEnabled(false);
        String url = Common.getURL("sale_register");
        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        params.put("code", code);
        params.put("password", password);
        params.put("realname", realname);
        params.put("nick", nickname);
        params.put("licence", licenceCode);
        HttpUtils.post(url, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e(TAG, "response:"+ response.toString());
                try{
                    int code = response.getInt("code");

                    Log.d(TAG, "code: " + code);
                    switch (code){
                        case 200:
                            // phone and password are final parameters so this callback can reuse
                            // them for the automatic login.
                            onRegisterSuccess(phone, password);
                            break;
                        default:
                            showToast(response.getString("msg"));
                            onRegisterError();
                            break;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    showToast(R.string.server_error);
                    onRegisterError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure with a JSON body is reported as a network error, while a failure with
                // a plain-text body below is reported as a server error. Both re-enable the form.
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

    public void onRegisterSuccess(String phone, String password){
        mLoadDialog.dismiss();
        mRegisterBtn.setEnabled(true);

        // Logs in with the credentials just registered. On success it opens BusinessActivity under
        // request code 300. On failure this screen closes without setting a result.
        LoginUtils.login(phone, password, new LoginUtils.OnLoginListener() {
            @Override
            public void onSuccess(JSONObject message) {
                Intent intent = new Intent(SalesRegisterActivity.this, BusinessActivity.class);
                startActivityForResult(intent, 300);
            }

            @Override
            public void onError(JSONObject message) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from request 300 logs out, passes RESULT_OK to this screen's caller and
        // closes it. Any other result leaves the user here and still logged in.
        if(requestCode == 300 && resultCode == RESULT_OK){
            UserCenter.getInstance().logout();
            setResult(RESULT_OK);
            finish();
        }
    }

    public void onRegisterError(){
        mLoadDialog.dismiss();
        mRegisterBtn.setEnabled(true);
    }

    private CommonTimer mTimer = new CommonTimer() {
        @Override
        public void refresh() {
            // Starting from 60, the first 60 refreshes show the numbers 60 down to 1. On the next
            // refresh the value is 0, so the button is re-enabled and the timer stops. The
            // decrement below still runs once more, leaving -1 until the next onSendSuccess resets
            // it.
            if(mResendTime <= 0){
                mAuthCodeBtn.setText("重新发送");
                mAuthCodeBtn.setEnabled(true);
                stop();
            }else{
                mAuthCodeBtn.setText("重新发送("+ mResendTime +")");
            }
            mResendTime -- ;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key and sends it through gotoFinish, so the logout happens instead of
        // a plain finish.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            gotoFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        // Sends each registered click to its handler by view id; an id with no case does nothing.
        switch (v.getId()){
            case R.id.get_authcode_btn:
                sendAuthCode();
                break;
            case R.id.register_agree_btn:
                check();
                break;
            case R.id.register_btn:
                register();
                break;
        }
    }
}
