package com.cp.cls_business.app;

import android.os.Bundle;

import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;

/**
 * The launcher: the welcome pages on the first start, else straight on to the login the main
 * screen requires (ActivityStack.requireLogin).
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (MyApplication.getKeyDao().load(WelcomeActivity.WELCOME_KEY) == null) {
            startActivity(WelcomeActivity.class);
            finish();
        } else {
            ActivityStack.getInstance().requireLogin(MainActivity.class);
        }
    }
}
