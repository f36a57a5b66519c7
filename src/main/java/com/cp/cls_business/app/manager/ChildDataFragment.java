/*
 * Data-analysis tab of the sub-account page: a nested pager whose four period tabs are served by
 * DataAdapter for the account id taken from the host ChildAccountActivity. The adapter is built in
 * onCreateView but attached to the pager only in a posted runnable. Margin, offscreen limit and
 * tab style are set right away.
 */
package com.cp.cls_business.app.manager;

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
import com.cp.cls_business.app.base.SingleFragment;
import com.cp.cls_business.app.data.DataAdapter;

public class ChildDataFragment extends SingleFragment {

	private static final String TAG = "DataFragment";
	
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	private DataAdapter adapter;
	
	private String[] titles = new String[] {"昨天", "七天", "一个月", "一年"};
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ScreenUtils.initScreen(getActivity());
		View view = inflater.inflate(R.layout.fragment_data_child, null);
		
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.child_data_tabs);
		pager = (ViewPager) view.findViewById(R.id.data_pager);
		// Passes the activity's fragment manager, the titles, a true flag and the account id; the
		// cast requires ChildAccountActivity as the host.
		adapter = new DataAdapter(getActivity().getSupportFragmentManager(), titles, true, ((ChildAccountActivity)getActivity()).getSlrid());
		// The pages go in once this page is in place: support-v4 r7's ViewPager measures a page as it
		// adds it, so this pager's pages would otherwise be added inside the account pager's transaction.
		pager.post(new Runnable() {
			@Override
			public void run() {
				pager.setAdapter(adapter);
				tabs.setViewPager(pager);
			}
		});
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setOffscreenPageLimit(titles.length);
		
		tabs.setTabStyle(R.style.main_tab_text_style);
		// Splits the screen width evenly across the tabs, e.g. 1080 px over 4 titles gives 270 px
		// each; initScreen runs at the top of this method, before getScreenW is read.
		tabs.setWidth(ScreenUtils.getScreenW() / titles.length);
		return view;
	}

	@Override
	public void load() {
		
	}

}
