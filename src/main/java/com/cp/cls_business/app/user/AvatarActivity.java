package com.cp.cls_business.app.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cp.base.utils.BitmapUtils;
import com.cp.base.utils.FileUtils;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;

/**
 * Crops the image passed as "image" to its centre square. OK returns RESULT_OK with the cropped
 * file under "path"; a failure returns RESULT_CANCELED with "msg"; cancel returns nothing.
 */
public class AvatarActivity extends BaseActivity implements View.OnClickListener {

	private static final int MAX_SIZE = 800;
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar);
		String image = getIntent().getStringExtra("image");
		if (image != null) {
			mBitmap = BitmapUtils.reduceBitmapFromPath(image, MAX_SIZE, MAX_SIZE);
		}
		if (mBitmap == null) {
			onClipError();
			return;
		}
		((ImageView) findViewById(R.id.avatar_image)).setImageBitmap(mBitmap);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
			clip();
			break;
		case R.id.cancel_btn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private void clip() {
		int side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - side) / 2,
				(mBitmap.getHeight() - side) / 2, side, side);
		String path = Common.Config.IMG_ROOT + "clip_" + System.currentTimeMillis() + ".jpg";
		if (FileUtils.saveBitmap(this, Common.Config.IMG_ROOT, path, square)) {
			Intent intent = new Intent();
			intent.putExtra("path", path);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			onClipError();
		}
	}

	private void onClipError() {
		Intent intent = new Intent();
		intent.putExtra("msg", "图片处理失败");
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
