/*
 * Shows one sub-account's details: a header with company, name, phone and avatar above a pager
 * with four tabs. onCreate reads the account fields from the launching intent, then initViews sets
 * up the title bar, the tab pager and the header. The tab fragments get their data by casting
 * getActivity() to this class and calling its getters, such as getSlrid and getQuota, so they need
 * it as their host.
 */
package com.cp.cls_business.app.manager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.cp.cls_business.app.Common;
import com.cp.base.utils.ScreenUtils;
import com.cp.base.widget.CircleImageView;
import com.cp.base.widget.TitleBar;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChildAccountActivity extends BaseActivity {
	
	private static final String TAG = "ChildAccountActivity";
	
	private CircleImageView avatar;
	private TextView company, username, phone;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private AccountTabAdapter adapter;
	
	/**
	 * Tab titles. Their order must match the order in which initFragment adds fragments to
	 * mFragments, because the adapter looks both up by the same index.
	 */
	private String[] titles = new String[] {"抢单记录", "数据分析", "用户评价", "账户余额"};
	
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	/**
	 * slrid stays -1 when there is no intent, and quota is 0 when its extra is missing.
	 */
	private int slrid = -1, quota;
	private String avatarLink, phoneText, sellerName;
	private boolean self = false;
	/** 图片展示的配置 */
	private DisplayImageOptions mImageOptions = MyApplication.getImageOptions(R.mipmap.enterprise_icon_enter);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenUtils.initScreen(this);
		setContentView(R.layout.activity_account_child);
		
		Intent intent = getIntent();
		if (intent != null) {
			slrid = intent.getIntExtra("slrid", -1);
			avatarLink = intent.getStringExtra("avatar");
			// Only a non-empty avatar path is turned into a full URL under the image upload
			// folder; a null or empty one stays as it is.
			if (!TextUtils.isEmpty(avatarLink)) {
				avatarLink = "http://" + Common.IP + "/opt/upload/image/cls" + avatarLink;
			}
			phoneText = intent.getStringExtra("phone");
			sellerName = intent.getStringExtra("username");
			quota = intent.getIntExtra("quota", 0);
		}
		
		initViews();
	}
	
	private void initTitleBar() {
		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		bar.setLeftDrawableRes(R.drawable.back);
		bar.setLeftText("账号详情");
		
		bar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initViews() {
		initTitleBar();
		avatar = (CircleImageView) findViewById(R.id.user_avatar);
		company = (TextView) findViewById(R.id.user_company);
		username = (TextView) findViewById(R.id.user_name);
		phone = (TextView) findViewById(R.id.user_phone);
		
		tabs = (PagerSlidingTabStrip) findViewById(R.id.user_tabs);
		pager = (ViewPager) findViewById(R.id.user_pager);
		initTab();
		initData();
	}
	
	private void initData() {
		// Marks the page as the logged-in user's own account when the two ids match; isSelf
		// returns this flag.
		if (slrid == UserCenter.getInstance().getUserInfo().getId()) {
			self = true;
		}
		company.setText(UserCenter.getInstance().getUserInfo().getCompanyName());
		username.setText(sellerName);
		phone.setText(phoneText);
		ImageLoader.getInstance().displayImage(avatarLink, avatar, mImageOptions);
	}
	
	private void initTab() {
		adapter = new AccountTabAdapter(getSupportFragmentManager());
		// A limit equal to the tab count keeps all four fragments alive, so switching tabs does
		// not recreate them.
		pager.setOffscreenPageLimit(titles.length);
		pager.setAdapter(adapter);
		// 4 dp converted to pixels for this screen, e.g. 8 px at density 2.0.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		
		tabs.setTabStyle(R.style.main_tab_text_style);
		tabs.setViewPager(pager);
		
		initFragment();
	}
	
	public class AccountTabAdapter extends FragmentPagerAdapter {

		public AccountTabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			// The position maps straight onto the list built by initFragment.
			return mFragments.get(arg0);
		}

		@Override
		public int getCount() {
			return titles.length;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}
	
	private void initFragment() {
		/** 第一个tab是抢单记录 */
		UserRecordFragment recordFragment = UserRecordFragment.newInstance();
		mFragments.add(recordFragment);
		
		ChildDataFragment dataFragment = new ChildDataFragment();
		mFragments.add(dataFragment);
		
		CommentFragment commentFragment = new CommentFragment();
		mFragments.add(commentFragment);
		
		BalanceFragment balanceFragment = new BalanceFragment(); 
		mFragments.add(balanceFragment);
	}
	
	public boolean isSelf() {
		return this.self;
	}
	
	public int getSlrid() {
		return this.slrid;
	}
	
	public String getAvatar() {
		return this.avatarLink;
	}
	
	public int getQuota() {
		return this.quota;
	}
	
	public String getSellerName() {
		// Falls back to the phone number when the name is null or empty.
		return TextUtils.isEmpty(sellerName) ? phoneText : sellerName;
	}
}
