package com.cp.cls_business.app.pick;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cp.cls_business.app.common.Categorys;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter of BusinessActivity: one BusinessFragment page per selected root category,
 * titled by the category's name.
 */
public class BusinessAdapter extends FragmentStatePagerAdapter {

	private List<Categorys.Category> items = new ArrayList<>();
	private List<BusinessFragment> mFragments = new ArrayList<>();

	public BusinessAdapter(FragmentManager fm) {
		super(fm);
		for (Categorys.Category item : Categorys.getInstance().getSelectedItems()) {
			items.add(item);
			mFragments.add(BusinessFragment.newInstance(item.getScid()));
		}
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return items.get(position).getName();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
