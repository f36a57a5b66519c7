/*
 * Builds the pager's tab list from the current category selection in the Categorys singleton. It
 * keeps two parallel lists, one of tab descriptors and one of page fragments, appended together so
 * that both hold the same tab at the same index. With nothing selected it makes a single "全部" tab
 * of type 0. Otherwise categories 1 and 2 share one type-1 tab placed first, and each other
 * selected category gets its own tab. syncTab clears and rebuilds both lists, and getItemPosition
 * makes the pager drop its old pages after each rebuild.
 */
package com.cp.cls_business.app.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cp.cls_business.app.common.Categorys;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends FragmentStatePagerAdapter {

    /**
     * Index-aligned with mFragments: getCount and getPageTitle read this list and getItem reads
     * the other, so an entry added to only one list would break paging.
     */
    private List<TabItem> items = new ArrayList<>();
    private List<OrderListFragment> mFragments = new ArrayList<>();

    public OrderAdapter(FragmentManager fm) {
        super(fm);
        addTab();
    }

    /**
     * Appends to both lists without clearing them, so a second call outside syncTab would
     * duplicate every tab.
     */
    public void addTab() {

        if (Categorys.getInstance().getSelectedItems().size() == 0) {
            TabItem tabItem = new TabItem("全部", Categorys.getInstance().getScids(), 0, 0);
            items.add(tabItem);
            mFragments.add(OrderListFragment.newInstance(tabItem));
        } else {
            // 分类1和2合并为一个"买车"标签，放在最前面
            Categorys.Category category = Categorys.getInstance().getSelectedItem(1);
            Categorys.Category category1 = Categorys.getInstance().getSelectedItem(2);

            // The merged tab appears when at least one of the two categories is selected; a
            // missing one contributes "" to the joined id string.
            if (category != null || category1 != null) {
                String ids = "";
                String ids1 = "";
                if (category != null) {
                    ids = Categorys.getInstance().getSelectAllScids(category);
                }
                if (category1 != null) {
                    ids1 = Categorys.getInstance().getSelectAllScids(category1);
                }

                TabItem tabItem = new TabItem("买车", ids + ids1, 1, 0);
                items.add(tabItem);
                mFragments.add(OrderListFragment.newInstance(tabItem));
            }

            for (Categorys.Category item : Categorys.getInstance().getSelectedItems()) {
                // Skips categories 1 and 2 because the merged tab above already covers them.
                if (item.getScid() != 1 && item.getScid() != 2) {
                    TabItem tabItem = new TabItem(item.getName(), Categorys.getInstance().getSelectAllScids(item), Tabs.getInstance().getTypeId(item.getName()), item.getScid());
                    items.add(tabItem);
                    mFragments.add(OrderListFragment.newInstance(tabItem));
                }
            }
        }
        this.notifyDataSetChanged();
    }

    public List<OrderListFragment> getFragments() {
        return mFragments;
    }

    public void syncTab() {
        items.clear();
        mFragments.clear();
        addTab();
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
