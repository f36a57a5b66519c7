/*
 * Hosts the app's four-tab main screen, where a row of tab views picks which of four fragments is
 * shown in the tabcontent container and currentIndex tracks both the visible fragment and the
 * selected tab. On creation it may open the company info screen, starts two background services,
 * fetches offline messages, then shows the order tab and passes an int "rqmid" extra to the order
 * fragment, as onNewIntent does for later intents. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, routes message, order and close actions to the record fragment,
 * the order fragment or finish. requireLogin stores a listener that onActivityResult calls back
 * for request code 1.
 */
package com.cp.cls_business.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.utils.ScreenUtils;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.common.MessageHelper;
import com.cp.cls_business.app.data.DataFragment;
import com.cp.cls_business.app.home.OrderFragment;
import com.cp.cls_business.app.record.RecordFragment;
import com.cp.cls_business.app.user.CompanyInfoActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserFragment;
import com.cp.cls_business.app.user.UserInfo;
import com.cp.cls_business.app.user.login.LoginActivity;
import com.cp.cls_business.services.UpdateService;
import com.cp.cls_business.services.VersionService;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	
	private static final String TAG = "MainActivity";
	/**
	 * Actions handled by MessageReceiver; CHECK_ACTION and ORDER_ACTION read an int "rqmid" extra
	 * that defaults to 0, and CLOSE_ACTION finishes this activity.
	 */
	public static final String CHECK_ACTION = "com.cp.cls_business.app.MainActivity.CHECK_MESSAGE";
	public static final String ORDER_ACTION = "com.cp.cls_business.app.MainActivity.NEW_ORDER";
	public static final String CLOSE_ACTION = "com.cp.cls_business.app.MainActivity.CLOSE_ACTION";
	/**
	 * Milliseconds within which a second back press exits the app; see onKeyDown.
	 */
	private static final int EXIT_TIME = 2000;
	private MessageReceiver mReceiver;
	/**
	 * Tab label strings, indexed by the same tab index used for mFragments and for the children of
	 * mTabs, so index 0 pairs with OrderFragment and index 3 with UserFragment.
	 */
	private int[] textRes = { R.string.tab_index, R.string.tab_record, R.string.tab_data,
			R.string.tab_user };
	private LinearLayout mTabs;
	private FragmentManager mFragmentManager;

	// 当前Fragment下，对应的radio按钮
	private int currentIndex;
	private Toast mToast;
	/**
	 * Fragments in tab order; a position here must equal the child index of the matching tab view
	 * in mTabs.
	 */
	private List<Fragment> mFragments;
	// 用户返回计数
	private long firsttime;
	// 登录相关的回调监听
	private BaseActivity.OnLoginListener mListener;
	private OrderFragment orderFragment;
	private RecordFragment recordFragment;
	private UserFragment userFragment;
	private DataFragment dataFragment;
	/**
	 * Message id from the launching intent, 0 when the extra is absent.
	 */
	private int rqmid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e(TAG, "oncreate");
		// 初始化屏幕相关
		ScreenUtils.initScreen(this);
		// 初始化视图
		setContentView(R.layout.activity_main);
		// Runs after ScreenUtils.initScreen because createTabView sizes each tab from the screen
		// width.
		initViews();
		// 初始化广播接受方法
		initReceiver();
		// 初始化页面栈
		ActivityStack.onCreate(this);
		
		rqmid = getIntent().getIntExtra("rqmid", 0);
		boolean first = getIntent().getBooleanExtra("first", false);
		// info is dereferenced directly below, so UserCenter must already hold user info when this
		// activity is created.
		UserInfo info = UserCenter.getInstance().getUserInfo();
		// 初次启动应用，弹出公司信息填写页面
		if (first || info.getType() == 3
				|| (info.getType() == 0 && TextUtils.isEmpty(info.getCompanyName()))) {
			// Reached when launched with first=true, when the user type is 3, or when the type is
			// 0 and the company name is empty; this activity stays underneath.
			startActivity(CompanyInfoActivity.class);
		}
		
		MobclickAgent.setDebugMode(true);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		// 启动支付服务
		startPayService();
		// 启动更新服务
		startUpdateService();
		// 离线消息
		getUnread();
		
		// Runs after initViews, so orderFragment already exists and currentIndex is 0, which skips
		// the tab switch inside jumpFragment.
		jumpFragment(rqmid);
	}

	/**
	 * Hands the message id to the order fragment and brings the order tab forward. setTabStatus
	 * runs before setCurrentFragment because it clears the tab at the old currentIndex, which
	 * setCurrentFragment then overwrites.
	 */
	private void jumpFragment(int rqmid) {
		// 消息跳转处理
		if (orderFragment != null)
			orderFragment.jump(rqmid);
		if (currentIndex != 0) {
			setTabStatus(0);
			setCurrentFragment(0);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent returns the new extras rather than the launch
		// intent.
		setIntent(intent);
		jumpFragment(getIntent().getIntExtra("rqmid", 0));
	}

	/**
	 * 启动支付服务
	 */
	private void startPayService() {
		Intent intent = new Intent(this, UpdateService.class);
		startService(intent);
	}
	
	/**
	 * 启动更新服务
	 */
	private void startUpdateService() {
		Intent intent = new Intent(MainActivity.this, VersionService.class);
		intent.putExtra("start", true);
		startService(intent);
	}

	/**
	 * The chat messages that came while the app was not running go to MessageHelper.
	 */
	private void getUnread() {
		// Asynchronous request; the handler runs later, and a response without a "data" array is
		// ignored.
		HttpUtils.get(Common.getURL("get_unread"), new BaseJSONHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				JSONArray data = response.optJSONArray("data");
				if (data != null) {
					MessageHelper.getMessages(data);
				}
			}
		});
	}

	/**
	 * 初始化控件
	 */
	protected void initViews() {
		// mTabs must be set before initTab, since createTabView appends each tab view to it.
		mTabs = (LinearLayout) findViewById(R.id.tabs);
		// 初始化tab
		initTab();
		// 初始化片段
		initFragment();

	}

	/**
	 * 启动一个activity
	 */
	public void startActivity(Class<?> clz) {
		Intent intent = new Intent(this, clz);
		startActivity(intent);
	}

	/**
	 * 初始化标题
	 */
	private void initTab() {
		// Each call appends one view, so the first argument equals the view's child index in mTabs
		// and its index into textRes.
		createTabView(getApplicationContext(), 0, R.drawable.tab_index_selector);
		createTabView(getApplicationContext(), 1, R.drawable.tab_record_selector);
		createTabView(getApplicationContext(), 2, R.drawable.tab_data_selector);
		createTabView(getApplicationContext(), 3, R.drawable.tab_mine_selector);
	}

	/**
	 * 初始化片段
	 */
	private void initFragment() {
		mFragments = new ArrayList<Fragment>();
		mFragmentManager = getSupportFragmentManager();
		orderFragment = new OrderFragment();
		mFragments.add(orderFragment);
		recordFragment = new RecordFragment();
		mFragments.add(recordFragment);
		dataFragment = new DataFragment();
		mFragments.add(dataFragment);
		userFragment = new UserFragment();
		mFragments.add(userFragment);
		// Adds the order fragment and leaves currentIndex at 0; the first tab is marked selected
		// directly because nothing is selected yet to clear.
		setCurrentFragment(0);
		mTabs.getChildAt(0).setSelected(true);
	}

	/**
	 * 设置当前Fragment
	 * 
	 * @param index
	 */
	public void setCurrentFragment(int index) {
		// A fragment not yet added is added to the container; an added one is shown while the
		// fragment at currentIndex is hidden. currentIndex is updated last so the hide targets the
		// previous fragment.
		if (!mFragments.get(index).isAdded()) {
			mFragmentManager.beginTransaction().add(R.id.tabcontent, mFragments.get(index)).commit();
		} else
			mFragmentManager.beginTransaction().show(mFragments.get(index)).hide(mFragments.get(currentIndex)).commit();
		currentIndex = index;
	}

	/**
	 * 
	 * 切换片段
	 * 
	 * @param toFragment
	 */
	private void switchFragment(int toFragment) {
		// Same show/add logic as setCurrentFragment but with a fade, and the previous fragment is
		// hidden in both branches, e.g. moving from 0 to 2 the first time adds DataFragment and
		// hides OrderFragment.
		if (mFragments.get(toFragment).isAdded())
			mFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.show(mFragments.get(toFragment)).hide(mFragments.get(currentIndex)).commit();
		else
			mFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.add(R.id.tabcontent, mFragments.get(toFragment)).hide(mFragments.get(currentIndex)).commit();
		currentIndex = toFragment;
	}

	/**
	 * 创建标题单元
	 * 
	 * @param context
	 * @param textId
	 * @param imageResource
	 */
	private void createTabView(Context context, final int textId, int imageResource) {
		// Inflated with no parent, so the layout params are set explicitly below.
		View view = LayoutInflater.from(context).inflate(R.layout.main_tab_layout, null);
		// A negative imageResource leaves the icon view as inflated.
		if (imageResource > -1) {
			ImageView imageView = (ImageView) view.findViewById(R.id.tab_widget_icon);
			imageView.setImageResource(imageResource);
		}
		TextView textView = (TextView) view.findViewById(R.id.tab_widget_content);
		textView.setText(context.getString(textRes[textId]));
		// Each tab gets a quarter of the screen width, e.g. 270 px on a 1080 px wide screen.
		view.setLayoutParams(new ViewGroup.LayoutParams(ScreenUtils.getScreenW() / 4, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks on the already selected tab do nothing. The record (1) and data (2) tabs
				// are blocked with a toast for user types 1 and 0; tabs 0 and 3, and other user
				// types, switch normally.
				if (!v.isSelected()) {
					if (textId == 2 || textId == 1) {
						if (UserCenter.getInstance().getUserInfo().getType() == 1) {
							showToast("账号审核中...");
							return;
						} else if (UserCenter.getInstance().getUserInfo().getType() == 0) {
							showToast("公司未通过审核...");
							return;
						}
					}
					// Selection is set before setTabStatus and switchFragment, and switchFragment
					// runs last because it moves currentIndex to the new tab.
					v.setSelected(true);
					setTabStatus(textId);
					switchFragment(textId);
				}
			}
		});
		mTabs.addView(view);
	}

	/**
	 * 同步更新tab
	 */
	public void syncCategorys() {
		// Order tabs are always resynced; record tabs are skipped for user type 1.
		if (orderFragment != null) {
			orderFragment.syncTabs();
		}
		if (UserCenter.getInstance().getUserInfo().getType() != 1) {
			if (recordFragment != null)
				recordFragment.syncTabs();
		}
	}

	/**
	 * Must be called while currentIndex still names the previous tab, since that tab is the one
	 * deselected.
	 */
	public void setTabStatus(int id) {
		mTabs.getChildAt(id).setSelected(true);
		mTabs.getChildAt(currentIndex).setSelected(false);
	}

	public void syncOrderAdapter(int id) {
	}

	public Fragment getFragment(Class<? extends Fragment> clz) {
		for (Fragment fragment : mFragments) {
			if (fragment.getClass().getName() == clz.getName()) {
				return fragment;
			}
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from requireLogin; success or error is chosen from UserCenter's
		// login state, and resultCode is only passed through.
		switch (requestCode) {
		case 1:
			if (mListener != null) {
				if (UserCenter.getInstance().isLogin())
					mListener.onLoginSuccess(resultCode);
				else
					mListener.onLoginError();
			}
			break;
		case RecordFragment.CHAT_ACTION:
			// Chat results are forwarded to the record fragment, which owns that request code.
			recordFragment.onActivityResult(requestCode, resultCode, data);
			break;

		default:
			break;
		}
	}

	/**
	 * 是否需要登录
	 * 
	 * @param listener
	 */
	public void requireLogin(BaseActivity.OnLoginListener listener) {
		requireLogin(listener, false);
	}

	/**
	 * 是否需要登录
	 * 
	 * @param listener
	 *            登录成功与否的监听
	 * @param register
	 *            是否默认是注册界面
	 */
	public void requireLogin(BaseActivity.OnLoginListener listener, boolean register) {
		// Each call replaces the previous listener, so only the latest caller is notified. When
		// already logged in, the listener is called at once with 0 and no screen opens.
		mListener = listener;
		if(MyApplication.isDeBug)
			Log.e(TAG, "user is login: " + UserCenter.getInstance().isLogin());
		if (UserCenter.getInstance().isLogin()) {
			mListener.onLoginSuccess(0);
		} else {
			// 前往登录界面
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("register", register);
			startActivityForResult(intent, 1);

		}
	}

	/**
	 * 
	 * @category 防止吐司连续弹出
	 */
	public void showToast(String text) {
		// A single Toast is reused so a new message replaces the one on screen instead of queueing
		// behind it.
		if (mToast == null) {
			mToast = Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * 
	 * @category 防止吐司连续弹出
	 */
	public void showToast(int resId) {
		if (mToast == null) {
			mToast = Toast.makeText(MainActivity.this, resId, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(resId);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * 取消吐司
	 */
	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	public Map<Integer, Boolean> getIds() {
		// Null until initFragment has created the order fragment.
		return orderFragment != null ? orderFragment.getIds() : null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 增加到栈引用中
		ActivityStack.onResume(this);

		// 想极光推送发送回调，确定处于前台
		JPushInterface.onResume(this);

		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(MainActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 从栈引用中移除
		ActivityStack.onPause(this);

		// 想极光推送发送回调，确定处于后台
		JPushInterface.onPause(this);

		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(MainActivity.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.onDestroy(this);
		// Pairs with registerReceiver in initReceiver, which onCreate always calls.
		unregisterReceiver(mReceiver);
	}

	private void initReceiver() {
		mReceiver = new MessageReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CHECK_ACTION);
		intentFilter.addAction(ORDER_ACTION);
		intentFilter.addAction(CLOSE_ACTION);
		registerReceiver(mReceiver, intentFilter);
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handle(intent);
		}

		private void handle(Intent intent) {
			// Each branch rechecks intent for null before reading its action.
			if (intent != null && intent.getAction().equals(MainActivity.CHECK_ACTION)) {
				int rqmid = intent.getIntExtra("rqmid", 0);
				// The record fragment is looked up through getFragment and skipped when that
				// returns null.
				RecordFragment fragment = (RecordFragment) getFragment(RecordFragment.class);
				if (fragment != null)
					fragment.syncRecord(rqmid);
			} else if (intent != null && intent.getAction().equals(MainActivity.ORDER_ACTION)) {
				int rqmid = intent.getIntExtra("rqmid", 0);
				if (orderFragment != null) {
					orderFragment.syncOrder(rqmid);
				}
			} else if (intent != null && intent.getAction().equals(MainActivity.CLOSE_ACTION)) {
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			// firsttime starts at 0, so the first press always shows the toast. A second press
			// 1500 ms later is under EXIT_TIME and exits every activity through ActivityStack; one
			// 2500 ms later shows the toast again and restarts the window.
			long secondtime = System.currentTimeMillis();
			if (secondtime - firsttime < EXIT_TIME) {
				ActivityStack.getInstance().exit();
				return true;
			} else {
				showToast("再按一次退出");
				firsttime = secondtime;
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void syncDataFragment() {
		if (dataFragment != null)
			dataFragment.syncDataView();
	}

	@Override
	public void finish() {
		// Cancels the toast and HTTP requests tied to this context before finishing; CLOSE_ACTION
		// also ends here.
		cancelToast();
		HttpUtils.cancel(this);
		super.finish();
	}
}
