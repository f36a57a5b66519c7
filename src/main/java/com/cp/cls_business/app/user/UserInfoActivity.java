/*
 * Shows and edits the signed-in seller's profile kept by UserCenter: nickname, phone, avatar and
 * company review status. Each edit starts from a click, passes through a dialog or a chain of
 * activity results, and ends in a POST request. The server's "code" field then routes to
 * onRequestSuccess (200), reLogin (502) or a message dialog. The UPDATE_AVATAR or UPDATE_NICK tag
 * passed along tells later steps which request to finish or repeat, while path and nick hold the
 * pending value so a retry resends it. isUpdate makes leaving the screen report RESULT_OK, and
 * isCheck decides whether the company row opens CompanyInfoActivity.
 */
package com.cp.cls_business.app.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cp.base.http.HttpUtils;
import com.cp.base.picker.activity.AlbumActivity;
import com.cp.base.utils.FileUtils;
import com.cp.base.widget.CircleImageView;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.base.widget.dialog.EditTextDialog;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.base.widget.dialog.PhotoSelectDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.user.login.LoginUtils;
import com.cp.cls_business.app.user.login.ResetPasswordActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: camera capture, crop
	 * and album pick.
	 */
	private static final int CAMERA_IMAGE =24;
	private static final int CLIP_IMAGE = 22;
	private static final int SELECT_IMAGE = 21;
	/**
	 * Tags for the two server requests, carried through reLogin, onRequestError and
	 * onRequestSuccess to choose which upload to repeat or complete.
	 */
	private static final int UPDATE_AVATAR = 11;
	private static final int UPDATE_NICK = 12;
	/** 跳转到公司信息 */ 
	private static final int MAKE_COMPANYINFO=23;
	private static final String TAG = "UserInfoActivity";
	private CircleImageView mAvatar;
	/**
	 * Local file of the cropped avatar; set from the crop result, resent on retries, and stored as
	 * the profile's avatar after a successful upload.
	 */
	private String path;
	private TextView mNickName;
	private TextView mPhone;
	private LoadDialog mLoadDialog;
	/**
	 * Set only after an avatar upload succeeds; a nickname change leaves it false.
	 */
	private boolean isUpdate;
	/**
	 * New nickname waiting to be sent; updateNickName writes this value into the profile once the
	 * server accepts it.
	 */
	private String nick;
	private DisplayImageOptions mImageOptions = MyApplication
			.getImageOptions(R.mipmap.enterprise_icon_enter);
	/**
	 * True only when setCompany sees type 0 with no company name, or type 3; updateCompanyInfo
	 * clears it after a submission.
	 */
	private boolean isCheck;
	private TextView mCompanyAddress;
	private TextView mCompanyName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		initViews();
		initListener();
	}

	private void initTitleBar() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.user_title_bar);
		titleBar.setLeftText("我的资料");
		titleBar.setLeftDrawableRes(R.drawable.back);
		// Any click on the title bar leaves the screen, setting RESULT_OK only when isUpdate is
		// true and otherwise setting no result.
		titleBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isUpdate) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
	}

	private void initViews() {
		initTitleBar();
		mAvatar = (CircleImageView) findViewById(R.id.user_avatar);
		mCompanyName = (TextView) findViewById(R.id.company_name);
		mCompanyAddress = (TextView) findViewById(R.id.company_address);
		mNickName = (TextView) findViewById(R.id.user_nick);
		mPhone = (TextView) findViewById(R.id.user_phone);
		mLoadDialog = new LoadDialog(UserInfoActivity.this);
		mLoadDialog.setMessage("正在保存");
		// Fills the views once from the shared profile; later edits update the affected views
		// directly instead of re-reading the profile.
		UserInfo userInfo = UserCenter.getInstance().getUserInfo();
		// Parts are joined with single spaces even when some are empty.
		mCompanyAddress.setText(userInfo.getProvince()+" "+userInfo.getCity()+" "+userInfo.getDistrict()+" "+
				userInfo.getDetailedAddress());
		mNickName.setText(userInfo.getNickName());
		mPhone.setText(userInfo.getPhone());
		ImageLoader.getInstance().displayImage(userInfo.getAvatar(), mAvatar,
				mImageOptions);
		setCompany();
	}

	private void initListener() {
		findViewById(R.id.avatar_layout).setOnClickListener(this);
		findViewById(R.id.user_licence_layout).setOnClickListener(this);
		findViewById(R.id.reset_password_layout).setOnClickListener(this);
		findViewById(R.id.company_name_layout).setOnClickListener(this);
		findViewById(R.id.user_nick_layout).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_nick_layout:// 商家昵称
			EditTextDialog editTextDialog = new EditTextDialog(UserInfoActivity.this, new EditTextDialog.OnEditCompleteListener() {
				
				@Override
				public void onEditComplete(String text) {
					// Empty text is rejected with a toast, text equal to the current nickname
					// sends nothing, and anything else is kept in nick and uploaded.
					if (TextUtils.isEmpty(text)) {
						showToast("商家昵称不能为空");
					} else if (!text.equals(UserCenter.getInstance().getUserInfo().getNickName())) {
						nick = text;
						uploadNickName();
					}
				}
				
				@Override
				public void onEditCancel() {
	
				}
			}, UserCenter.getInstance().getUserInfo().getNickName());
			editTextDialog.show();
			break;

		case R.id.avatar_layout:
			openImageSelector();
			break;
		case R.id.company_name_layout:
			// The row opens the company form only while isCheck is true; otherwise the click does
			// nothing.
			if (isCheck) {
				Intent intent = new Intent(UserInfoActivity.this,
						CompanyInfoActivity.class);
				startActivityForResult(intent, MAKE_COMPANYINFO);
			} else {
				return;
			}
			break;
		case R.id.user_licence_layout:
			startActivity(LicenceActivity.class);
			break;
		case R.id.reset_password_layout:
			startActivity(ResetPasswordActivity.class);
			break;
		}
	}

	protected void uploadNickName() {
		showLoadDialog();
		String url = Common.getURL("change_nickname");
		final RequestParams params = new RequestParams();
		params.put("nick", nick);
		// Both failure overloads, and a body without a readable "code", end in onRequestError;
		// otherwise the response code decides the next step.
		HttpUtils.post(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onRequestError(UPDATE_NICK);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				onRequestError(UPDATE_NICK);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int code = response.getInt("code");
					switch (code) {
					case 200:
						onRequestSuccess(UPDATE_NICK);
						break;
					// 502 calls reLogin, which on success resends this same nickname request.
					case 502:
						reLogin(UPDATE_NICK);
						break;
					default:
						onCustomError(response.getString("msg"));
						break;
					}
				} catch (JSONException e) {
					onRequestError(UPDATE_NICK);
				}
			}

		});
	}

	/**
	 * Called from onRequestSuccess once the server accepted the nickname; sets it on the shared
	 * profile, persists it through saveUserInfo, then shows it.
	 */
	protected void updateNickName() {
		showToast("保存成功");
		UserCenter.getInstance().getUserInfo().setNickName(nick);
		UserCenter.getInstance().saveUserInfo();
		mNickName.setText(nick);
	}

	/**
	 * 上传头像
	 */
	private void uploadAvatar() {
		// With no cropped image path, nothing is sent.
		if (!TextUtils.isEmpty(path)) {
			String url = Common.getURL("upload_avatar");
			final RequestParams params = new RequestParams();
			try {
				// If the temporary image cannot be created, the user gets a toast and no request
				// is made; the load dialog is shown only after this step succeeds.
				params.put("upload", FileUtils.createTempImage(path));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				showToast("上传失败");
				return;
			}

			showLoadDialog();
			HttpUtils.post(url, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						int code = response.getInt("code");
						switch (code) {
						case 200:
							onRequestSuccess(UPDATE_AVATAR);
							break;
						case 502:
							reLogin(UPDATE_AVATAR);
							break;
						default:
							onCustomError(response.getString("msg"));
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						onRequestError(UPDATE_AVATAR);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					onRequestError(UPDATE_AVATAR);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					onRequestError(UPDATE_AVATAR);
				}
				
			});
		}
	}

	/**
	 * Stores the local file URI, not a server URL, as the avatar, saves it and notifies
	 * UserCenter, and sets isUpdate so leaving the screen returns RESULT_OK.
	 */
	private void onUploadSuccess() {
		isUpdate = true;
		showToast("头像上传成功");
		UserCenter uc = UserCenter.getInstance();
		uc.getUserInfo().setAvatar("file://" + path);
		uc.saveUserInfo();
		uc.notifyUserChange();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Album pick and camera capture both lead to AvatarActivity under CLIP_IMAGE; the crop
		// result supplies the path, which is shown at once and then uploaded.
		if (requestCode == SELECT_IMAGE) {
			if (resultCode == Activity.RESULT_OK && null != data) {
				Intent intent = new Intent(this, AvatarActivity.class);
				intent.putExtra("image", data.getStringExtra("image"));
				startActivityForResult(intent, CLIP_IMAGE);
			}
		} else if (requestCode == CLIP_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				if (null != data) {
					path = data.getStringExtra("path");
					ImageLoader.getInstance().displayImage("file://" + path,
							mAvatar, mImageOptions);
					uploadAvatar();
				}
			} else {
				// A failed or cancelled crop may carry a "msg" extra, which is shown as a toast.
				if (null != data) {
					showToast(data.getStringExtra("msg"));
				}
			}
		} else if (requestCode==CAMERA_IMAGE) {
			if (resultCode == Activity.RESULT_OK && null != data) {

				// The camera returns a bitmap in the "data" extra. It is saved under IMG_ROOT,
				// named with the current time in milliseconds, before cropping. If saving fails,
				// the flow stops here.
				if(data.hasExtra("data")){
					String defaultPath = Common.Config.IMG_ROOT + System.currentTimeMillis() + ".jpg";
					if(FileUtils.saveBitmap(UserInfoActivity.this, Common.Config.IMG_ROOT, defaultPath, (Bitmap) data.getParcelableExtra("data"))){

						Intent intent = new Intent(UserInfoActivity.this, AvatarActivity.class);
						intent.putExtra("image", defaultPath);
						startActivityForResult(intent, CLIP_IMAGE);
					}
				}
			}
		}else if (requestCode == MAKE_COMPANYINFO) {
			if (resultCode == Activity.RESULT_OK) {
				updateCompanyInfo();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 提交审核后更新
	 */
	public void updateCompanyInfo() {
		// Clearing isCheck keeps the company row from reopening the form while the submission is
		// pending.
		isCheck=false;
		mCompanyName.setText("审核中...");
		mCompanyAddress.setText(UserCenter.getInstance().getUserInfo().getProvince()+" "+
				UserCenter.getInstance().getUserInfo().getCity()+" "+UserCenter.getInstance().getUserInfo().getDistrict()+" "+
				UserCenter.getInstance().getUserInfo().getDetailedAddress());
	}

	/**
	 * Maps the profile's type to the row text. Type 0 with no company name shows not reviewed and
	 * enables the form, while 0 with a name shows under review. Types 1 and 2 show the company
	 * name and disable the form. Type 3 shows rejected and enables resubmission. Any other type
	 * leaves the text empty and isCheck unchanged.
	 */
	public void setCompany() {
		if (mCompanyName != null) {
			String name = "";
			UserInfo userInfo = UserCenter.getInstance().getUserInfo();
			int status = userInfo.getType();
			String getCompanyName = userInfo.getCompanyName();
			switch (status) {
			case 0:
				if ((getCompanyName == null)
						|| TextUtils.isEmpty(getCompanyName)) {
					isCheck = true;
					name = "未审核";
				} else {
					name = "审核中...";
				}
				break;
			case 1:
				name = userInfo.getCompanyName();
				isCheck = false;
				break;
			case 2:
				name = userInfo.getCompanyName();
				isCheck = false;
				break;
			case 3:
				isCheck = true;
				name = "审核未通过,重新审核";
				break;
			}
			mCompanyName.setText(name);
		}
	}

	// 返回键：有更新时返回 RESULT_OK
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets RESULT_OK and finishes only when isUpdate is true; the event goes on to super in
		// either case.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isUpdate) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void openImageSelector() {
		final PhotoSelectDialog dialog = new PhotoSelectDialog(this);
		dialog.setSelectListener(new PhotoSelectDialog.OnSelectListener() {
			
			@Override
			public void openCamera() {
				dialog.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, CAMERA_IMAGE);
			}
			
			@Override
			public void openAlbum() {
				dialog.dismiss();
				Intent intent = new Intent(UserInfoActivity.this,AlbumActivity.class);
				startActivityForResult(intent, SELECT_IMAGE);
			}
		});
		dialog.show();
		
	}

	/**
	 * Shows the load dialog and calls LoginUtils.relogin. On success it repeats the request named
	 * by code; on failure it offers to retry the relogin.
	 */
	private void reLogin(final int code) {
		showLoadDialog();
		LoginUtils.relogin(new LoginUtils.OnLoginListener() {
			@Override
			public void onSuccess(JSONObject result) {
				onReLoginSuccess(code);
			}

			@Override
			public void onError(JSONObject result) {
				onReLoginError(code);
			}
		});
	}

	private void onReLoginError(final int code) {
		hideLoadDialog();
		CommonDialog dialog = new CommonDialog(this);
		dialog.setMessage(getResources().getString(R.string.save_failure_hint));
		dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {

			@Override
			public void OnOKResult(Bundle result) {
				reLogin(code);
			}

			@Override
			public void OnCancelResult(Bundle result) {

			}
		});
		dialog.show();
	}

	private void onReLoginSuccess(int code) {
		hideLoadDialog();
		switch (code) {
		case UPDATE_AVATAR:
			uploadAvatar();
			break;
		case UPDATE_NICK:
			uploadNickName();
			break;
		}
	}

	/**
	 * Both dialog helpers check the current state, so repeated calls neither show the dialog twice
	 * nor dismiss one that is not showing.
	 */
	private void showLoadDialog() {
		if (mLoadDialog != null && !mLoadDialog.isShowing()) {
			mLoadDialog.show();
		}
	}

	private void hideLoadDialog() {
		if (mLoadDialog != null && mLoadDialog.isShowing()) {
			mLoadDialog.dismiss();
		}
	}

	/**
	 * Confirming retries the same request directly through onReLoginSuccess without calling
	 * relogin; cancelling leaves it unsent.
	 */
	private void onRequestError(final int code) {
		hideLoadDialog();
		CommonDialog dialog = new CommonDialog(this);
		dialog.setMessage(getResources().getString(R.string.save_failure_hint));
		dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {

			@Override
			public void OnOKResult(Bundle result) {
				onReLoginSuccess(code);
			}

			@Override
			public void OnCancelResult(Bundle result) {

			}
		});
		dialog.show();
	}

	/**
	 * Shows the server's message with only a confirm button, so these codes offer no retry.
	 */
	private void onCustomError(String msg) {
		hideLoadDialog();
		CommonDialog dialog = new CommonDialog(this);
		dialog.setMessage(msg);
		dialog.setShowCancelButton(false);
		dialog.show();
	}

	/**
	 * Hides the load dialog and hands off to the success step for the request named by code.
	 */
	private void onRequestSuccess(int code) {
		hideLoadDialog();
		switch (code) {
		case UPDATE_AVATAR:
			onUploadSuccess();
			break;
		case UPDATE_NICK:
			updateNickName();
			break;
		}
	}
	
}
