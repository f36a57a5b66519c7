/*
 * Shows the company's profile text in a tab page, fetches it once from the server and lets a
 * verified company open an editor for it. onCreateView builds the views once and posts load() 100
 * ms later. load() fetches only when the inherited visibility flag, the prepared flag and the
 * not-yet-loaded flag all allow it, so repeated calls do nothing once data has arrived. loading()
 * shows a placeholder and disables editing, and the HTTP callback then routes to onLoadSuccess or
 * onLoadFailure. The edited summary comes back through onActivityResult and replaces the shown
 * text without another fetch.
 */
package com.cp.cls_business.app.user.zone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.SingleFragment;
import com.cp.cls_business.app.user.UserCenter;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyInfoFragment extends SingleFragment implements
		View.OnClickListener {
	private static final String TAG = "CompanyInfoFragment";
	/**
	 * Request code that onActivityResult matches to recognise the editor's reply.
	 */
	private static final int SUMMARY_EDIT = 1;
	/**
	 * 布局
	 */
	private View mView;
	private TextView summary;
	private RelativeLayout emptyLayout;
	private TextView loadingText;
	private LinearLayout editLayout;

	/**
	 * Set only after a response with code 200, so a failed fetch lets a later load() try again.
	 */
	private boolean mHasLoadedOnce;
	/**
	 * True once the views exist; load() checks it because loading() touches every view field.
	 */
	private boolean isPrepared;

	/**
	 * 标记企业简介文本数据
	 */
	private String summaryText;
	/**
	 * Lets onResume apply the admin check once per fragment instance.
	 */
	private boolean isFirst = true;
	private Handler mHandler;

	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// The inflated view is kept when the view is recreated, so the fetched text and the edit
		// state survive paging; the view fields are looked up only on the first inflation.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_company_info, null);
			summary = (TextView) mView
					.findViewById(R.id.company_summary_text);
			emptyLayout = (RelativeLayout) mView
					.findViewById(R.id.empty_info_layout);
			loadingText = (TextView) mView.findViewById(R.id.empty_info_btn);
			editLayout = (LinearLayout) mView.findViewById(R.id.edit_layout);
			editLayout.setOnClickListener(this);
			isPrepared = true;

		}
		if (mHandler == null) {
			mHandler = new Handler();
		}
		// Each onCreateView posts its own delayed load; the guards in load() turn the extra posts
		// into no-ops after a successful fetch.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				load();
			}
		}, 100);

		return mView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.edit_layout:
                // Only user type 2 may edit; any other type gets a toast instead of the editor.
                // The current summary is passed so the editor starts from it.
                if (UserCenter.getInstance().getUserInfo().getType() == 2) {
                    Intent editIntent = new Intent(getActivity(),
                            CompanyInfoEditActivity.class);
                    editIntent.putExtra("summary", summaryText);
                    startActivityForResult(editIntent, SUMMARY_EDIT);
                } else {
                    Toast.makeText(getActivity(), "公司还没通过验证", Toast.LENGTH_SHORT)
                            .show();
                }
				break;
		}

	}
	@Override
	public void onResume() {
		super.onResume();
		if (isFirst) {
			int comadmin = UserCenter.getInstance().getUserInfo()
					.getComadmin();
			// A comadmin value of 0 hides the edit control; any other value leaves it as laid out.
			this.syncEdit(comadmin == 0);
			isFirst = false;
		}
	}

	private void syncEdit(boolean flag) {
		if (editLayout != null && flag) {
			editLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SUMMARY_EDIT:
				// Any other result code leaves the shown text unchanged; an OK result is expected
				// to carry a "summary" extra.
				if (resultCode == Activity.RESULT_OK) {
					emptyLayout.setVisibility(View.GONE);
					summary.setVisibility(View.VISIBLE);
					summaryText = data.getStringExtra("summary");
					summary.setText(summaryText);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void load() {
		if (!isVisible || !isPrepared || mHasLoadedOnce) {
			return;
		} else {
			loading();
		}
	}

	private void loading() {
		emptyLayout.setVisibility(View.VISIBLE);
		loadingText.setText("加载中...");
		editLayout.setEnabled(false);
		String url = Common.getURL("get_company_info");
		HttpUtils.get(url, new BaseJSONHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onLoadFailure();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				onLoadFailure();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (MyApplication.isDeBug) {
					Log.e(TAG, "--->>" + response.toString());
				}
				try {
					// "data" is read before the code is checked, so a response that lacks it lands
					// in the JSONException branch and reports failure.
					JSONObject data = response.getJSONObject("data");
					if (response.getInt("code") == 200) {
						// With code 200 but no "company" object, summaryText keeps its previous
						// value and the load still counts as successful.
						if (data.has("company")) {
							JSONObject company = data.getJSONObject("company");
							summaryText = company.has("profile") ? (company
									.getString("profile")) : "";
						}
						mHasLoadedOnce = true;
						onLoadSuccess();
					} else {
						onLoadFailure();
					}
				} catch (JSONException e) {
					onLoadFailure();
				}
			}
		});

	}

	private void onLoadSuccess() {
		// An empty or null profile keeps the placeholder visible and changes its text to the
		// no-profile message.
		if (TextUtils.isEmpty(summaryText)) {
			loadingText.setText("公司还没简介信息...");
		} else {
			emptyLayout.setVisibility(View.GONE);
			summary.setText(summaryText);
		}
		// Editing is re-enabled only here; after a failure the edit control stays disabled.
		editLayout.setEnabled(true);
	}

	private void onLoadFailure() {
		loadingText.setText("加载错误，服务器异常!");
	}
}
