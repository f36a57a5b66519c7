/*
 * Static feature-introduction screen that inflates its layout and sets up a title bar whose back
 * button closes the activity.
 */
package com.cp.cls_business.app.common;

import android.os.Bundle;
import android.view.View;

import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;

import com.cp.base.widget.TitleBar;

public class AboutIntroActivity extends BaseActivity {

	private void initTitleBar() {
        TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
        titleBar.setText("功能介绍");
        titleBar.setLeftDrawableRes(R.drawable.back);
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click listener covers the whole bar, so the id decides; clicks other than
                // the left button are ignored.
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
	
	private void initViews() {
        initTitleBar();
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because the title bar is found by id.
        setContentView(R.layout.activity_about_intro);
        
        initViews();
    }

}
