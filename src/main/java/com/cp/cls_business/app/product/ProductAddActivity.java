/*
 * Collects a new product's category-based name, price range, description and up to DEFAULT_MAX
 * local images, validates them in check(), and posts them as one request to the add_product URL.
 * The picker and preview screens report back through onActivityResult, which edits the shared
 * images list. The grid adapter shows that list, and selectImage uses it to cap further picks.
 * Upload callbacks go through onUploadSuccess or onUploadFailure, which keep the load dialog up
 * for at least MIN_UPLOAD_TIME measured from starttime. Each confirmed product is kept in
 * mProducts, and exit() returns that list to the caller with RESULT_OK.
 */
package com.cp.cls_business.app.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.picker.activity.AlbumActivity;
import com.cp.base.utils.FileUtils;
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

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductAddActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ProductAddActivity";
	private TextView mTitle;
	private EditText mMinPrice;
	private EditText mMaxPrice;
	private EditText mContent;
	private ImageView mSrc;
	private GridView mGrid;
	private LoadDialog mUploadDialog;
	private Handler mHandler;
	/**
	 * Set when an upload starts; the success and failure paths measure the dialog's minimum
	 * display time from it.
	 */
	private long starttime;
	private String mURL;

	/**
	 * Minimum time in milliseconds the upload dialog stays visible, on success and on failure
	 * alike.
	 */
	private static final int MIN_UPLOAD_TIME = 1500;

	/**
	 * Request codes that onActivityResult uses to tell the album picker, category picker and image
	 * preview results apart.
	 */
	private static final int SELECT_IMAGE = 1;
	private static final int SELECT_TITLE = 2;
	private static final int PREVIEW_IMAGE = 3;
	private ProductImageAdapter mAdapter;
	/**
	 * Products the server has confirmed during this screen's life; handed back to the caller by
	 * exit().
	 */
	private ArrayList<Product> mProducts;
	public static final int DEFAULT_MAX = 5;
	private String imgPath;
	/**
	 * Category id chosen in SelectCategoryActivity and sent as scid; 0 until a category is picked.
	 */
	private int scid;
	/**
	 * Local image paths in display order; its size decides which grid cell adds an image and how
	 * many more the album may return.
	 */
	private ArrayList<String> images = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_product);
		initViews();
	}

	private void initViews() {
		initTitleBar();
		//产品名
		mTitle = (TextView) findViewById(R.id.upload_product_title);
		//价格区间
		mMinPrice = (EditText) findViewById(R.id.upload_min_price);
		mMaxPrice = (EditText) findViewById(R.id.upload_max_price);

		//产品介绍
		mContent = (EditText) findViewById(R.id.upload_product_content);
		//产品图片
		mGrid = (GridView) findViewById(R.id.upload_images);
		mAdapter = new ProductImageAdapter(this, DEFAULT_MAX);
		mGrid.setAdapter(mAdapter);
		mUploadDialog = new LoadDialog(this);
		mUploadDialog.setMessage("上传中...");

		mTitle.setOnClickListener(this);
		findViewById(R.id.upload_btn).setOnClickListener(this);
		mProducts = new ArrayList<Product>();

		mURL = Common.getURL("add_product");
		mHandler = new Handler();
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// An id equal to the image count is treated as the cell after the last image. With
				// 2 images, id 2 opens the album, while ids 0 and 1 open the preview at that
				// index.
				if ((int) id == images.size()) {// 最后一条 选中本地图片
					selectImage();
				} else {
					preview((int) id);
				}
			}
		});

	}

	/**
	 * Opens the preview at pos with the full path list; the edited list comes back under
	 * PREVIEW_IMAGE.
	 */
	private void preview(int pos) {
		Intent i = new Intent(this, ProductImagePreviewActivity.class);
		i.putExtra("index", pos);
		i.putStringArrayListExtra("images", images);
		startActivityForResult(i, PREVIEW_IMAGE);
	}

	private void initTitleBar() {
		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		bar.setLeftDrawableRes(R.drawable.back);
		bar.setLeftText("添加产品");
		bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_btn:
					back();
					break;
				default:
					break;
				}
			}
		});
	}

	private void back() {
		exit();
	}

	/**
	 * Any finish() call only asks for confirmation, and OK leads to exit(). exit() closes through
	 * super.finish(), so it neither re-enters this override nor shows the dialog again. The title
	 * back button and the back key call exit() directly and skip this question.
	 */
	@Override
	public void finish() {
		final CommonDialog dialog = new CommonDialog(this);
		dialog.setMessage("确定要退出编辑?");
		dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {

			@Override
			public void OnOKResult(Bundle data) {
				exit();
			}

			@Override
			public void OnCancelResult(Bundle data) {
			}
		});
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload_product_title:
			selectCategory();
			break;
		case R.id.upload_btn:
			check();
			break;
		default:
			break;
		}
	}

	private void selectCategory() {
		Intent i = new Intent(this, SelectCategoryActivity.class);
		startActivityForResult(i, SELECT_TITLE);
	}

	private void selectImage() {
		Intent i = new Intent(this, AlbumActivity.class);
		// Caps the album pick to the remaining slots, e.g. 5 minus 2 already chosen allows 3 more.
		i.putExtra("max", DEFAULT_MAX - images.size());
		startActivityForResult(i, SELECT_IMAGE);
	}

	/**
	 * Checks in a fixed order and toasts only the first missing item; the placeholder text
	 * "点击选择产品" counts as no name. save() runs only when every check passes.
	 */
	private void check() {
		if (images.size() == 0) {
			showToast("产品图像不能为空");
		} else if (TextUtils.isEmpty(mTitle.getText().toString())
				|| mTitle.getText().toString().equals("点击选择产品")) {
			showToast("产品名字不能为空");
		} else if (TextUtils.isEmpty(mMinPrice.getText().toString())
				|| TextUtils.isEmpty(mMaxPrice.getText().toString())) {
			showToast("价格区间不能为空");
		} else if (TextUtils.isEmpty(mContent.getText().toString())) {
			showToast("产品简介不能为空");
		} else {
			save();
		}
	}

	private void save() {
		final Product info = new Product();
		info.setTitle(mTitle.getText().toString());
		info.setContent(mContent.getText().toString());
		// Both price fields must hold integer text here, since parseInt throws otherwise.
		info.setPrice(Integer.parseInt(mMinPrice.getText().toString()),
				Integer.parseInt(mMaxPrice.getText().toString()));
		info.setImages(images);
		saveToServer(info);
	}

	private void saveToServer(final Product info) {
		// starttime is taken before the dialog shows, so the minimum display time covers the whole
		// request.
		starttime = System.currentTimeMillis();
		mUploadDialog.show();
		RequestParams params = new RequestParams();
		params.put("scid", scid);
		params.put("title", info.getTitle());
		params.put("price", info.getPrice());
		params.put("content", info.getContent());
		
		// Each path becomes a temp file from FileUtils.createTempImage, and all of them go under
		// the single key upload as a File array in list order.
		if (images.size() > 0) {
			File[] fs = new File[images.size()];
			int i  = 0;
			for (String str : images) {
				fs[i++] = FileUtils.createTempImage(str);
			}
			try {
				Log.e(TAG, "files:"+fs.length);
				params.put("upload", fs);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} 
		HttpUtils.post(mURL, params, new BaseJSONHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onUploadFailure();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				onUploadFailure();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Success needs both code 200 and an id in data; the id string is parsed to an
					// int and stored on info before onUploadSuccess. Any other code, a missing id
					// or a JSON error ends in onUploadFailure.
					if (response.getInt("code") == 200) {
						JSONObject data = response.getJSONObject("data");
						if (data.has("id")) {
							info.setPId(Integer.parseInt(data.getString("id")));
							onUploadSuccess(info);
						} else {
							onUploadFailure();
						}
					} else {
						onUploadFailure();
					}

				} catch (JSONException e) {
					onUploadFailure();
				}
			}

		});
	}

	/**
	 * Keeps the dialog up for at least MIN_UPLOAD_TIME. A reply 600 ms after starttime is delayed
	 * by starttime + 1500 - endtime = 900 ms, while a reply after more than 1500 ms is handled at
	 * once.
	 */
	private void onUploadSuccess(final Product info) {
		long endtime = System.currentTimeMillis();
		if (endtime - starttime > MIN_UPLOAD_TIME) {
			mUploadDialog.dismiss();
			onSuccess(info);

		} else {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mUploadDialog.dismiss();
					onSuccess(info);
				}
			}, starttime + MIN_UPLOAD_TIME - endtime);
		}
	}

	/**
	 * After a 100 ms delay, records info in mProducts and asks whether to add another. Yes clears
	 * the form via resetView, and no leaves through exit() with the list so far.
	 */
	private void onSuccess(final Product info) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mProducts.add(info);
				if (MyApplication.isDeBug) {
					Log.e(TAG, "products:" + mProducts.toString());
				}
				final CommonDialog dialog = new CommonDialog(
						ProductAddActivity.this);
				dialog.setMessage("添加成功，是否继续添加?");
				dialog.setCancelText("否");
				dialog.setOKText("是");
				dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {

					@Override
					public void OnOKResult(Bundle data) {
						resetView();
					}

					@Override
					public void OnCancelResult(Bundle data) {
						exit();
					}
				});
				dialog.show();
			}
		}, 100);
	}

	/**
	 * Clears the form for the next product; with the name now empty, check() demands a new
	 * category choice before the next save.
	 */
	private void resetView() {
		imgPath = "";
		mTitle.setText("");
		mContent.setText("");
		mMinPrice.setText("");
		mMaxPrice.setText("");
		images.clear();
		// The adapter is handed the emptied list so the grid shows no images.
		mAdapter.setImages(images);
		if (mSrc != null) {
			mSrc.setImageResource(R.drawable.photo_selector);
		}
	}

	/**
	 * Follows the same minimum-display rule as onUploadSuccess, then shows a failure toast; the
	 * form is kept as entered so the user can retry.
	 */
	private void onUploadFailure() {
		long endtime = System.currentTimeMillis();
		if (endtime - starttime > MIN_UPLOAD_TIME) {
			mUploadDialog.dismiss();
			showToast("上传失败");

		} else {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mUploadDialog.dismiss();
					showToast("上传失败");
				}
			}, starttime + MIN_UPLOAD_TIME - endtime);
		}
	}

	/**
	 * Closes with RESULT_OK even when mProducts is empty, so the caller always receives a products
	 * list, possibly empty.
	 */
	private void exit() {
		Intent i = new Intent();
		i.putParcelableArrayListExtra("products", mProducts);
		setResult(Activity.RESULT_OK, i);
		super.finish();
	}

	/**
	 * Appends the picker's paths to images; a null list is ignored and leaves the grid untouched.
	 */
	private void update(ArrayList<String> srcs) {
		if (srcs != null) {
			for (String str : srcs) {
				images.add(str);
			}
			mAdapter.setImages(images);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SELECT_IMAGE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// This local shadows the images field; update() appends to the field.
				ArrayList<String> images = data
						.getStringArrayListExtra("images");
				update(images);
			}
		} else if (requestCode == SELECT_TITLE) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing scid extra yields 0; the name shown comes from Categorys for that id.
				scid = data.getIntExtra("scid", 0);
				mTitle.setText(Categorys.getInstance().getProductName(scid));
			}
		} else if (requestCode == PREVIEW_IMAGE) {
			// The preview returns its list with RESULT_CANCELED. That list replaces the images
			// field as a new object, so later reads in this class use the returned list.
			if (resultCode == Activity.RESULT_CANCELED && data != null) {
				images = data.getStringArrayListExtra("images");
				mAdapter.setImages(images);
				mAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
