/*
 * Lets the user view and edit the categories they serve, one pager tab per category, and saves the
 * selection to the server on leaving. The tabs come from BusinessAdapter, built by sync after a 50
 * ms delay and rebuilt by syncTabs when the multi-select screen returns. Categorys.getInstance()
 * is the shared state: manager reads it to fill the picker, onActivityResult writes the picks
 * back, and saveToServer sends them. The back button and the left title button both go through
 * save. Every server answer other than 502 finishes the activity with a result and a msg extra;
 * 502 leads to a re-login and another save.
 */
package com.cp.cls_business.app.pick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.cp.base.http.HttpUtils;
import com.cp.base.utils.ScreenUtils;
import com.cp.base.widget.dialog.LoadDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.user.MultiSelectActivity;
import com.cp.cls_business.app.user.login.LoginUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家类目
 */
public class BusinessActivity extends BaseActivity implements View.OnClickListener {
	
	private final static String TAG = "BusinessActivity";

	/**
	 * Request code for the category picker, matched in onActivityResult.
	 */
	private final static int MANAGER_BUSINESS = 21;
	
	private PagerSlidingTabStrip mBusinessTabs;
	private ViewPager mViewPager;
	private View mEmptyView;
	
	private Handler mHandler;
	
	private BusinessAdapter mAdapter;
	
