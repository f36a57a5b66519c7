package com.cp.cls_business;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.cls_business.app.MainActivity;
import com.cp.cls_business.app.data.CakeColor;
import com.cp.cls_business.app.data.DataFragment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.xclcharts.chart.PieData;

/** Statistics (tab 2) on the stand-in server's seeded company 80001: grabs 2 h and 3 days ago. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** The department's "yesterday" and "seven days" pages show the company's grabs of each period. */
    @Test
    public void twoPeriodsShowTheServersCountsAndSlices() {
        TestSupport.login("13700080001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        TestSupport.waitFor(() -> main.getFragment(DataFragment.class).getView() != null);
        ViewPager pager = (ViewPager) main.getFragment(DataFragment.class).getView().findViewById(R.id.data_pager);

        View day = page(pager, 0, "总数：2");
        assertSlices(day, 100.0, CakeColor.SECOND_HAND_CAR);
        ListView sellers = (ListView) day.findViewById(R.id.seller_list);
        TestSupport.waitFor(() -> sellers.getCount() == 3);

        pager.setCurrentItem(1);
        View week = page(pager, 1, "总数：3");
        assertSlices(week, 33.0, CakeColor.NEW_CAR, 67.0, CakeColor.SECOND_HAND_CAR);
    }

    /** Waits until page i shows the total, then gives its view. */
    static View page(ViewPager pager, int i, String total) {
        Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
        TestSupport.waitFor(() -> fragment.getView() != null
                && ((TextView) fragment.getView().findViewById(R.id.total)).getText().toString().equals(total)
                && fragment.getView().findViewById(R.id.cake_charts).getVisibility() == View.VISIBLE);
        View page = fragment.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.linecharts).getVisibility());
        return page;
    }

    /** Pairs of percentage and colour, in the page's pie chart. */
    static void assertSlices(View page, Object... slices) {
        List<PieData> data = ReflectionHelpers.getField(page.findViewById(R.id.cake_charts), "mData");
        assertEquals(slices.length / 2, data.size());
        for (int i = 0; i < data.size(); i++) {
            assertEquals((Double) slices[2 * i], data.get(i).getPercentage(), 0.01);
            assertEquals(slices[2 * i + 1], data.get(i).getSliceColor());
        }
    }
}
