/*
 * Hosts the order tabs: a ViewPager backed by OrderAdapter and a tab strip whose tab width depends
 * on the tab count. onCreateView must run first, because it sets the pager, tabs, adapter and
 * request URL that the other methods use. syncOrder posts a request id, parses the first returned
 * record into an OrderItem, stores its tab type in orders and passes the item to every child list
 * fragment. jump later reads orders to switch to the tab matching that type, so it only acts on
 * ids that syncOrder has already fetched. syncTabs rebuilds the tabs after the category selection
 * changes.
 */
package com.cp.cls_business.app.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.base.utils.ScreenUtils;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.base.BaseFragment;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends BaseFragment {
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;

    private View mView;
    private OrderAdapter mAdapter;

    private String mURL;

    private static final String TAG = "OrderFragment";

    private Map<Integer, Boolean> ids = new HashMap<>();

    /**
     * Maps request id to the tab type reported by the server; written on each successful syncOrder
     * and read by jump.
     */
    private Map<Integer, Integer> orders = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScreenUtils.initScreen(getActivity());
        mView = inflater.inflate(R.layout.fragment_order, null);
        tabs = (PagerSlidingTabStrip) mView.findViewById(R.id.order_tabs);
        pager = (ViewPager) mView.findViewById(R.id.pager);

        mAdapter = new OrderAdapter(getActivity().getSupportFragmentManager());

        pager.setAdapter(mAdapter);

        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        // An offscreen limit equal to the tab count keeps every page alive. For tab width the
        // count is cut by 3 above 5, so 7 tabs give a width of screen/4 and the strip scrolls.
        int count = mAdapter.getCount();
        pager.setOffscreenPageLimit(count);
        pager.setPageMargin(pageMargin);
        if (count > 5) {
            count = count - 3;
        }

        tabs.setTabStyle(R.style.second_tab_text_style);
        tabs.setTabPaddingLeftRight(0);
        tabs.setWidth(ScreenUtils.getScreenW() / count);
        tabs.setViewPager(pager);

        mURL = Common.getURL("get_requests");
        return mView;
    }

    public void syncTabs() {
        // Clears the pager's current child views before the adapter rebuilds its fragment list.
        pager.removeAllViewsInLayout();
        mAdapter.syncTab();
        int count = mAdapter.getCount();
        pager.setOffscreenPageLimit(count);
        // This threshold includes 5, so 5 tabs give a width of screen/2, while 4 tabs give
        // screen/4.
        if (count >= 5) {
            count = count - 3;
        }
        tabs.setWidth(ScreenUtils.getScreenW() / count);
        tabs.notifyDataSetChanged();
        // Returns to the first page and highlights the first tab, since the old position may no
        // longer exist after the rebuild.
        pager.setCurrentItem(0);
        tabs.setTabStatus(0);
    }

    public Map<Integer, Boolean> getIds() {
        return ids;
    }

    public void syncOrder(int rqmid) {
        RequestParams params = new RequestParams();
        params.put("rqmid", "" + rqmid);
        HttpUtils.post(mURL, params, new BaseJSONHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.e(TAG, "response:" + response.toString());
                    // Any code other than 200 is ignored silently. Only the first element of data
                    // is used, and an empty array raises JSONException, which leads to the
                    // manual-refresh toast.
                    if (response.getInt("code") == 200) {
                        JSONArray items = response.getJSONArray("data");
                        OrderItem orderItem = new OrderItem(items.getJSONObject(0));
                        // Recorded before the children are updated so that jump can find this id
                        // afterwards.
                        orders.put(orderItem.getRqmid(), orderItem.getType());
                        syncChildAdapter(orderItem);
                    }

                } catch (JSONException e) {
                    Toast.makeText(getActivity(), "您有新的需求单！自动刷新失败，请手动刷新", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Does nothing until onCreateView has created the adapter; otherwise it hands the same item to
     * each fragment in tab order.
     */
    public void syncChildAdapter(OrderItem orderItem) {
        if (mAdapter != null) {
            List<OrderListFragment> mFragments = mAdapter.getFragments();
            for (OrderListFragment fragment : mFragments) {
                fragment.syncOrder(orderItem);
            }
        }

    }

    /**
     * Returns without action for a non-positive id, an id not yet fetched, a view not yet created
     * or a single tab, since one tab leaves nothing to switch to.
     */
    public void jump(int rqmid) {

        if (rqmid <= 0) {
            return;
        }

        if (!orders.containsKey(rqmid)) {
            return;
        }


        if (pager == null) {
            return;
        }

        if (mAdapter == null) {
            return;
        }

        if (mAdapter.getCount() == 1) {
            return;
        }

        List<OrderListFragment> mFragments = mAdapter.getFragments();
        int index = -1;
        int type = orders.get(rqmid);
        for (int i = 0; i < mFragments.size(); i++) {

            int mt = mFragments.get(i).getType();
            // A type-1 fragment also accepts order types 1 and 2 because they share the merged
            // tab. For example, order type 2 with fragment types [1, 5] selects index 0; the first
            // match wins.
            if (mt == 1 && (type == 1 || type == 2)) {
                index = i;
                break;
            } else if (mt == type) {
                index = i;
                break;
            }

        }

        if (index >= 0) {
            pager.setCurrentItem(index);
        }


    }
}
