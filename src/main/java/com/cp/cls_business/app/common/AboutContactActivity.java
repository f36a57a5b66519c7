/*
 * Static contact screen that inflates its layout and sets up the title bar, whose back button
 * closes the activity.
 */
package com.cp.cls_business.app.common;

import android.os.Bundle;
import android.view.View;

import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;

import com.cp.base.widget.TitleBar;

public class AboutContactActivity extends BaseActivity {

	private void initTitleBar() {
        TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
        titleBar.setText("联系我们");
        titleBar.setLeftDrawableRes(R.drawable.back);
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set on the whole bar, so the view id selects the action; only
                // the left button does anything.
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
        // The layout must be set before initViews, which looks up the title bar by id.
        setContentView(R.layout.activity_about_contact);
        
        initViews();
    }

}
