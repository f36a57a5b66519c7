package com.cp.cls_business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.pick.BusinessActivity;
import com.cp.cls_business.app.pick.BusinessAdapter;
import com.cp.cls_business.app.pick.BusinessFragment;
import com.cp.cls_business.app.pick.BusinessPriceActivity;
import com.cp.cls_business.app.pick.CarManagerActivity;
import com.cp.cls_business.app.pick.ChildBusinessActivity;
import com.cp.cls_business.app.user.MultiSelectActivity;
import com.cp.cls_business.app.user.PickCarActivity;
import com.cp.cls_business.app.user.login.LoginUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Business categories: BusinessActivity with its pickers, the older PickCarActivity, Categorys' storage. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
        TestSupport.approvedSeller();
    }

    /** Starts the screen the activity opened, with its intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands a finished screen's result back to the one that started it. */
    static void back(Activity to, Activity from) {
        TestSupport.waitFor(from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        TestSupport.waitFor(() -> true);
    }

    /** Picks rows of a MultiSelectActivity and confirms. */
    static MultiSelectActivity multiSelect(Activity from, int... rows) {
        MultiSelectActivity ms = open(from, MultiSelectActivity.class);
        ListView list = ms.findViewById(R.id.listview);
        for (int row : rows) {
            list.performItemClick(null, row, row);
        }
        ms.findViewById(R.id.confirm_btn).performClick();
        back(from, ms);
        return ms;
    }

    static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void businessPicksRootsPriceAndBrandSeriesAndSaves() {
        BusinessActivity business = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        business.findViewById(R.id.right_btn).performClick();
        multiSelect(business, 0, 1); // 新车, 二手车
        ViewPager pager = business.findViewById(R.id.pager);
        TestSupport.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        BusinessFragment page = (BusinessFragment) ((BusinessAdapter) pager.getAdapter()).getItem(0);
        TestSupport.waitFor(() -> page.getView() != null);
        TestSupport.waitFor(() -> ((ListView) page.getView().findViewById(R.id.listview)).getAdapter() != null);

        // the price grid's edit → BusinessPriceActivity for 新车's 价格 (6); pick 10万以下 (21)
        ListView list = page.getView().findViewById(R.id.listview);
        row(list, 0).findViewById(R.id.business_car_price_edit).performClick();
        BusinessPriceActivity price = open(business, BusinessPriceActivity.class);
        row(price.findViewById(R.id.grid), 0).findViewById(R.id.sub_item).performClick();
        price.findViewById(R.id.confirm).performClick();
        back(business, price);

        // brands → CarManagerActivity for 品牌 (5): check 大众 (11), then its series 帕萨特 (111)
        page.getView().findViewById(R.id.manager).performClick();
        CarManagerActivity cars = open(business, CarManagerActivity.class);
        ListView brands = cars.findViewById(R.id.listview);
        TestSupport.waitFor(() -> brands.getAdapter().getCount() == 3);
        // a brand checked and unchecked again is not saved
        row(brands, 1).findViewById(R.id.flag).performClick();
        row(brands, 1).findViewById(R.id.flag).performClick();
        row(brands, 0).findViewById(R.id.flag).performClick();
        AdapterView<?> series = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gridview);
        row(series, 0).findViewById(R.id.sub_item).performClick();
        cars.findViewById(R.id.confirm).performClick();
        back(business, cars);

        business.findViewById(R.id.left_btn).performClick();
        TestSupport.waitFor(business::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(business).getResultCode());
        assertEquals("保存成功", shadowOf(business).getResultIntent().getStringExtra("msg"));

        // the server's copy, read back as the login reads it
        Categorys.getInstance().clear();
        final boolean[] done = new boolean[1];
        LoginUtils.getSlrService(new LoginUtils.OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {
                done[0] = true;
            }

            @Override
            public void onError(JSONObject response) {
            }
        }, null);
        TestSupport.waitFor(() -> done[0]);
        Categorys cs = Categorys.getInstance();
        assertEquals(2, cs.getSelectedItems().size());
        assertEquals("1,5,6,11,21,111,", cs.getSelectAllScids(cs.getSelectedItem(1)));
        assertNotNull(cs.getSelectedItem(2));
    }

    @Test
    public void olderEditorPicksSubCategory() {
        PickCarActivity editor = Robolectric.buildActivity(PickCarActivity.class).setup().get();
        editor.findViewById(R.id.pick_category_btn).performClick();
        multiSelect(editor, 0); // 新车
        ListView roots = editor.findViewById(R.id.listview);
        TestSupport.waitFor(() -> roots.getAdapter().getCount() == 1);

        // the root's button → ChildBusinessActivity for 新车 (1): check 价格 (6)
        row(roots, 0).findViewById(R.id.car_btn).performClick();
        ChildBusinessActivity child = open(editor, ChildBusinessActivity.class);
        ListView children = child.findViewById(R.id.listview);
        TestSupport.waitFor(() -> children.getAdapter().getCount() == 2);
        row(children, 1).findViewById(R.id.flag).performClick();
        child.findViewById(R.id.confirm).performClick();
        back(editor, child);

        // leaving asks whether to save: OK saves here and on the server
        editor.findViewById(R.id.left_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_btn_ok).performClick();
        TestSupport.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        Categorys cs = Categorys.getInstance();
        assertEquals("1,6,", cs.getSelectAllScids(cs.getSelectedItem(1)));
        assertEquals(2, cs.get(1).getList().size()); // the full tree is left whole
    }

    @Test
    public void selectionRoundTripsThroughKeyDao() {
        Categorys cs = Categorys.getInstance();
        cs.initCurrentItems();
        cs.select(new int[]{2, 3});
        cs.saveEdit();
        cs.setSelectedItems(new java.util.ArrayList<Categorys.Category>());
        cs.fromSelectJSON(MyApplication.getKeyDao().load("select_categorys").getValue());
        assertEquals(2, cs.getSelectedItems().size());
        assertEquals("汽车保险", cs.getSelectedItem(3).getName());
    }
}
