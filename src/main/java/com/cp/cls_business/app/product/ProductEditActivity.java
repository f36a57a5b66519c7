/*
 * Edits one existing product passed in with its list position. It shows the first image, name,
 * description and prices, lets the user pick a new image or category, and posts the changes to the
 * update_product URL. save() always sends id and scid, and adds title, content and price only
 * where they differ, plus a recompressed file if a new image was picked. The product is changed
 * only after a code 200 reply. It is then returned with the same position under RESULT_OK once the
 * load dialog has shown for at least MIN_UPDATE_TIME. The back key and the title back button both
 * go through gotoFinish().
 */
package com.cp.cls_business.app.product;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.utils.BitmapUtils;
import com.cp.base.utils.ImagePathUtils;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.common.Categorys;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductEditActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "ProductEditActivity";
	private int pid = -1;
	private TextView mTitle;
	private TextView mMinPrice;
	private TextView mMaxPrice;
	private TextView mContent;
	private ImageView mSrc;
	/**
	 * Display options built with R.drawable.empty_photo, used both for the initial image and for
	 * any newly picked one.
	 */
	private DisplayImageOptions mImageOptions = MyApplication
			.getImageOptions(R.drawable.empty_photo);
	private LoadDialog mUpdateDialog;
	private long starttime;
	/**
	 * Minimum time in milliseconds the update dialog stays up after a successful save.
	 */
	private static final int MIN_UPDATE_TIME = 1500;
	private static final int SELECT_IMAGE = 2;
	private static final int SELECT_TITLE = 3;

	/**
	 * Product from the caller's extras; save() reads its id and old values to decide what to send.
	 */
	private Product product;
	/**
	 * Caller's list index, -1 when the extra is absent, passed back unchanged together with the
	 * saved product.
	 */
	private int position;
	/**
	 * Absolute path of a newly picked image; empty or null means the existing image is kept and
	 * nothing is uploaded.
	 */
	private String imgPath;
	private Handler mHandler;
	/**
	 * Category id from SelectCategoryActivity, sent with every save; 0 until one is picked on this
	 * screen.
	 */
	private int scid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_product);
		Intent i = getIntent();
		if (i != null) {
			position = i.getIntExtra("position", -1);
			product = i.getParcelableExtra("product");
		}
		initViews();
	}

	private void initViews() {
		initTitleBar();
		mSrc = (ImageView) findViewById(R.id.src);
		mTitle = (TextView) findViewById(R.id.product_name);
		mMinPrice = (TextView) findViewById(R.id.min_price);
		mMaxPrice = (TextView) findViewById(R.id.max_price);
		mContent = (TextView) findViewById(R.id.content);
		mUpdateDialog = new LoadDialog(this);

		mSrc.setOnClickListener(this);
		mHandler = new Handler();
		mTitle.setOnClickListener(this);
		findViewById(R.id.update_btn).setOnClickListener(this);
		initData();
	}

	private void initData() {
		if (product != null) {
			String src = product.getImage(0);
			if (!src.startsWith("http")) {
				src = "file://" + src;
			}
			ImageLoader.getInstance().displayImage(src, mSrc,
					mImageOptions);
			mTitle.setText(product.getTitle());
			mContent.setText(product.getContent());
			mMinPrice.setText(""+product.getMinPrice());
			mMaxPrice.setText(""+product.getMaxPrice());
		}
	}

	private void initTitleBar() {
		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		bar.setLeftText("编辑产品");
		bar.setLeftDrawableRes(R.drawable.back);
		bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_btn:
					gotoFinish();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Save runs the full save(). If check() fails, the toast shows and the screen stays open; on
	 * success, onSaveSuccess closes it. Cancel discards the edits and finishes with no result set.
	 */
	public void gotoFinish() {
		final CommonDialog dialog = new CommonDialog(this);
		dialog.setOKText("保存");
		dialog.setCancelText("取消");
		dialog.setTitle("是否保存?");
		dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {

			@Override
			public void OnOKResult(Bundle data) {
				save();
			}

			@Override
			public void OnCancelResult(Bundle data) {
				finish();
			}
		});
		dialog.show();
	}

	private void save() {
		// Nothing is sent unless every field is filled.
		if (check()) {
			mUpdateDialog.show();
			starttime = System.currentTimeMillis();
			String mURL = Common.getURL("update_product");

			RequestParams params = new RequestParams();
			params.put("id", product.getPId());
			params.put("scid", scid);
			if (MyApplication.isDeBug) {
				Log.e(TAG, "id:"+product.getPId());
			}

			// RequestParams.put with a File declares FileNotFoundException; when it is thrown, the
			// dialog closes and the save stops before any request goes out.
			if (!TextUtils.isEmpty(imgPath)) {
				File f;
				try {
					f = createTempFile(imgPath);
					params.put("upload", f);
				} catch (FileNotFoundException e) {
					mUpdateDialog.dismiss();
					showToast("上传失败，未发现图片");
					return;
				}
			}
			final String title = mTitle.getText().toString();
			if (MyApplication.isDeBug) {
				Log.e(TAG, "title:"+title.toString());
			}
			// product is updated only after the server has confirmed the save.
			if (!product.getTitle().equals(title)) {
				params.put("title", title);
			}
			final String content = mContent.getText().toString();
			if (!product.getContent().equals(content)) {
				params.put("content", content);
			}
			String minPrice = mMinPrice.getText().toString();
			String maxPrice = mMaxPrice.getText().toString();
			// The new price is compared in Product's own price format. The new ints are set on
			// product, the formatted string is read back, and the old string s is put back, so
			// product keeps its old price until the server confirms. Both fields must hold integer
			// text for parseInt.
			String s = product.getPrice();
			product.setPrice(Integer.parseInt(minPrice), Integer.parseInt(maxPrice));
			final String price = product.getPrice();
			product.setPrice(s);
			if (!s.equals(price)) {
				params.put("price", price);
			}
			// Forces a multipart body even when no image file was added.
			params.setForceMultipartEntityContentType(true);
			HttpUtils.post(mURL, params, new BaseJSONHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						// Only code 200 applies the sent values to product; any other code or a
						// JSON error goes to onSaveFailure.
						if (response.getInt("code") == 200) {
							product.setTitle(title);
							product.setContent(content);
							product.setPrice(price);
							onSaveSuccess();
						} else {
							onSaveFailure();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						onSaveFailure();
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable,
							errorResponse);
					onSaveFailure();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString,
							throwable);
					onSaveFailure();
					// After the generic failure toast, the raw response text, if any, is shown as
					// well.
					if (responseString != null) {
						showToast(responseString.toString());
					}
				}

			});

		}
	}

	private void selectCategory() {
		Intent i = new Intent(this, SelectCategoryActivity.class);
		startActivityForResult(i, SELECT_TITLE);
	}

	/**
	 * Returns true only when name, description and both prices are all non-empty; otherwise it
	 * toasts the first empty one in that order.
	 */
	private boolean check() {
		boolean result = false;
		if (TextUtils.isEmpty(mTitle.getText().toString())) {
			showToast("名称不能为空");
		} else if (TextUtils.isEmpty(mContent.getText().toString())) {
			showToast("描述不能为空");
		} else if (TextUtils.isEmpty(mMinPrice.getText().toString())) {
			showToast("价格下限不能为空");
		} else if (TextUtils.isEmpty(mMaxPrice.getText().toString())) {
			showToast("价格上限不能为空");
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Waits out the rest of MIN_UPDATE_TIME before closing, e.g. a reply 400 ms after starttime is
	 * delayed 1100 ms. It then hands back position and the updated product with RESULT_OK.
	 */
	private void onSaveSuccess() {
		long endtime = System.currentTimeMillis();
		if (endtime - starttime > MIN_UPDATE_TIME) {
			mUpdateDialog.dismiss();
			showToast("保存成功");
			Intent i = new Intent();
			i.putExtra("position", position);
			i.putExtra("product", product);
			setResult(Activity.RESULT_OK, i);
			finish();
		} else {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mUpdateDialog.dismiss();
					showToast("保存成功");
					Intent i = new Intent();
					i.putExtra("position", position);
					i.putExtra("product", product);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}, starttime + MIN_UPDATE_TIME - endtime);
		}
	}

	/**
	 * Unlike the success path, closes the dialog at once without the minimum display time and
	 * leaves the screen open for another try.
	 */
	private void onSaveFailure() {
		mUpdateDialog.dismiss();
		showToast("保存失败,服务器异常");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.src:
			selectImage();
			break;
		case R.id.product_name:
			selectCategory();
			break;
		case R.id.update_btn:
			save();
			break;
		default:
			break;
		}
	}

	/**
	 * Asks any app that handles ACTION_GET_CONTENT for an image; the chosen Uri comes back under
	 * SELECT_IMAGE.
	 */
	private void selectImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, SELECT_IMAGE);

	}

	/**
	 * Only previews the file and remembers its path; the upload happens in save().
	 */
	private void setImagePath(String path) {
		imgPath = path;
		ImageLoader.getInstance().displayImage("file://" + imgPath, mSrc,
				mImageOptions);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SELECT_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				// The content Uri is turned into a file path because createTempFile reads the
				// image from a path.
				Uri selectedImageUri = data.getData();
				String path = ImagePathUtils.getImageAbsolutePath(this,
						selectedImageUri);
				setImagePath(path);
			}
		} else if (requestCode == SELECT_TITLE) {
			if (resultCode == Activity.RESULT_OK) {
				if (MyApplication.isDeBug) {
					Log.e(TAG, "select title");
				}
				scid = data.getIntExtra("scid", 0);
				mTitle.setText(Categorys.getInstance().getProductName(scid));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens the save-or-discard dialog instead of closing the screen.
		// super.onKeyDown is not called for it, so the default back handling does not start, and
		// the dialog decides whether the screen closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gotoFinish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Loads src through BitmapUtils.reduceBitmapFromPath with 400 and 800 and re-encodes it in
	 * memory as JPEG at quality 100. It then writes the bytes to a new uniquely named file ending
	 * in _handled.jpg in the app cache directory. Any Throwable while creating or writing the file
	 * returns null instead of a file.
	 */
	public File createTempFile(String src) {
		File f = null;
		Bitmap photo = BitmapUtils.reduceBitmapFromPath(src, 400, 800);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		try {
			f = File.createTempFile(UUID.randomUUID().toString(),
					"_handled.jpg", MyApplication.getInstance().getCacheDir());
			FileOutputStream fos = new FileOutputStream(f);
			if (MyApplication.isDeBug) {
				Log.e(TAG, "--->>baos.length:" + baos.toByteArray().length);
			}
			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();
		} catch (Throwable e) {
			if (MyApplication.isDeBug) {
				Log.e(TAG, "createTempFile failed", e);
			}
			f = null;
		}
		return f;
	}
}