	private LoadDialog mLoadDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business);
		// Screen metrics are set up here, before sync uses ScreenUtils.getScreenW for the tab
		// widths.
		ScreenUtils.initScreen(this);
		initViews();
	}
	
	private void initTitleBar(){
		findViewById(R.id.left_btn).setOnClickListener(this);
		findViewById(R.id.right_btn).setOnClickListener(this);
	}
	
	private void initViews(){
		initTitleBar();
		
		mBusinessTabs = (PagerSlidingTabStrip)findViewById(R.id.business_tabs);
		mViewPager = (ViewPager)findViewById(R.id.pager);
		mEmptyView = findViewById(R.id.empty_view);
		
		mLoadDialog = new LoadDialog(this);
		mLoadDialog.setMessage("保存中");
		
		mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				sync();
			}
		}, 50);
	}
	
	/**
	 * Builds the adapter and shows the empty view when it has no pages, or else the tab strip and
	 * the pager.
	 */
	public void sync(){
		mAdapter = new BusinessAdapter(getSupportFragmentManager());
		int size = mAdapter.getCount();
		if(size == 0){
			mEmptyView.setVisibility(View.VISIBLE);
			mBusinessTabs.setVisibility(View.GONE);
			mViewPager.setVisibility(View.GONE);
		}else{
			mBusinessTabs.setTabStyle(R.style.main_tab_text_style);
			mEmptyView.setVisibility(View.GONE);
			mBusinessTabs.setVisibility(View.VISIBLE);
			mViewPager.setVisibility(View.VISIBLE);
			
			// The limit equals the page count, so every page stays alive and switching tabs does
			// not rebuild its fragment.
			mViewPager.setOffscreenPageLimit(size);
			mViewPager.setAdapter(mAdapter);
			// 4 dp converted to pixels for the gap between pages; for example 8 px at a density of
			// 2.0.
			int pedding =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,getResources().getDisplayMetrics());
			mViewPager.setPageMargin(pedding);
			mBusinessTabs.setViewPager(mViewPager);
			mBusinessTabs.setTabPaddingLeftRight(0);
			// Up to 5 tabs share the screen width evenly; with more, each tab gets the width
			// divided by (count - 3). Example: 8 tabs on 1080 px get 1080/5 = 216 px each, 1728 px
			// in total, wider than the screen.
			if(size > 5) size -= 3;
			mBusinessTabs.setWidth(ScreenUtils.getScreenW() / size);
			mAdapter.notifyDataSetChanged();
			mBusinessTabs.notifyDataSetChanged();
		}
	}
	
	/**
	 * Clears the pager's views and attaches a fresh adapter, then sync builds and attaches
	 * another, so the pages reflect the updated selection.
	 */
	public void syncTabs(){
		mViewPager.removeAllViewsInLayout();
		mAdapter = new BusinessAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		sync();
	}
	
	/**
	 * No-argument overload: finishes with RESULT_OK and no data.
	 */
	public void setResult(){
		this.setResult(Activity.RESULT_OK);
		this.finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.left_btn:
			save();
			break;
		case R.id.right_btn:
			manager();
			break;
		}
	}
	
	/**
	 * Opens the picker with the ids, texts and current selections from Categorys; the answer
	 * arrives in onActivityResult under MANAGER_BUSINESS.
	 */
	private void manager(){
		Categorys cs = Categorys.getInstance();
		Intent intent = new Intent(this, MultiSelectActivity.class);
		intent.putExtra("title", "服务类型");
		intent.putExtra("ids", cs.getIds());
		intent.putExtra("texts", cs.getTexts());
		intent.putExtra("selects", cs.getAllSelects());
		startActivityForResult(intent, MANAGER_BUSINESS);
	}
	
	/**
	 * Stores the selection locally first, then posts it. The dialog stays up until a failure hides
	 * it or a success finishes the activity.
	 */
	private void saveToServer(){
		showLoadDialog();
		Categorys.getInstance().save();
		String url = Common.getURL("save_categorys");
		RequestParams params = new RequestParams();
		StringBuilder builder = new StringBuilder();
		// The scids of each selected category are appended back to back, with no separator added
		// here.
		for(Categorys.Category category : Categorys.getInstance().getSelectedItems()){
			builder.append(Categorys.getInstance().getSelectAllScids(category));
		}

		params.put("scids", builder.toString());
		
		HttpUtils.post(url, params, new JsonHttpResponseHandler(){
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				onSaveFailure("保存失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onSaveFailure("保存失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int code = response.getInt("code");
					switch(code){
					case 200:
						onSaveSuccess();
						break;
					// A 502 answer triggers a re-login, after which the whole save is sent again.
					case 502:
						reLogin();
						break;
					default:
						// Other codes finish with the server's msg text; if msg is missing,
						// getString throws and the catch block reports a generic failure.
						onSaveFailure(response.getString("msg"));
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onSaveFailure("保存失败");
				}
			}
		});
	}
	
	private void onSaveSuccess(){
		Intent intent = new Intent();
		intent.putExtra("msg", "保存成功");
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Finishes with RESULT_CANCELED and puts the message in the msg extra.
	 */
	private void onSaveFailure(String msg){
		hideLoadDialog();
		Intent intent = new Intent();
		intent.putExtra("msg", msg);
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Tabs are rebuilt only when the selection screen returns RESULT_OK; picked roots keep
		// their chosen children, new ones start empty.
		if(requestCode == MANAGER_BUSINESS && resultCode == RESULT_OK){
			Categorys.getInstance().initCurrentItems();
			Categorys.getInstance().select(data.getIntArrayExtra("selects"));
			Categorys.getInstance().saveEdit();
			syncTabs();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void save(){
		saveToServer();
	}
	
	@Override
	public void onBackPressed() {
		// Back does not call super, so leaving always goes through the server save, and the
		// activity closes only after the server answers.
		save();
	}
	
	/************************* 重新登录 *******************************/
	/**
	 * 重新登录
	 */
	private void reLogin(){
		// On success the save is repeated, and showLoadDialog skips show because the dialog is
		// still up. On error hideLoadDialog runs twice; the second call does nothing because it
		// checks isShowing.
		LoginUtils.relogin(new LoginUtils.OnLoginListener() {
			
			@Override
			public void onSuccess(JSONObject response) {
				saveToServer();
			}
			
			@Override
			public void onError(JSONObject response) {
				hideLoadDialog();
				onSaveFailure("保存失败");
			}
		});
	}
	
	/**
	 * 显示加载框
	 */
	private void showLoadDialog(){
		if(mLoadDialog != null && !mLoadDialog.isShowing())
			mLoadDialog.show();
	}
	
	/**
	 * 隐藏加载框
	 */
	private void hideLoadDialog(){
		if(mLoadDialog != null && mLoadDialog.isShowing())
			mLoadDialog.dismiss();
	}
}
