/*
 * Menu screen with two rows: one opens PayPasswordActivity to set the pay password and the other
 * opens AlipayManagerActivity to set up Alipay. Each is started for a result, and a successful
 * result is reported with a toast.
 */
package com.cp.cls_business.app.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;

/**
 * 支付管理
 */

public class PayManagerActivity extends BaseActivity implements View.OnClickListener {
    /** 设置支付密码 */
    private static final int SET_PASSWORD_CODE = 1;
    /** 设置支付宝*/
    private static final int SET_ALIPAY_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_pay);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        // Both rows use this activity's onClick, which dispatches on the view id.
        findViewById(R.id.set_pay_password).setOnClickListener(this);
        findViewById(R.id.set_alipay).setOnClickListener(this);
    }

    private void initTitleBar() {
        TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
        bar.setLeftText("支付管理");
        bar.setLeftDrawableRes(R.drawable.back);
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_pay_password:
                setPayPassword();
                break;

            case R.id.set_alipay:
                setAliPay();
                break;

            default:
                break;
        }
    }

    /**
     * 设置支付密码
     */
    private void setPayPassword() {
        startActivityForResult(PayPasswordActivity.class, SET_PASSWORD_CODE);
    }

    /**
     * 设置支付宝
     */
    private void setAliPay() {
        startActivityForResult(AlipayManagerActivity.class, SET_ALIPAY_CODE);
    }

    /**
     * Overload of the framework's startActivityForResult that builds an explicit Intent for the
     * given activity class; the int is the request code.
     */
    private void startActivityForResult(Class<? extends BaseActivity> cls, int result) {
        Intent intent = new Intent(this, cls);
        startActivityForResult(intent, result);
    }

    /**
     * A password result shows its "msg" extra only when present and non-empty, and an Alipay
     * result shows a fixed success toast. Cancelled results, and password results with no data,
     * show nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_PASSWORD_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                String msg = "";
                if (data.hasExtra("msg")) {
                    msg = data.getStringExtra("msg");
                }
                if (!TextUtils.isEmpty(msg)) {
                    showToast(msg);
                }
            }
        } else if (requestCode == SET_ALIPAY_CODE) {
            if (resultCode == RESULT_OK) {
                showToast("设置成功");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
