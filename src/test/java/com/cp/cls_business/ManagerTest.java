package com.cp.cls_business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cp.cls_business.app.chat.ImagePagerActivity;
import com.cp.cls_business.app.manager.ChatRecordActivity;
import com.cp.cls_business.app.manager.ChildAccountActivity;
import com.cp.cls_business.app.pay.activity.GrabChargeActivity;
import com.cp.cls_business.app.user.UserManagerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sub-accounts and what customers said, on the stand-in server's seeded company 80001: admin 周经理,
 * sub-accounts 小李 (80102: two grabs, a chat with an image, a comment, a complaint) and 小张.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ManagerTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
        TestSupport.login("13700080001");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A seeded sub-account opened from the list, as UserManagerActivity hands it over. */
    static Intent open(Activity from, int row) {
        ListView list = (ListView) from.findViewById(R.id.account_list);
        TestSupport.waitFor(() -> list.getChildCount() > row);
        list.performItemClick(list.getChildAt(row), row, row);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void subAccountsListedOneDeletedOneOpened() {
        Activity manager = Robolectric.buildActivity(UserManagerActivity.class).setup().get();
        ListView list = (ListView) manager.findViewById(R.id.account_list);
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        assertEquals("小李", text(list.getChildAt(1), R.id.nick));
        assertEquals("13700080003", text(list.getChildAt(2), R.id.phone));

        // The swipe menu's second item removes the row from the list.
        ((ViewGroup) ((ViewGroup) list.getChildAt(2)).getChildAt(1)).getChildAt(1).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        Intent intent = open(manager, 1);
        assertEquals(ChildAccountActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(80102, intent.getIntExtra("slrid", 0));
        assertEquals(3, intent.getIntExtra("quota", 0));
    }

    @Test
    public void subAccountsTabsShowItsRecordsChatStatisticsCommentsAndQuota() {
        Intent intent = open(Robolectric.buildActivity(UserManagerActivity.class).setup().get(), 1);
        Activity account = Robolectric.buildActivity(ChildAccountActivity.class, intent).setup().get();
        assertEquals("小李", text(account.getWindow().getDecorView(), R.id.user_name));

        // Records, newest chat first; one opens its chat record.
        ListView records = (ListView) account.findViewById(R.id.child_record_list);
        TestSupport.waitFor(() -> records.getChildCount() == 2);
        records.getChildAt(0).findViewById(R.id.record_btn).performClick();
        Intent chat = shadowOf(account).getNextStartedActivity();
        assertEquals(80202, chat.getIntExtra("rqmid", 0));
        assertEquals(80102, chat.getIntExtra("slrid", 0));
        Activity record = Robolectric.buildActivity(ChatRecordActivity.class, chat).setup().get();
        ListView messages = ((PullToRefreshListView) record.findViewById(R.id.pull_refresh_js_list)).getRefreshableView();
        TestSupport.waitFor(() -> messages.getChildCount() == 3);
        assertEquals("求购10万以内二手车", text(messages.getChildAt(0), R.id.tv_chatcontent));
        assertEquals("您好，有一辆2015年的，8万", text(messages.getChildAt(1), R.id.tv_chatcontent));
        messages.getChildAt(2).findViewById(R.id.tv_chatimage).performClick();
        Intent images = shadowOf(record).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), images.getComponent().getClassName());
        assertTrue(images.getStringArrayListExtra("images").get(0).endsWith("/opt/upload/chat/upload/chat/80404.jpg"));

        // Statistics of this seller only: one grab yesterday.
        ViewPager pager = (ViewPager) account.findViewById(R.id.user_pager);
        DataTest.page((ViewPager) account.findViewById(R.id.data_pager), 0, "总数：1");

        // Comments, with stars and images.
        pager.setCurrentItem(2);
        ListView comments = (ListView) account.findViewById(R.id.child_complain_list);
        TestSupport.waitFor(() -> comments.getChildCount() == 1);
        assertEquals("车况介绍很详细", text(comments.getChildAt(0), R.id.content));
        assertEquals(4.0f, ((RatingBar) comments.getChildAt(0).findViewById(R.id.rank)).getRating(), 0.01);
        assertEquals(1, ((AbsListView) comments.getChildAt(0).findViewById(R.id.gridview)).getAdapter().getCount());

        // Quota: buying more hands the seller over as "rcid" and adds the "remain" that comes back.
        pager.setCurrentItem(3);
        assertEquals("3", text(account.getWindow().getDecorView(), R.id.remain));
        account.findViewById(R.id.pay_btn).performClick();
        Intent charge = shadowOf(account).getNextStartedActivity();
        assertEquals(GrabChargeActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals(80102, charge.getIntExtra("rcid", 0));
        shadowOf(account).receiveResult(charge, Activity.RESULT_OK, new Intent().putExtra("remain", 10));
        assertEquals("13", text(account.getWindow().getDecorView(), R.id.remain));
    }

    /** After the last page the cursor (lastchattime of the page's last record) brings nothing more. */
    @Test
    public void recordsPageByTheLastChatTime() {
        Intent intent = open(Robolectric.buildActivity(UserManagerActivity.class).setup().get(), 1);
        Activity account = Robolectric.buildActivity(ChildAccountActivity.class, intent).setup().get();
        ListView records = (ListView) account.findViewById(R.id.child_record_list);
        TestSupport.waitFor(() -> records.getChildCount() == 2);
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(records, "mOnScrollListener");
        scroll.onScroll(records, 0, 2, 2);
        TestSupport.waitFor(() -> {
            scroll.onScrollStateChanged(records, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            return "没有更多数据了".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(2, records.getAdapter().getCount());
    }
}
