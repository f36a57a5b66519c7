package com.cp.cls_business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.cp.cls_business.app.MainActivity;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.WelcomeActivity;
import com.cp.cls_business.app.common.NoticeActivity;
import com.cp.cls_business.app.goods.MyOrderActivity;
import com.cp.cls_business.app.news.EditNewsActivity;
import com.cp.cls_business.app.pay.activity.BalanceActivity;
import com.cp.cls_business.app.pick.BusinessActivity;
import com.cp.cls_business.app.user.CompanyInfoActivity;
import com.cp.cls_business.app.user.UserInfoActivity;
import com.cp.cls_business.app.user.UserManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start (launcher, login, main screen), the main screen's tabs and the user tab's grid. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @Test
    public void launcherLogsInToFourTabsAndAsksANewCompanyForItsDetails() {
        Activity main = Start.toMainScreen(TestSupport.newSeller(), TestSupport.PASSWORD);
        assertNotNull(MyApplication.getKeyDao().load(WelcomeActivity.WELCOME_KEY)); // the welcome pages came first
        assertEquals(4, ((LinearLayout) main.findViewById(R.id.tabs)).getChildCount());
        assertEquals(CompanyInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordsAndDataWaitForTheReview() {
        String mobile = TestSupport.newSeller();
        TestSupport.login(mobile);
        TestSupport.call("set_company_info", "comname", "某车行", "licence", "L1", "province", "北京", "city", "北京", "district", "朝阳", "addr", "路1号");
        TestSupport.login(mobile);
        LinearLayout tabs = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tabs);
        tabs.getChildAt(1).performClick();
        assertFalse(tabs.getChildAt(1).isSelected());
        assertEquals("账号审核中...", ShadowToast.getTextOfLatestToast());

        TestSupport.approvedSeller();
        tabs = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tabs);
        tabs.getChildAt(2).performClick();
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
    }

    @Test
    public void userGridOpensItsScreens() {
        TestSupport.approvedSeller();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) main.findViewById(R.id.tabs)).getChildAt(3).performClick();
        TestSupport.waitFor(() -> main.findViewById(R.id.user_gridview) != null);
        GridView grid = main.findViewById(R.id.user_gridview);
        Class<?>[] screens = {UserManagerActivity.class, UserInfoActivity.class, BusinessActivity.class,
                BalanceActivity.class, NoticeActivity.class, MyOrderActivity.class, EditNewsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            item.findViewById(R.id.grid_layout).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
