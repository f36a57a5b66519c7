/*
 * Collects a company's area, detailed address, name, licence number and licence photo, then posts
 * them with the stored user's phone number to the set_company_info endpoint. Area choices are held
 * as indices into lists from AreaUtils, keyed "0", "0_p" and "0_p_c", where -1 means not chosen.
 * refreshArea turns those indices back into labels and enables a lower-level picker only once its
 * parent is chosen. The licence photo comes from the album or the camera, is cropped by
 * AvatarActivity and ends up as a local path. In register mode a successful submit, or the skip
 * button, opens BusinessActivity, and its return finishes this screen with RESULT_OK.
 */
package com.cp.cls_business.app.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.picker.activity.AlbumActivity;
import com.cp.base.utils.AreaUtils;
import com.cp.base.utils.FileUtils;
import com.cp.base.utils.ScreenUtils;
import com.cp.base.widget.SelectPopMenu;
import com.cp.base.widget.TitleBar;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.base.widget.dialog.PhotoSelectDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.pick.BusinessActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONObject;

public class CompanyInfoActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "CompanyInfoActivity";
	
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private static final int SELECT_IMAGE = 101;
	private static final int SELECT_SERVICE = 102;
	private static final int CLIP_IMAGE = 103;
	private static final int CAMERA_IMAGE = 104;

	/**
	 * True when started with the boolean extra "register"; it shows the next and skip buttons
	 * instead of confirm, and sends a successful submit on to service selection.
	 */
	private boolean isRegister;
	private LoadDialog mLoadDialog;

	/**
	 * Indices into the province, city and district lists, with -1 meaning none chosen; onCreate
	 * sets all three to -1 before initViews may fill them.
	 */
	private int province;
	private int city;
	private int district;
	/**
	 * Local file path of the cropped licence image; submit will not proceed while it is empty.
	 */
	private String path;

	private View mCityLayout;
	private View mDistrictLayout;
	private ImageView mLicenceImage;
	private EditText mCompanyAddress;
	private EditText mCompanyName;
	private EditText mLicence;
	private TextView mProvince;
	private TextView mCity;
	private TextView mDistrict;
	private View mNextLayout;

	private Handler mHandler;

	public void showProvinceDialog() {
		showChoiceDialog("0", province, 0);
	}

	public void showCityDialog() {
		// No dialog opens when AreaUtils has no city list for the current province index.
		final List<String> clist = AreaUtils.get("0_" + province);
		if (clist != null) {
			showChoiceDialog("0_" + province, city, 1);
		}
	}

	public void showDistrictDialog() {
		final List<String> dlist = AreaUtils.get("0_" + province + "_" + city);
		if (dlist != null) {
			showChoiceDialog("0_" + province + "_" + city, district, 2);
		}
	}

	/**
	 * index 0, 1 or 2 picks the title from tips and decides which level a tap sets; selected is
	 * the entry to highlight.
	 */
	public void showChoiceDialog(String key, int selected, final int index) {
		final String[] tips = { "省份", "城市", "区(县)", };
		final List<String> choices = AreaUtils.get(key);
		CharSequence[] items = new CharSequence[choices.size()];
		for (int i = 0; i < choices.size(); i++) {
			items[i] = choices.get(i);
		}
		final SelectPopMenu menu = new SelectPopMenu(this, null, items, selected);
		menu.setTitle("请选择" + tips[index]);
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long id) {
				// Picking a level resets the levels below it to -1 and opens the next dialog, so a
				// province tap chains to city and then district; e.g. tapping item 3 as province
				// sets province=3, city=-1, district=-1.
				if (choices.size() > pos) {
					menu.select(pos);
					menu.hide();

					if (index == 0) {
						province = pos;
						city = -1;
						district = -1;
						showCityDialog();
					} else if (index == 1) {
						city = pos;
						district = -1;
						showDistrictDialog();
					} else {
						district = pos;
					}

				}
				// Runs even when pos is out of range, so the labels match the current indices
				// after every tap.
				refreshArea();
			}
		});

		menu.show();
	}

	/**
	 * Each level whose index falls outside its list shows a prompt, and a child layout is
	 * clickable only when its parent index is valid; e.g. province=2, city=-1 shows the province
	 * name and the city and district prompts, and disables the district layout.
	 */
	public void refreshArea() {
		final List<String> plist = AreaUtils.get("0");
		if (province >= 0 && province < plist.size()) {
			mProvince.setText(plist.get(province));

			final List<String> clist = AreaUtils.get("0_" + province);
			if (city >= 0 && city < clist.size()) {
				mCity.setText(clist.get(city));

				final List<String> dlist = AreaUtils.get("0_" + province + "_"
						+ city);

				if (district >= 0 && district < dlist.size()) {
					mDistrict.setText(dlist.get(district));
				} else {
					mDistrict.setText("请选择县区");
				}

				mDistrictLayout.setEnabled(true);
			} else {
				mCity.setText("请选择城市");
				mDistrict.setText("请选择县区");
				mDistrictLayout.setEnabled(false);
			}
			mCityLayout.setEnabled(true);
		} else {
			mProvince.setText("请选择省份");
			mCity.setText("请选择城市");
			mDistrict.setText("请选择县区");
			mCityLayout.setEnabled(false);
			mDistrictLayout.setEnabled(false);
		}
	}

	private void initTitleBar() {
		final TitleBar title = (TitleBar) findViewById(R.id.title_bar);
		title.setText("验证信息");
		title.setLeftDrawableRes(R.drawable.back);
		title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_btn:
					// Both branches finish; register mode also reports RESULT_CANCELED to the
					// caller.
					if (isRegister) {
						setResult(RESULT_CANCELED);
						finish();
					} else {
						finish();
					}
					break;
				default:
					break;
				}
			}
		});
	}

	private void initViews() {
		setContentView(R.layout.activity_company_info);
		initTitleBar();

		mCityLayout = findViewById(R.id.city_layout);
		mDistrictLayout = findViewById(R.id.district_layout);
		mLicenceImage = (ImageView) findViewById(R.id.upload_licence);
		mCompanyAddress = (EditText) findViewById(R.id.company_address);
		mCompanyName = (EditText) findViewById(R.id.company_name);
		mLicence = (EditText) findViewById(R.id.licence);
		mProvince = (TextView) findViewById(R.id.province);
		mCity = (TextView) findViewById(R.id.city);
		mDistrict = (TextView) findViewById(R.id.district);
		mNextLayout = findViewById(R.id.next_layout);

		mLoadDialog = new LoadDialog(this);
		mLoadDialog.setMessage("正在提交...");

		// Register mode hides confirm; next submits and after skips straight to service selection.
		if (isRegister) {
			mNextLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.confirm_btn).setVisibility(View.GONE);
			findViewById(R.id.next_btn).setOnClickListener(this);
			findViewById(R.id.after_btn).setOnClickListener(this);
		} else {
			findViewById(R.id.confirm_btn).setOnClickListener(this);
		}

		mCityLayout.setOnClickListener(this);
		mDistrictLayout.setOnClickListener(this);
		mLicenceImage.setOnClickListener(this);
		findViewById(R.id.province_layout).setOnClickListener(this);

		// Preselect the stored area by matching names against the area lists
		final UserInfo info = UserCenter.getInstance().getUserInfo();
		mCompanyName.setText(info.getCompanyName());
		mLicence.setText(info.getLicence());
		final String sprovince = info.getProvince();
		final String scity = info.getCity();
		final String sdistrict = info.getDistrict();

		// One counter i is shared by all three loops and reset before each inner loop. Each loop
		// stops at the first name equal to the stored one, so an unmatched level keeps -1 and its
		// lower levels are not searched. E.g. a stored province equal to the third entry sets
		// province=2.
		int i = 0;
		List<String> choices = AreaUtils.get("0");
		for (String item : choices) {
			if (item.equals(sprovince)) {
				province = i;
				choices = AreaUtils.get("0_" + province);
				i = 0;
				for (String xitem : choices) {
					if (xitem.equals(scity)) {
						city = i;
						choices = AreaUtils.get("0_" + province + "_" + city);
						i = 0;
						for (String yitem : choices) {
							if (yitem.equals(sdistrict)) {
								district = i;
								break;
							}
							i++;
						}
						break;
					}
					i++;
				}
				break;
			}
			i++;
		}
		refreshArea();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenUtils.initScreen(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// These must be -1 before initViews, because its matching loop assigns only on a match and
		// refreshArea reads them.
		district = -1;
		city = -1;
		province = -1;

		final Intent intent = getIntent();
		if (intent != null) {
			isRegister = intent.getBooleanExtra("register", false);
		}

		mHandler = new Handler();

		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.province_layout:
			showProvinceDialog();
			break;
		case R.id.city_layout:
			showCityDialog();
			break;
		case R.id.district_layout:
			showDistrictDialog();
			break;
		case R.id.upload_licence:
			openImageSelector();
			break;
		case R.id.confirm_btn:
			submit();
			break;
		case R.id.next_btn:
			submit();
			break;
		case R.id.after_btn:
			selectService();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in order; the first failure shows its toast and stops. Only when all of them pass
	 * are the indices turned back into names using the same AreaUtils keys.
	 */
	public void submit() {
		final String companyName = mCompanyName.getText().toString();
		final String licence = mLicence.getText().toString();
		final String companyAddress = mCompanyAddress.getText().toString();
		if (province == -1) {
			showToast("请选择省份");
		} else if (city == -1) {
			showToast("请选择城市");
		} else if (district == -1) {
			showToast("请选择县区");
		} else if (companyAddress.isEmpty()) {
			showToast("请输入详细地址");
		} else if (companyName.isEmpty()) {
			showToast("请输入公司名称");
		} else if (licence.isEmpty()) {
			showToast("请输入营业证号");
		} else if (TextUtils.isEmpty(path)) {
			showToast("请选择营业执照");
		} else {
			final List<String> plist = AreaUtils.get("0");
			final String sprovince = plist.get(province);

			final List<String> clist = AreaUtils.get("0_" + province);
			final String scity = clist.get(city);

			final List<String> dlist = AreaUtils.get("0_" + province + "_"
					+ city);
			final String sdistrict = dlist.get(district);
			doSubmit(sprovince, scity, sdistrict, companyAddress, companyName,
					licence);
		}
	}

	public void doSubmit(final String province, final String city,
			final String district, final String companyAddress,
			final String companyName, final String licence) {
		// The buttons stay disabled until the response or an error path re-enables them, so a
		// second tap cannot send a duplicate request.
		findViewById(R.id.confirm_btn).setEnabled(false);
		findViewById(R.id.next_btn).setEnabled(false);
		findViewById(R.id.after_btn).setEnabled(false);
		mLoadDialog.show();

		final String url = Common.getURL("set_company_info");
		final RequestParams params = new RequestParams();
		// A FileNotFoundException while making the temp copy aborts before any request is sent and
		// restores the buttons.
		if (!TextUtils.isEmpty(path)) {
			try {
				File fileTemp = FileUtils.createTempImage(path);
				params.put("upload", fileTemp);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				showToast("上传失败，请重试");
				onSubmitError();
				return;
			}

		}

		// mobile comes from the stored user, and the area fields carry names, not indices.
		params.put("mobile", UserCenter.getInstance().getUserInfo().getPhone());
		params.put("comname", companyName);
		params.put("licence", licence);
		params.put("province", province);
		params.put("city", city);
		params.put("district", district);
		params.put("addr", companyAddress);
		HttpUtils.post(url, params, new BaseJSONHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					Log.e(TAG, "response:" + response.toString());
					findViewById(R.id.confirm_btn).setEnabled(true);
					findViewById(R.id.next_btn).setEnabled(true);
					findViewById(R.id.after_btn).setEnabled(true);
					mLoadDialog.dismiss();
					// Only code 200 counts as success. Any other code shows the server's msg, and
					// a missing field or bad JSON lands in the catch as a server error.
					final int code = response.getInt("code");
					switch (code) {
					case 200:
						onSubmitSuccess(province, city, district,
								companyAddress, companyName, licence);
						break;
					default:
						showToast(response.getString("msg"));
						onSubmitError();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.server_error);
					onSubmitError();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				showToast(R.string.network_error);
				onSubmitError();
			}

			// This is the failure variant that carries a String body; the raw text is logged when
			// present.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!TextUtils.isEmpty(responseString)) {
					Log.e(TAG, "responseString:" + responseString);
				}
				showToast(R.string.server_error);
				onSubmitError();
			}
		});

	}

	/**
	 * Copies the submitted values into the cached user info and persists it, storing the local
	 * licence path that LicenceActivity later displays. Register mode then continues to service
	 * selection instead of finishing.
	 */
	public void onSubmitSuccess(String province, String city, String district,
			String companyAddress, String companyName, String licence) {
		UserCenter.getInstance().getUserInfo().setCompanyName(companyName);
		UserCenter.getInstance().getUserInfo().setProvince(province);
		UserCenter.getInstance().getUserInfo().setCity(city);
		UserCenter.getInstance().getUserInfo().setDistrict(district);
		UserCenter.getInstance().getUserInfo().setDetailedAddress(companyAddress);
		UserCenter.getInstance().getUserInfo().setLicence(licence);
		if (!TextUtils.isEmpty(path)) {
			UserCenter.getInstance().getUserInfo().setLicenceurl(path);
		}
		UserCenter.getInstance().saveUserInfo();

		if (isRegister) {
			selectService();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	public void onSubmitError() {
		mLoadDialog.dismiss();
		findViewById(R.id.confirm_btn).setEnabled(true);
		findViewById(R.id.next_btn).setEnabled(true);
		findViewById(R.id.after_btn).setEnabled(true);
	}

	private void updateInfo() {
        ImageLoader.getInstance().displayImage("file://" + path, mLicenceImage);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Album flow: AlbumActivity returns the chosen image under "image", which is handed to
		// AvatarActivity for cropping.
		if (requestCode == SELECT_IMAGE) {
			if (resultCode == RESULT_OK && data != null) {
				Intent intent = new Intent(CompanyInfoActivity.this, AvatarActivity.class);
				intent.putExtra("image", data.getStringExtra("image"));
				startActivityForResult(intent, CLIP_IMAGE);
			}
		} else if (requestCode == CLIP_IMAGE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					path = data.getStringExtra("path");
					updateInfo();
				}
			} else {
				if (data != null) {
					showToast(data.getStringExtra("msg"));
				}
			}

		} else if (requestCode == CAMERA_IMAGE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (data.hasExtra("data")) {
						String cameraPath = Common.Config.IMG_ROOT + System.currentTimeMillis() + ".jpg";
						Bitmap bitmap = data.getParcelableExtra("data");
						if (FileUtils.saveBitmap(CompanyInfoActivity.this, Common.Config.IMG_ROOT, cameraPath, bitmap)) {
							Intent intent = new Intent(CompanyInfoActivity.this, AvatarActivity.class);
							intent.putExtra("image", cameraPath);
							startActivityForResult(intent, CLIP_IMAGE);
						}
					}
				}
			}
		} else if (requestCode == SELECT_SERVICE) {
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void selectService() {
		Intent intent = new Intent(CompanyInfoActivity.this, BusinessActivity.class);
		startActivityForResult(intent, SELECT_SERVICE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts like the title bar's back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isRegister) {
				setResult(RESULT_CANCELED);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each choice dismisses the dialog first, then starts its source for a result handled in
	 * onActivityResult.
	 */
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
                Intent intent = new Intent(CompanyInfoActivity.this, AlbumActivity.class);
                startActivityForResult(intent, SELECT_IMAGE);

			}
		});
		dialog.show();
	}

}
