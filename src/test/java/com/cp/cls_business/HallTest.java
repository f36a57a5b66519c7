package com.cp.cls_business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.cp.cls_business.app.MainActivity;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.chat.ChatActivity;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.home.OrderAdapter;
import com.cp.cls_business.app.home.OrderFragment;
import com.cp.cls_business.app.home.OrderItem;
import com.cp.cls_business.app.home.OrderListFragment;
import com.cp.cls_business.app.home.Tabs;
import com.cp.cls_business.app.user.UserCenter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** The order hall (MainActivity's tab 0): listing by tabs, grabbing, a pushed new request. */
@RunWith(RobolectricTestRunner.class)
public class HallTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ViewPager pager;

    @Before
    public void setUp() {
        TestSupport.setUp();
        TestSupport.approvedSeller();
        TestSupport.waitFor(() -> Tabs.getInstance().getTypes().size() == 3); // the login's get_main_tab
        // the seller serves new cars (brands, prices) and car insurance (交强险)
        Categorys cs = Categorys.getInstance();
        cs.initCurrentItems();
        cs.select(new int[]{1, 3});
        cs.getCurrentItems().get(0).select(new int[]{5, 6});
        cs.getCurrentItems().get(1).select(new int[]{51});
        cs.saveEdit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        pager = main.getFragment(OrderFragment.class).getView().findViewById(R.id.pager);
    }

    OrderListFragment page(int i) {
        return ((OrderAdapter) pager.getAdapter()).getFragments().get(i);
    }

    ListView rows(int i) {
        return ((PullToRefreshListView) page(i).getView().findViewById(R.id.pull_refresh_js_list)).getRefreshableView();
    }

    int count(int i) {
        return page(i).getView() == null ? -1 : rows(i).getAdapter().getCount();
    }

    int rqmid(int i, int row) {
        return ((OrderItem) rows(i).getAdapter().getItem(row)).getRqmid();
    }

    @Test
    public void listsRequestsOnEachTab() {
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("买车", pager.getAdapter().getPageTitle(0));
        assertEquals(3, page(1).getType()); // 汽车保险's type from get_main_tab goes with its requests
        TestSupport.waitFor(() -> count(0) == 3); // 101, 102, 105, newest first
        assertEquals(101, rqmid(0, 0));
        pager.setCurrentItem(1);
        TestSupport.waitFor(() -> count(1) == 1);
        assertEquals(106, rqmid(1, 0));
    }

    @Test
    public void grabOpensChatThenRepeatIsRefused() throws Exception {
        String number = TestSupport.call("get_pay_number", "type", "0", "payFreel", "10", "times", "5", "slrid", "0").getString("data");
        TestSupport.call("charge", "orderNo", number);
        pager.setCurrentItem(1);
        TestSupport.waitFor(() -> count(1) == 1);
        int quota = UserCenter.getInstance().getUserInfo().getQuota();
        rows(1).getAdapter().getView(0, null, rows(1)).findViewById(R.id.order_btn).performClick();
        final Intent[] chat = new Intent[1];
        TestSupport.waitFor(() -> (chat[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
        assertEquals(106, chat[0].getIntExtra("id", 0));
        assertEquals(quota - 1, UserCenter.getInstance().getUserInfo().getQuota());
        assertNotNull(MyApplication.getRecordDao().load(106L));
        TestSupport.waitFor(() -> MyApplication.getMessageDao().count() == 1); // the chat's first message, via MessageHelper

        OrderItem item = (OrderItem) rows(1).getAdapter().getItem(0);
        page(1).grab(item);
        TestSupport.waitFor(() -> "不能重复抢单".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(item.isDone());
    }

    /** A customer's new request is pushed: the hall shows it, and its notification opens the main screen on it. */
    @Test
    public void pushedRequestShowsAndItsNotificationJumps() {
        TestSupport.waitFor(() -> count(0) == 3);
        TestSupport.call("save_categorys", "scids", "5,6,51,52"); // also 商业险, which no other test's seller takes
        int rqmid = Store.customerPosts(52, "商业险续保，求报价"); // car insurance: the second tab
        TestSupport.waitFor(() -> count(1) > 0 && rqmid(1, 0) == rqmid);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(nm).getNotification(rqmid).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        controller.newIntent(open);
        assertEquals(1, pager.getCurrentItem());
    }
}
