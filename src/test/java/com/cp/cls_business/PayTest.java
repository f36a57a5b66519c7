package com.cp.cls_business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cp.base.http.HttpUtils;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.pay.activity.AlipayManagerActivity;
import com.cp.cls_business.app.pay.activity.BalanceActivity;
import com.cp.cls_business.app.pay.activity.BondBalanceActivity;
import com.cp.cls_business.app.pay.activity.BondChargeActivity;
import com.cp.cls_business.app.pay.activity.GrabBalanceActivity;
import com.cp.cls_business.app.pay.activity.GrabChargeActivity;
import com.cp.cls_business.app.pay.activity.IncomeActivity;
import com.cp.cls_business.app.pay.activity.PayActivity;
import com.cp.cls_business.app.pay.activity.PayManagerActivity;
import com.cp.cls_business.app.pay.activity.PayPasswordActivity;
import com.cp.cls_business.app.pay.activity.RollOutActivity;
import com.cp.cls_business.app.pay.bean.PayBean;
import com.cp.cls_business.app.pay.bean.PayType;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfo;
import com.cp.cls_business.services.UpdateService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Balance, quota and deposit purchases, income and withdrawal, pay settings, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PayTest {
    /** The stand-in's seeded company admin with income, pay password 123456 and an Alipay account. */
    static final String INCOME_ADMIN = "13800000901";
    static final int[] KEYS = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4,
            R.id.number_5, R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};

    @Before
    public void setUp() {
        TestSupport.setUp();
        PayTask.setPaidForTest(false);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent next(Activity a) {
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static void ok() {
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_ok).performClick();
    }

    static void type(Activity a, String digits) {
        for (char c : digits.toCharArray()) {
            a.findViewById(KEYS[c - '0']).performClick();
        }
    }

    static UserInfo me() {
        return UserCenter.getInstance().getUserInfo();
    }

    /** The admin's pay screen with its balance row loaded, for the charge screen's first pack or a deposit. */
    static PayActivity payScreen(Activity charge) {
        charge.findViewById(R.id.next).performClick();
        ok();
        PayActivity pay = start(PayActivity.class, next(charge));
        ListView list = pay.findViewById(R.id.pay_list);
        TestSupport.waitFor(() -> !((PayType) list.getAdapter().getItem(0)).getHint().isEmpty());
        return pay;
    }

    static PayActivity payForFirstPack() {
        GrabChargeActivity charge = start(GrabChargeActivity.class, null);
        TestSupport.waitFor(() -> charge.findViewById(R.id.next).isEnabled());
        return payScreen(charge);
    }

    static void choose(PayActivity pay, int row) {
        ((ListView) pay.findViewById(R.id.pay_list)).performItemClick(null, row, row);
        pay.findViewById(R.id.confirm_pay_btn).performClick();
    }

    @Test
    public void quotaBoughtThroughAlipayWhenPaid() {
        TestSupport.approvedSeller();
        PayTask.setPaidForTest(true);
        GrabBalanceActivity records = start(GrabBalanceActivity.class, null);
        records.findViewById(R.id.goto_charge).performClick();
        Intent toCharge = next(records);
        GrabChargeActivity charge = start(GrabChargeActivity.class, toCharge);
        TestSupport.waitFor(() -> charge.findViewById(R.id.next).isEnabled());
        PayActivity pay = payScreen(charge);
        choose(pay, 1);
        TestSupport.waitFor(() -> me().getQuota() == 10);
        assertEquals(1, MyApplication.getPayBeanDao().loadAll().get(0).getStatus());
        ok();
        assertTrue(pay.isFinishing());

        // Back on the quota screen that opened the charge, the new quota shows.
        shadowOf(records).receiveResult(toCharge, Activity.RESULT_OK, null);
        assertEquals("10", ((TextView) records.findViewById(R.id.remain)).getText().toString());
        records.findViewById(R.id.income_btn).performClick();
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            PullToRefreshListView list = records.findViewById(R.id.income_list);
            return list != null && list.getRefreshableView().getAdapter().getCount() == 1;
        });
    }

    @Test
    public void quotaLeftUnpaidCreditsNothing() {
        TestSupport.approvedSeller();
        choose(payForFirstPack(), 1);
        TestSupport.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, me().getQuota());
        assertTrue(MyApplication.getPayBeanDao().loadAll().isEmpty());
    }

    @Test
    public void depositOverTheLimitRefusedWithinItBought() {
        TestSupport.approvedSeller();
        PayTask.setPaidForTest(true);
        BondBalanceActivity bond = start(BondBalanceActivity.class, null);
        bond.findViewById(R.id.goto_charge).performClick();
        Intent toCharge = next(bond);
        BondChargeActivity charge = start(BondChargeActivity.class, toCharge);
        EditText amount = charge.findViewById(R.id.deposit);
        amount.setText("3000");
        charge.findViewById(R.id.next).performClick();
        assertEquals("充值金额不能大于2000", ShadowToast.getTextOfLatestToast());
        amount.setText("30000000000");
        charge.findViewById(R.id.next).performClick();
        assertEquals("充值金额格式不正确", ShadowToast.getTextOfLatestToast());
        amount.setText("500");
        choose(payScreen(charge), 1);
        TestSupport.waitFor(() -> me().getComdeposit() == 500.0);
        shadowOf(bond).receiveResult(toCharge, Activity.RESULT_OK, null);
        assertEquals("￥500.0", ((TextView) bond.findViewById(R.id.deposit)).getText().toString());
    }

    @Test
    public void quotaPaidFromIncomeAfterAWrongPassword() {
        TestSupport.login(INCOME_ADMIN);
        int quota = me().getQuota();
        PayActivity pay = payForFirstPack();
        choose(pay, 0);
        Intent ask = next(pay);
        PayPasswordActivity password = start(PayPasswordActivity.class, ask);
        type(password, "111111");
        TestSupport.waitFor(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(password, "123456");
        TestSupport.waitFor(password::isFinishing);
        shadowOf(pay).receiveResult(ask, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
        TestSupport.waitFor(pay::isFinishing);
        assertEquals("充值成功", shadowOf(pay).getResultIntent().getStringExtra("msg"));
        assertEquals(quota + 10, me().getQuota());
    }

    @Test
    public void withdrawalOverTheIncomeRefusedWithinItDone() {
        TestSupport.login(INCOME_ADMIN);
        BalanceActivity balance = start(BalanceActivity.class, null);
        GridView grid = balance.findViewById(R.id.balance_grid);
        TestSupport.waitFor(() -> !((TextView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.balance_price))
                .getText().toString().isEmpty());
        grid.performItemClick(null, 2, 2);
        IncomeActivity income = start(IncomeActivity.class, next(balance));
        income.findViewById(R.id.goto_roll_out).performClick();
        Intent out = next(income);
        double money = out.getDoubleExtra("money", 0);
        assertTrue(money > 50);
        RollOutActivity rollOut = start(RollOutActivity.class, out);
        TestSupport.waitFor(() -> INCOME_ADMIN.equals(((TextView) rollOut.findViewById(R.id.account)).getText().toString()));
        TextView amount = rollOut.findViewById(R.id.roll_out_price);
        amount.setText("" + (money + 1));
        rollOut.findViewById(R.id.confirm_roll_out).performClick();
        assertEquals("转出金额不能大于实际金额", ShadowToast.getTextOfLatestToast());
        amount.setText("50");
        rollOut.findViewById(R.id.confirm_roll_out).performClick();
        Intent ask = next(rollOut);
        PayPasswordActivity password = start(PayPasswordActivity.class, ask);
        type(password, "123456");
        TestSupport.waitFor(password::isFinishing);
        shadowOf(rollOut).receiveResult(ask, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_ok) != null);
        ok();
        assertEquals(money - 50, shadowOf(rollOut).getResultIntent().getDoubleExtra("money", 0), 0.001);
    }

    @Test
    public void payPasswordSetThenChanged() {
        TestSupport.approvedSeller();
        BalanceActivity balance = start(BalanceActivity.class, null);
        balance.findViewById(R.id.manager).performClick();
        Intent first = next(balance);
        PayPasswordActivity set = start(PayPasswordActivity.class, first);
        type(set, "246810");
        Intent bindAsk = next(set);
        AlipayManagerActivity bind = start(AlipayManagerActivity.class, bindAsk);
        EditText account = bind.findViewById(R.id.account);
        account.setText("12345678901");
        bind.findViewById(R.id.save).performClick();
        assertEquals("手机号码不正确！", ShadowToast.getTextOfLatestToast());
        account.setText("13912345678");
        bind.findViewById(R.id.save).performClick();
        TestSupport.waitFor(bind::isFinishing);
        shadowOf(set).receiveResult(bindAsk, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        shadowOf(balance).receiveResult(first, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());

        balance.findViewById(R.id.manager).performClick();
        PayManagerActivity manager = start(PayManagerActivity.class, next(balance));
        manager.findViewById(R.id.set_pay_password).performClick();
        Intent change = next(manager);
        PayPasswordActivity update = start(PayPasswordActivity.class, change);
        type(update, "246810");
        TextView hint = update.findViewById(R.id.set_hint);
        TestSupport.waitFor(() -> hint.getText().toString().equals(update.getString(R.string.input_pay_password)));
        type(update, "135790");
        TestSupport.waitFor(update::isFinishing);
        shadowOf(manager).receiveResult(change, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
        assertEquals(update.getString(R.string.set_password_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedUnconfirmedDepositChargedByUpdateService() {
        TestSupport.approvedSeller();
        final String[] number = new String[1];
        RequestParams params = new RequestParams();
        params.put("type", 1);
        params.put("payFreel", "1000.0");
        HttpUtils.post(Common.getURL("get_pay_number"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                number[0] = response.optString("data");
            }
        });
        TestSupport.waitFor(() -> number[0] != null);
        MyApplication.getPayBeanDao().insert(new PayBean(number[0], me().getId(), "保证金", "缴纳保证金1000元", "1000.0", 0, 0,
                "2026-01-01 00:00:00", 4, 1, 0));
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        TestSupport.waitFor(() -> MyApplication.getPayBeanDao().load(number[0]).getStatus() == 1);
        assertEquals(1000.0, me().getComdeposit(), 0.001);
    }
}
