package com.cp.cls_business;

import static com.cp.cls_business.ProfileTest.image;
import static com.cp.cls_business.ProfileTest.next;
import static com.cp.cls_business.ProfileTest.ok;
import static com.cp.cls_business.ProfileTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.base.http.HttpUtils;
import com.cp.base.picker.activity.AlbumActivity;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.product.Product;
import com.cp.cls_business.app.product.ProductAddActivity;
import com.cp.cls_business.app.product.ProductEditActivity;
import com.cp.cls_business.app.product.ProductManagerActivity;
import com.cp.cls_business.app.product.ProductPagerActivity;
import com.cp.cls_business.app.product.SelectCategoryActivity;
import com.cp.cls_business.app.user.zone.UserZoneActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Product library, adding, deleting and editing products, and the photo picker. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProductTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** A call with the logged-in seller's session (set-up and checks only). */
    static JSONObject post(String api, String... keyValues) {
        RequestParams params = new RequestParams();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        final JSONObject[] reply = new JSONObject[1];
        HttpUtils.post(Common.getURL(api), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                reply[0] = response;
            }
        });
        TestSupport.waitFor(() -> reply[0] != null);
        return reply[0];
    }

    static JSONArray products() {
        return post("get_product", "page", "1").optJSONArray("data");
    }

    /** The product library tab with its first page shown. */
    static UserZoneActivity library(int count) {
        UserZoneActivity zone = start(UserZoneActivity.class, new Intent().putExtra("page", 1));
        ListView list = zone.findViewById(R.id.product_list);
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return list.getAdapter() != null && list.getAdapter().getCount() == count;
        });
        return zone;
    }

    @Test
    public void twoListedAndOneOpened() {
        TestSupport.approvedSeller();
        post("add_product", "scid", "11", "title", "大众", "price", "100000-150000", "content", "新车现货");
        post("add_product", "scid", "12", "title", "丰田", "price", "120000-180000", "content", "可试驾");
        UserZoneActivity zone = library(2);
        ListView list = zone.findViewById(R.id.product_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = next(zone);
        Product p = open.getParcelableExtra("product");
        assertEquals("丰田", p.getTitle());
        ProductPagerActivity pager = start(ProductPagerActivity.class, open);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("可试驾", ((TextView) pager.findViewById(R.id.content)).getText().toString());
        assertEquals("12.00-18.00万", ((TextView) pager.findViewById(R.id.price)).getText().toString());
    }

    /**
     * Walks SelectCategoryActivity down its first entries to a leaf, each level handing its result
     * up (by request code: Robolectric tells the levels' like intents apart by nothing else).
     */
    static void chooseCategory(Activity caller) {
        ShadowActivity.IntentForResult open = shadowOf(caller).getNextStartedActivityForResult();
        SelectCategoryActivity s = start(SelectCategoryActivity.class, open.intent);
        ListView lv = s.findViewById(R.id.list);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        if (shadowOf(s).peekNextStartedActivityForResult() != null) {
            chooseCategory(s);
        }
        shadowOf(caller).callOnActivityResult(open.requestCode, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    @Test
    public void addedWithTwoPhotos() throws Exception {
        TestSupport.approvedSeller();
        UserZoneActivity zone = library(0);
        zone.findViewById(R.id.add_layout).performClick();
        Intent add = next(zone);
        ProductAddActivity a = start(ProductAddActivity.class, add);
        a.findViewById(R.id.upload_product_title).performClick();
        chooseCategory(a);
        // two photos from the picker
        GridView grid = a.findViewById(R.id.upload_images);
        grid.performItemClick(null, 0, 0);
        Intent pick = next(a);
        assertEquals(5, pick.getIntExtra("max", 0));
        ArrayList<String> photos = new ArrayList<>();
        photos.add(image("p1"));
        photos.add(image("p2"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", photos));
        assertEquals(3, grid.getAdapter().getCount());
        ((EditText) a.findViewById(R.id.upload_min_price)).setText("90000");
        ((EditText) a.findViewById(R.id.upload_max_price)).setText("110000");
        ((EditText) a.findViewById(R.id.upload_product_content)).setText("外观全新");
        a.findViewById(R.id.upload_btn).performClick();
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            TextView msg = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.message);
            return msg != null && msg.getText().toString().startsWith("添加成功");
        });
        // 是 (continue) starts the next product with no photos
        Dialog asked = ShadowDialog.getLatestDialog();
        ok(asked);
        assertEquals(1, grid.getAdapter().getCount());
        asked.findViewById(R.id.common_dialog_btn_cancel).performClick();
        assertTrue(a.isFinishing());
        shadowOf(zone).receiveResult(add, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        ListView list = zone.findViewById(R.id.product_list);
        assertEquals(1, list.getAdapter().getCount());
        JSONObject saved = products().getJSONObject(0);
        assertEquals("90000-110000", saved.getString("price"));
        assertEquals(2, saved.getString("fileUrl").split(",").length);
        assertTrue(saved.getInt("scid") > 0);
    }

    @Test
    public void oneDeleted() throws Exception {
        TestSupport.approvedSeller();
        post("add_product", "scid", "11", "title", "大众", "price", "1-2");
        post("add_product", "scid", "12", "title", "丰田", "price", "3-4");
        ListView list = library(2).findViewById(R.id.product_list);
        // the row's swipe menu holds the delete button
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        menu.getChildAt(0).performClick();
        ok(ShadowDialog.getLatestDialog());
        TestSupport.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, products().length());
        assertEquals("大众", products().getJSONObject(0).getString("title"));
    }

    @Test
    public void oneEdited() throws Exception {
        TestSupport.approvedSeller();
        post("add_product", "scid", "11", "title", "大众", "price", "100-200", "content", "旧简介");
        ArrayList<Product> items = new ArrayList<>();
        items.add(new Product(products().getJSONObject(0)));
        ProductManagerActivity manager = managerWith(items);
        ListView list = manager.findViewById(R.id.product_list);
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        Intent edit = next(manager);
        ProductEditActivity e = start(ProductEditActivity.class, edit);
        assertEquals("100", ((TextView) e.findViewById(R.id.min_price)).getText().toString());
        ((EditText) e.findViewById(R.id.content)).setText("新简介");
        ((EditText) e.findViewById(R.id.max_price)).setText("300");
        e.findViewById(R.id.update_btn).performClick();
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return e.isFinishing();
        });
        shadowOf(manager).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        assertEquals("新简介", items.get(0).getContent());
        JSONObject saved = products().getJSONObject(0);
        assertEquals("新简介", saved.getString("content"));
        assertEquals("100-300", saved.getString("price"));
    }

    /** ProductManagerActivity created with the products (its rows have no views, so it is not laid out). */
    static ProductManagerActivity managerWith(ArrayList<Product> items) {
        return Robolectric.buildActivity(ProductManagerActivity.class,
                new Intent().putParcelableArrayListExtra("products", items)).create().get();
    }

    /** A photo put into the media store; the file goes where the store says it lies. */
    static String photo(String name) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = cr.query(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v), null, null, null, null)) {
            c.moveToFirst();
            File f = new File(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));
            f.getParentFile().mkdirs();
            Files.copy(new File(image(name)).toPath(), f.toPath());
            return f.getAbsolutePath();
        }
    }

    @Test
    public void pickerReturnsTwoPickedFiles() throws Exception {
        String first = photo("m1");
        photo("m2");
        String third = photo("m3");
        AlbumActivity a = start(AlbumActivity.class, new Intent().putExtra("max", 5));
        GridView grid = a.findViewById(R.id.album_grid);
        TestSupport.waitFor(() -> grid.getChildCount() == 3);
        grid.getChildAt(0).findViewById(R.id.check).performClick();
        grid.getChildAt(2).findViewById(R.id.check).performClick();
        a.findViewById(R.id.send_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Arrays.asList(first, third), shadowOf(a).getResultIntent().getStringArrayListExtra("images"));
    }

    @Test
    public void pickerWithoutStorageClosesWithToast() {
        // the media store refuses every query, as it does without the storage permission
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new SecurityException("no storage permission"); }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        AlbumActivity a = start(AlbumActivity.class, new Intent().putExtra("max", 5));
        TestSupport.waitFor(a::isFinishing);
        assertEquals("扫描失败", ShadowToast.getTextOfLatestToast());
    }
}
