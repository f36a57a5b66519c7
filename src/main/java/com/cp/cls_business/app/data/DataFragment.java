/*
 * Hosts the statistics pager: period tabs over a ViewPager backed by DataAdapter, with self false
 * and slrid 0 so the pages request department-wide figures rather than one colleague's.
 */
package com.cp.cls_business.app.data;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.cp.base.utils.ScreenUtils;
import com.cp.cls_business.R;
import com.cp.cls_business.app.base.BaseFragment;

public class DataFragment extends BaseFragment {
	private static final String TAG = "DataFragment";
	private String[] titles = { "昨天", "七天", "一个月", "一年" };
	private DataAdapter adapter;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// Must run before ScreenUtils.getScreenW is read below for the tab width.
		ScreenUtils.initScreen(getActivity());
		View view = inflater.inflate(R.layout.fragment_data, null);
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.data_tabs);
		pager = (ViewPager) view.findViewById(R.id.data_pager);

		// Position i in titles becomes type i in DataListFragment, so the title order must match
		// the type order used by setLineCharts.
		adapter = new DataAdapter(getActivity().getSupportFragmentManager(), titles, false, 0);
		pager.setAdapter(adapter);
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		// With the limit equal to the page count, all four pages stay alive, so swiping back does
		// not rebuild a page.
		pager.setOffscreenPageLimit(titles.length);
		tabs.setTabStyle(R.style.main_tab_text_style);
		// Splits the screen width evenly, e.g. a 1080-pixel screen gives 270 per tab.
		tabs.setWidth(ScreenUtils.getScreenW() / titles.length);
		tabs.setViewPager(pager);
		return view;
	}

	/**
	 * 同步界面
	 */
	public void syncDataView() {

	}
}
