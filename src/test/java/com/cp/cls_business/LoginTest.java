package com.cp.cls_business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.common.FeedbackActivity;
import com.cp.cls_business.app.pick.BusinessActivity;
import com.cp.cls_business.app.settings.SettingsActivity;
import com.cp.cls_business.app.user.CompanyInfoActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.login.LoginActivity;
import com.cp.cls_business.app.user.login.MainRegisterActivity;
import com.cp.cls_business.app.user.login.RegisterActivity;
import com.cp.cls_business.app.user.login.ResetPasswordActivity;
import com.cp.cls_business.app.user.login.SalesRegisterActivity;
import com.loopj.android.http.RequestParams;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Account jobs through the login, register and reset screens on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Waits, letting the main looper's clock run (LoginActivity holds its dialog 1.5 s). */
    static void await(java.util.function.BooleanSupplier c) {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return c.getAsBoolean();
        });
    }

    static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static ShadowActivity.IntentForResult awaitStarted(Activity a) {
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        await(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return r[0];
    }

    static String message(Dialog dialog) {
        TextView message = dialog.findViewById(R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    static String newMobile() {
        return "138" + String.format("%08d", System.nanoTime() / 1000 % 100000000);
    }

    @Test
    public void logIn() {
        String mobile = TestSupport.newSeller();
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.account, mobile);
        type(login, R.id.password, "");
        click(login, R.id.login_btn);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.password, "wrong-pass");
        click(login, R.id.login_btn);
        awaitToast("密码错误");
        type(login, R.id.password, TestSupport.PASSWORD);
        click(login, R.id.login_btn);
        await(login::isFinishing);
        assertEquals(LoginActivity.LOGIN_SUCCESS, shadowOf(login).getResultCode());
        assertTrue(UserCenter.getInstance().isLogin());
        assertEquals(mobile, UserCenter.getInstance().getUserInfo().getPhone());
    }

    @Test
    public void registerCompany() {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.register_layout);
        ShadowActivity.IntentForResult toMain = awaitStarted(login);
        assertEquals(MainRegisterActivity.class.getName(), toMain.intent.getComponent().getClassName());
        MainRegisterActivity main = start(MainRegisterActivity.class, toMain.intent);
        click(main, R.id.register_company);
        ShadowActivity.IntentForResult toReg = awaitStarted(main);
        RegisterActivity reg = start(RegisterActivity.class, toReg.intent);
        String mobile = newMobile();
        type(reg, R.id.phone, mobile);
        click(reg, R.id.get_authcode_btn);
        awaitToast("短信已发送，请稍后查收。");
        type(reg, R.id.password, TestSupport.PASSWORD);
        type(reg, R.id.realname, "张三");
        type(reg, R.id.nickname, "zs");
        click(reg, R.id.register_agree_btn);
        type(reg, R.id.authcode, "0000");
        click(reg, R.id.register_btn);
        awaitToast("验证码错误");
        type(reg, R.id.authcode, Store.lastSms(mobile));
        click(reg, R.id.register_btn);
        ShadowActivity.IntentForResult toCompany = awaitStarted(reg);
        assertEquals(CompanyInfoActivity.class.getName(), toCompany.intent.getComponent().getClassName());
        assertTrue(toCompany.intent.getBooleanExtra("register", false));
        assertTrue(UserCenter.getInstance().isLogin());
        // Company info done: the register screens log out and hand RESULT_OK back up to the login screen.
        shadowOf(reg).receiveResult(toCompany.intent, Activity.RESULT_OK, null);
        assertTrue(reg.isFinishing());
        shadowOf(main).receiveResult(toReg.intent, shadowOf(reg).getResultCode(), null);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.LOGIN_SUCCESS, shadowOf(main).getResultCode());
        assertFalse(UserCenter.getInstance().isLogin());
    }

    @Test
    public void registerSalesperson() {
        String admin = TestSupport.newSeller();
        TestSupport.login(admin);
        String licence = "L" + admin;
        RequestParams params = new RequestParams();
        params.put("licence", licence);
        params.put("comname", "测试公司");
        boolean[] done = new boolean[1];
        HttpUtils.post(Common.getURL("set_company_info"), params, new BaseJSONHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, org.json.JSONObject response) {
                done[0] = true;
            }
        });
        TestSupport.waitFor(() -> done[0]);
        UserCenter.getInstance().logout();

        SalesRegisterActivity reg = start(SalesRegisterActivity.class, null);
        String mobile = newMobile();
        type(reg, R.id.phone, mobile);
        click(reg, R.id.get_authcode_btn);
        awaitToast("短信已发送，请稍后查收。");
        type(reg, R.id.authcode, Store.lastSms(mobile));
        type(reg, R.id.password, TestSupport.PASSWORD);
        type(reg, R.id.realname, "李四");
        type(reg, R.id.nickname, "ls");
        type(reg, R.id.licence, "NO-SUCH");
        click(reg, R.id.register_agree_btn);
        click(reg, R.id.register_btn);
        awaitToast("没有该营业执照号的公司");
        type(reg, R.id.licence, licence);
        click(reg, R.id.register_btn);
        ShadowActivity.IntentForResult toBusiness = awaitStarted(reg);
        assertEquals(BusinessActivity.class.getName(), toBusiness.intent.getComponent().getClassName());
        assertEquals(300, toBusiness.requestCode);
        shadowOf(reg).receiveResult(toBusiness.intent, Activity.RESULT_OK, null);
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
    }

    @Test
    public void resetPassword() {
        String mobile = TestSupport.newSeller();
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.forget_layout);
        ShadowActivity.IntentForResult toReset = awaitStarted(login);
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, toReset.intent);
        type(reset, R.id.phone, mobile);
        click(reset, R.id.get_authcode_btn);
        awaitToast("短信已发送，请稍后查收。");
        type(reset, R.id.password, "newpass1");
        type(reset, R.id.authcode, "0000");
        click(reset, R.id.reset_btn);
        awaitToast("验证码错误");
        type(reset, R.id.authcode, Store.lastSms(mobile));
        click(reset, R.id.reset_btn);
        await(reset::isFinishing);
        shadowOf(login).receiveResult(toReset.intent, shadowOf(reset).getResultCode(), null);
        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.LOGIN_SUCCESS, shadowOf(login).getResultCode());
        assertEquals("newpass1", UserCenter.getInstance().getUserInfo().getPassword());
    }

    @Test
    public void sessionLoss() {
        String mobile = TestSupport.newSeller();
        TestSupport.login(mobile);
        String token = UserCenter.getInstance().getToken();
        Store.expireSessions();
        FeedbackActivity feedback = start(FeedbackActivity.class, null);
        type(feedback, R.id.content, "好用");
        click(feedback, R.id.right_text);
        await(feedback::isFinishing);
        Intent relogin = shadowOf(feedback).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), relogin.getStringExtra("activity"));
        LoginActivity login = start(LoginActivity.class, relogin);
        await(login::isFinishing);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNotEquals(token, UserCenter.getInstance().getToken());

        // A 502 about the company's limit opens the company-verify dialog instead.
        SettingsActivity settings = start(SettingsActivity.class, null);
        RequestParams params = new RequestParams();
        params.put("rqmid", 101);
        params.put("distance", 1);
        HttpUtils.get(Common.getURL("grab_request"), params, new BaseJSONHandler());
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("公司信息还没通过验证。", message(ShadowDialog.getLatestDialog()));
        assertFalse(settings.isFinishing());
    }
}
