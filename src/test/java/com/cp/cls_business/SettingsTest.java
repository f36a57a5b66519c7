package com.cp.cls_business;

import static com.cp.cls_business.LoginTest.await;
import static com.cp.cls_business.LoginTest.awaitStarted;
import static com.cp.cls_business.LoginTest.awaitToast;
import static com.cp.cls_business.LoginTest.click;
import static com.cp.cls_business.LoginTest.message;
import static com.cp.cls_business.LoginTest.start;
import static com.cp.cls_business.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.base.utils.SdCardHelper;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MainActivity;
import com.cp.cls_business.app.common.FeedbackActivity;
import com.cp.cls_business.app.news.EditNewsActivity;
import com.cp.cls_business.app.news.SelectCityActivity;
import com.cp.cls_business.app.news.SelectTypeActivity;
import com.cp.cls_business.app.settings.SettingsActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.login.LoginActivity;
import com.cp.cls_business.services.VersionService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Store;

/** Settings, feedback, update and news jobs on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
        TestSupport.approvedSeller();
    }

    static File file(String dir, String name) throws Exception {
        new File(dir).mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[2048]);
        }
        return f;
    }

    @Test
    public void clearCacheAndLogOut() throws Exception {
        File cached = file(Common.Config.CACHE_ROOT, "a.tmp");
        SettingsActivity settings = start(SettingsActivity.class, null);
        TextView size = settings.findViewById(R.id.cache_size);
        assertNotEquals("0KB", size.getText().toString());
        click(settings, R.id.clear_cache);
        assertFalse(cached.exists());
        assertEquals("0KB", size.getText().toString());

        click(settings, R.id.logout);
        assertFalse(UserCenter.getInstance().isLogin());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.CLOSE_ACTION, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackWithTwoImages() throws Exception {
        FeedbackActivity feedback = start(FeedbackActivity.class, null);
        click(feedback, R.id.right_text);
        awaitToast("反馈内容不能为空");
        GridView grid = feedback.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult toAlbum = awaitStarted(feedback);
        assertEquals(8, toAlbum.intent.getIntExtra("max", 0));
        ArrayList<String> images = new ArrayList<>();
        images.add(file(feedback.getCacheDir().getPath(), "a.jpg").getPath());
        images.add(file(feedback.getCacheDir().getPath(), "b.jpg").getPath());
        shadowOf(feedback).receiveResult(toAlbum.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("images", images));
        assertEquals(3, grid.getAdapter().getCount());
        type(feedback, R.id.content, "希望增加夜间模式");
        click(feedback, R.id.right_text);
        awaitToast("提交成功");
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void checkForUpdate() {
        SettingsActivity settings = start(SettingsActivity.class, null);
        Store.setRelease(230, "2.3.0");
        click(settings, R.id.check_update);
        awaitToast("已是最新版本");

        Store.setRelease(231, "2.3.1");
        click(settings, R.id.check_update);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.common_dialog_btn_ok).performClick();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VersionService.class.getName(), download.getComponent().getClassName());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildService(VersionService.class, download).create().startCommand(0, 1);
        File apk = new File(new SdCardHelper().getRootPath(), "2.3.1.apk");
        await(apk::exists);
        NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> "下载完成,点击安装".equals(shadowOf(shadowOf(nm).getNotification(1)).getContentText()));
    }

    @Test
    public void publishNews() {
        EditNewsActivity edit = start(EditNewsActivity.class, null);
        click(edit, R.id.upload);
        awaitToast("资讯标题不能为空");

        click(edit, R.id.news_city);
        ShadowActivity.IntentForResult toCity = awaitStarted(edit);
        SelectCityActivity city = start(SelectCityActivity.class, toCity.intent);
        ListView cities = city.findViewById(R.id.city_list);
        await(() -> cities.getAdapter().getCount() > 0);
        cities.performItemClick(null, 1, cities.getAdapter().getItemId(1));
        assertTrue(city.isFinishing());
        shadowOf(edit).receiveResult(toCity.intent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        assertEquals("上海", ((TextView) edit.findViewById(R.id.news_city)).getText().toString());

        click(edit, R.id.news_type);
        ShadowActivity.IntentForResult toType = awaitStarted(edit);
        SelectTypeActivity type = start(SelectTypeActivity.class, toType.intent);
        ListView types = type.findViewById(R.id.category_list);
        types.performItemClick(null, 0, 0);
        shadowOf(edit).receiveResult(toType.intent, shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());
        assertNotEquals("", ((TextView) edit.findViewById(R.id.news_type)).getText().toString());

        type(edit, R.id.news_title, "新车到店");
        type(edit, R.id.news_content, "本周新到一批大众新车");
        click(edit, R.id.upload);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "上传成功".equals(message(ShadowDialog.getLatestDialog())));
    }
}
