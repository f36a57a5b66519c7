package com.cp.cls_business.app.user.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;

/**
 * Chooses the kind of account to register: a company (RegisterActivity) or a salesperson
 * (SalesRegisterActivity). A finished registration is handed back to LoginActivity as
 * LOGIN_SUCCESS, the result it waits for.
 */
public class MainRegisterActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_register);
        findViewById(R.id.register_company).setOnClickListener(this);
        findViewById(R.id.register_sales).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Class<?> cls = v.getId() == R.id.register_company ? RegisterActivity.class : SalesRegisterActivity.class;
        startActivityForResult(new Intent(this, cls), LoginActivity.REGISTER_ACTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LoginActivity.REGISTER_ACTION && resultCode == RESULT_OK) {
            setResult(LoginActivity.LOGIN_SUCCESS);
            finish();
        }
    }
}
