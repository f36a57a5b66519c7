/*
 * Pager adapter that builds one DataListFragment per tab title up front and serves them by
 * position, so a page's position is also that fragment's period type.
 */
package com.cp.cls_business.app.data;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class DataAdapter extends FragmentPagerAdapter {
	private List<DataListFragment> mFragments;
	private String[] tabs;
	private boolean self;
	private int slrid;

	public DataAdapter(FragmentManager fm, String[] tabs, boolean self, int slrid) {
		super(fm);
		this.tabs = tabs;
		mFragments = new ArrayList<DataListFragment>();
		this.self = self;
		this.slrid = slrid;
		// The fragments are created here in tab order, so after construction mFragments has one
		// entry per title and getItem only looks them up.
		addFragments();
	}

	public void addFragments() {
		for (int i = 0; i < tabs.length; i++) {
			mFragments.add(DataListFragment.newInstance(i, self, slrid));
		}
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabs[position];
	}

	@Override
	public int getCount() {
		return tabs.length;
	}
}
