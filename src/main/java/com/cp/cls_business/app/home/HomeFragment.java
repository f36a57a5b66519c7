/*
 * Builds the home screen as a tab host and a ViewPager. The tabs come from Categorys and are
 * driven by BasePagerAdapter. The view is inflated once, and sync() runs on every onCreateView.
 * sync() rebuilds the tab list (an "all" tab followed by one tab per selected category), gives it
 * to the adapter, and hands the main activity to each page fragment. Each page is an
 * OrderListFragment configured by its arguments. onActivityResult passes a returned rqmid on to
 * RecordFragment.
 */
package com.cp.cls_business.app.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseFragment;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.record.RecordFragment;

import java.util.ArrayList;
import java.util.List;

import org.tordero.base.pager.BasePagerAdapter;
import org.tordero.base.pager.TabView;
import org.tordero.base.widget.TitleBar;

public class HomeFragment extends BaseFragment {
	private static final String TAG = "HomeFragment";

	private View mView;
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private BasePagerAdapter mPagerAdapter;

	private void initTitleBar() {
		TitleBar titleBar = (TitleBar) mView.findViewById(R.id.title_bar);
		titleBar.setText("车利是");
		titleBar.setLeftDrawableRes(R.drawable.icon_slide_menu);
		titleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.left_btn:
						getMainActivity().toggle();
						break;

					default:
						break;
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The first call creates the tab host, pager and adapter. Later calls reuse them, so
		// sync() below always has a non-null mTabHost and mPagerAdapter.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_home, container, false);

			mTabHost = (TabHost) mView.findViewById(android.R.id.tabhost);
			mTabHost.setup();

			mViewPager = (ViewPager) mView.findViewById(R.id.pager);
			mPagerAdapter = new BasePagerAdapter(getActivity(), getChildFragmentManager(), mTabHost, mViewPager);

			initTitleBar();
		} else {
			// On reuse, only the tab host is detached from its parent here.
			if (mTabHost.getParent() != null) {
				((ViewGroup) mTabHost.getParent()).removeView(mTabHost);
			}
		}

		sync();
		return mView;
	}

	/**
	 * The tabs are rebuilt from scratch on each call, and the adapter's syncTabs receives the full
	 * list.
	 */
	public void sync() {
		ArrayList<BasePagerAdapter.TabInfo> tabs = new ArrayList<>();
		List<TabItem> tabItems = new ArrayList<>();
		// The "all" tab always comes first. It carries every scid from Categorys and uses type 0.
		tabItems.add(new TabItem("全部", "all", Categorys.getInstance().getScids(), 0));

		for (Categorys.Category category : Categorys.getInstance().getSelectedItems()) {
			// A category with scid 7 gives the key "category7" and uses 7 as its type, so each key
			// is unique per category.
			tabItems.add(new TabItem(category.getName(), "category" + category.getScid(), category.getScids(), category.getScid()));
		}

		for (TabItem tabItem : tabItems) {
			Bundle args = new Bundle();
			// These arguments are passed to each OrderListFragment page through
			// BasePagerAdapter.TabInfo.
			args.putString("key", tabItem.key);
			args.putString("scid", tabItem.scid);
			args.putInt("type", tabItem.type);

			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabItem.key).setIndicator(TabView.simple(getActivity(), tabItem.name));
			tabs.add(new BasePagerAdapter.TabInfo(tabSpec, tabItem.key, OrderListFragment.class, args));
		}

		mPagerAdapter.syncTabs(tabs);

		// Runs after syncTabs so that pages created by this sync also receive the main activity.
		for (Fragment fragment : mPagerAdapter.getFragments()) {
			((BaseFragment)fragment).setMainActivity(getMainActivity());
		}
	}

	/**
	 * Every fragment held by the adapter is cast to OrderListFragment, which only holds as long as
	 * sync() registers only that class.
	 */
	public void syncAdapter() {
		for (Fragment fragment : mPagerAdapter.getFragments()) {
			((OrderListFragment) fragment).syncAdapter();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// request code 11: result from the chat screen
		if (requestCode == 11 && data != null && resultCode == Activity.RESULT_OK) {
			// A missing extra reads as 0, and any rqmid that is not positive is ignored.
			int rqmid = data.getIntExtra("rqmid", 0);
			if (rqmid > 0) {
				// The record screen is updated only if the main activity already holds a
				// RecordFragment.
				RecordFragment recordFragment = (RecordFragment) getMainActivity().getFragment(RecordFragment.class);
				if (recordFragment != null) {
					recordFragment.syncWait(rqmid);
				}
				
				Log.e(TAG, "chat result: " + rqmid);
			}
		}
	}

	public class TabItem {
		String name;
		String key;
		String scid;
		int type;

		/**
		 * The scids argument is stored in the field scid, which sync() passes on as the "scid"
		 * argument.
		 */
		public TabItem(String name, String key, String scids, int type) {
			this.name = name;
			this.key = key;
			this.scid = scids;
			this.type = type;
		}
	}
}
