/*
 * Builds the record pager's tabs from the category selection held by the Categorys singleton. Each
 * TabItem in items is paired with a RecordListFragment at the same index in mFragments. The pager
 * reads its titles, count and pages from those two lists, and syncTab rebuilds both when the
 * selection changes.
 */
package com.cp.cls_business.app.record;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.home.TabItem;
import com.cp.cls_business.app.home.Tabs;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends FragmentStatePagerAdapter {
    private List<TabItem> items = new ArrayList<TabItem>();
    /**
     * Kept index-aligned with items. RecordFragment holds this same list object, so it must be
     * cleared and refilled rather than replaced.
     */
    private List<RecordListFragment> mFragments = new ArrayList<RecordListFragment>();

    public RecordAdapter(FragmentManager fm) {
        super(fm);
        addTab();
    }

    public void addTab()
    {
        // Only the title list is emptied here. Rebuilds go through syncTab, which also empties
        // mFragments so the two lists stay aligned.
        items.clear();
        //全部
        if (Categorys.getInstance().getSelectedItems().size() == 0)
        {
            // With no selection, a single tab covers every scid from Categorys.
            TabItem all = new TabItem("全部", Categorys.getInstance().getScids(), 0, 0);
            items.add(all);
            mFragments.add(RecordListFragment.newInstance(all));
        }
        else
        {
            Categorys.Category nc = Categorys.getInstance().getSelectedItem(1);
            Categorys.Category shc = Categorys.getInstance().getSelectedItem(2);
            // Selected categories with scid 1 and 2 share one tab whose scid string joins both; a
            // category that is not selected contributes an empty string.
            if (nc != null || shc != null)
            {
                String ncScids = "";
                if (nc != null)
                {
                    ncScids = Categorys.getInstance().getSelectAllScids(nc);
                }

                String shcScids = "";
                if (shc != null)
                {
                    shcScids = Categorys.getInstance().getSelectAllScids(shc);
                }

                TabItem tab = new TabItem("买车", ncScids + shcScids, 1, 0);
                items.add(tab);
                mFragments.add(RecordListFragment.newInstance(tab));
            }

            for (Categorys.Category c : Categorys.getInstance().getSelectedItems())
            {
                //scid 1、2 已合并到买车标签
                if (c.getScid() == 1 || c.getScid() == 2)
                {
                    continue;
                }
                // The tab's type id is looked up by category name through Tabs.
                TabItem tab = new TabItem(c.getName(), Categorys.getInstance().getSelectAllScids(c),
                        Tabs.getInstance().getTypeId(c.getName()), 0);
                items.add(tab);
                mFragments.add(RecordListFragment.newInstance(tab));
            }
        }
        // Makes the pager and tab strip re-read the count and titles from the rebuilt lists.
        notifyDataSetChanged();
    }

    public List<RecordListFragment> getFragments(){
        return this.mFragments;
    }

    public void syncTab()
    {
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
        // Reporting every page as gone makes the pager drop and recreate all pages after
        // notifyDataSetChanged, so the rebuilt fragments replace the old ones at the same
        // positions.
        return POSITION_NONE;
    }
}
