/*
 * Hosts the record list screen: a ViewPager fed by RecordAdapter and a PagerSlidingTabStrip whose
 * tab width is derived from the tab count. syncTabs rebuilds the tabs after the category selection
 * changes. syncRecord and syncWait forward a request id to every list page. A result for request
 * code CHAT_ACTION carrying a positive rqmid extra is passed on to syncWait.
 */
package com.cp.cls_business.app.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.cp.base.utils.ScreenUtils;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.base.BaseFragment;

import java.util.List;

public class RecordFragment extends BaseFragment {

    private static final String TAG = "RecordFragment";
    public static final int CHAT_ACTION = 11;

    private View mView;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private RecordAdapter mAdapter;
    /**
     * This is the same list object the adapter owns, so it reflects the tabs after each syncTab
     * without being fetched again.
     */
    private List<RecordListFragment> mFragments;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScreenUtils.initScreen(getActivity());

        mView = inflater.inflate(R.layout.fragment_record,null);
        tabs = (PagerSlidingTabStrip) mView.findViewById(R.id.record_tabs);
        pager = (ViewPager) mView.findViewById(R.id.record_pager);

        // Uses the activity's fragment manager, so the list pages are managed by the activity
        // rather than nested in this fragment.
        mAdapter = new RecordAdapter(getActivity().getSupportFragmentManager());
        mFragments = mAdapter.getFragments();
        pager.setAdapter(mAdapter);
        int pageMargin = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                        .getDisplayMetrics());

        int count = mAdapter.getCount();
        // Keeps every tab's page alive instead of only its neighbours.
        pager.setOffscreenPageLimit(count);
        pager.setPageMargin(pageMargin);

        // Above five tabs, the width is computed as if three fewer were shown. For example, 7 tabs
        // on a 1080px screen give 1080/4 = 270px each.
        if(count > 5){
            count -=3;
        }
        tabs.setTabStyle(R.style.second_tab_text_style);
        tabs.setTabPaddingLeftRight(0);
        // With up to five tabs, the tabs share the full screen width evenly.
        tabs.setWidth(ScreenUtils.getScreenW()/count);
        tabs.setViewPager(pager);

        return mView;
    }

    public void syncTabs()
    {
        if (mView != null)
        {
            // Clears the pager's page views before the adapter replaces its fragments.
            pager.removeAllViewsInLayout();
            mAdapter.syncTab();

            int count = mAdapter.getCount();
            pager.setOffscreenPageLimit(count);
            // Here the threshold includes five, so 5 tabs on a 1080px screen give 1080/2 = 540px
            // each.
            if(count >= 5){
                count -=3;
            }

            // Guards the division below against a zero count.
            if(count <= 0){
                count = 1;
            }
            tabs.setWidth(ScreenUtils.getScreenW()/count);
            tabs.notifyDataSetChanged();
            // Selection returns to the first tab after a rebuild.
            pager.setCurrentItem(0);
            tabs.setTabStatus(0);
        }
    }

    public void syncRecord(int rqmid)
    {
        if (this.mAdapter != null)
        {
            // Reads the adapter's current list on each call, so it reaches the pages built by the
            // latest syncTab.
            List<RecordListFragment> frgs = this.mAdapter.getFragments();
            for(RecordListFragment frg : frgs){
                frg.syncRecord(rqmid);
            }
        }
    }

    public void syncWait(int rqmid)
    {
        // The list is null until onCreateView has run.
        if (mFragments == null)
        {
            return;
        }
        for (RecordListFragment f : mFragments)
        {
            f.syncWait(rqmid);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CHAT_ACTION && data != null && resultCode == Activity.RESULT_OK){
            // A missing extra reads as 0, which the positive check below ignores.
            int rqmid = data.getIntExtra("rqmid",0);
            if(rqmid > 0){
                syncWait(rqmid);

                if (MyApplication.isDeBug)
                {
                    Log.e(TAG, "chat result: " + rqmid);
                }
            }
        }
    }
}
