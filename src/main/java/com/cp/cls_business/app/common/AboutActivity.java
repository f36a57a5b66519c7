package com.cp.cls_business.app.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cp.base.utils.CommonUtils;
import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;

/**
 * About screen: the installed version and the way to the intro and contact screens.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setText("关于我们");
        titleBar.setLeftDrawableRes(R.drawable.back);
        titleBar.getLeftBtn().setOnClickListener(this);
        ((TextView) findViewById(R.id.about_version)).setText(CommonUtils.getVersionName(this));
        findViewById(R.id.about_intro).setOnClickListener(this);
        findViewById(R.id.about_contact).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_intro:
                startActivity(AboutIntroActivity.class);
                break;
            case R.id.about_contact:
                startActivity(AboutContactActivity.class);
                break;
            default:
                finish();
                break;
        }
    }
}
