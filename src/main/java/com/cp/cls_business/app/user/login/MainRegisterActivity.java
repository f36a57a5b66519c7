package com.cp.cls_business.app.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;

/**
 * Register chooser: a company account (RegisterActivity) or a salesperson (SalesRegisterActivity).
 * Their RESULT_OK goes back to LoginActivity as LOGIN_SUCCESS, the code it waits for.
 */
public class MainRegisterActivity extends BaseActivity implements View.OnClickListener {

    private static final int REGISTER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_register);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setText("注册");
        titleBar.setLeftDrawableRes(R.drawable.back);
        titleBar.getLeftBtn().setOnClickListener(this);
        findViewById(R.id.register_company).setOnClickListener(this);
        findViewById(R.id.register_sales).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_company:
                startActivityForResult(new Intent(this, RegisterActivity.class), REGISTER);
                break;
            case R.id.register_sales:
                startActivityForResult(new Intent(this, SalesRegisterActivity.class), REGISTER);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REGISTER && resultCode == RESULT_OK) {
            setResult(LoginActivity.LOGIN_SUCCESS);
            finish();
        }
    }
}
