/*
 * Shows the cached user's business licence number and licence image, read once from UserCenter
 * when the screen is created.
 */
package com.cp.cls_business.app.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LicenceActivity extends BaseActivity {

	private TextView mLicenceNumber;
	private ImageView mLicenceImage;

	private void initTitleBar() {
		final TitleBar title = (TitleBar) findViewById(R.id.title_bar);
		title.setText("营业证");
		title.setLeftDrawableRes(R.drawable.back);
		title.setOnClickListener(new View.OnClickListener() {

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

	private void initViews() {
		setContentView(R.layout.activity_licence);
		initTitleBar();
		mLicenceNumber = (TextView) findViewById(R.id.licence);
		mLicenceImage = (ImageView) findViewById(R.id.licence_image);
		final UserInfo info = UserCenter.getInstance().getUserInfo();
		// Without a company, the number shows a placeholder and the image area is hidden.
		if (info.hasCompany()) {
			mLicenceNumber.setText(info.getLicence());
			String path = info.getLicenceurl();
			if (!path.startsWith("http")) {
				path = "file://" + path;
			}
			ImageLoader.getInstance().displayImage(path, mLicenceImage, MyApplication.getImageOptions());
		} else {
			mLicenceNumber.setText("暂无");
			findViewById(R.id.licence_image_layout).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}
}
