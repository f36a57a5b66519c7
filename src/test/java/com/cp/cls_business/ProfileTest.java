package com.cp.cls_business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.cls_business.app.common.NoticeActivity;
import com.cp.cls_business.app.user.AvatarActivity;
import com.cp.cls_business.app.user.CompanyInfoActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfoActivity;
import com.cp.cls_business.app.user.zone.CompanyInfoEditActivity;
import com.cp.cls_business.app.user.zone.UserZoneActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile, company verification, company zone and notices, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProfileTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** A small picture file, as the album or camera would give. */
    static String image(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getAbsolutePath();
    }

    /** Picks a picture through the photo dialog, the album and AvatarActivity's crop, as the screens hand it on. */
    static void pickCropped(Activity a, int trigger) throws Exception {
        a.findViewById(trigger).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        Intent album = next(a);
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("image", image("pick")));
        Intent clip = next(a);
        assertEquals(AvatarActivity.class.getName(), clip.getComponent().getClassName());
        AvatarActivity crop = start(AvatarActivity.class, clip);
        crop.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(a).receiveResult(clip, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
    }

    static void ok(Dialog d) {
        d.findViewById(R.id.common_dialog_btn_ok).performClick();
    }

    @Test
    public void nicknameChangedAndShown() {
        TestSupport.login(TestSupport.newSeller());
        UserInfoActivity a = start(UserInfoActivity.class, null);
        a.findViewById(R.id.user_nick_layout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_common_confirm_edittext)).setText("新昵称");
        ok(d);
        TextView nick = a.findViewById(R.id.user_nick);
        TestSupport.waitFor(() -> "新昵称".equals(nick.getText().toString()));
        assertEquals("新昵称", UserCenter.getInstance().getUserInfo().getNickName());
    }

    @Test
    public void avatarUploaded() throws Exception {
        TestSupport.login(TestSupport.newSeller());
        UserInfoActivity a = start(UserInfoActivity.class, null);
        pickCropped(a, R.id.avatar_layout);
        TestSupport.waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(UserCenter.getInstance().getUserInfo().getAvatar().startsWith("file://"));
    }

    /** Chooses the first entry of the area menu that is showing. */
    static void chooseFirst() {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_list);
        list.performItemClick(null, 0, 0);
    }

    @Test
    public void companyWithEmptyNameRefusedThenAccepted() throws Exception {
        TestSupport.login(TestSupport.newSeller());
        UserInfoActivity info = start(UserInfoActivity.class, null);
        info.findViewById(R.id.company_name_layout).performClick();
        Intent open = next(info);
        CompanyInfoActivity a = start(CompanyInfoActivity.class, open);
        a.findViewById(R.id.province_layout).performClick();
        chooseFirst();
        chooseFirst();
        chooseFirst();
        assertEquals("东城区", ((TextView) a.findViewById(R.id.district)).getText().toString());
        ((EditText) a.findViewById(R.id.company_address)).setText("建国路1号");
        ((EditText) a.findViewById(R.id.licence)).setText("L-12345");
        pickCropped(a, R.id.upload_licence);
        a.findViewById(R.id.confirm_btn).performClick();
        assertEquals("请输入公司名称", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.company_name)).setText("测试汽车公司");
        a.findViewById(R.id.confirm_btn).performClick();
        TestSupport.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        shadowOf(info).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals("审核中...", ((TextView) info.findViewById(R.id.company_name)).getText().toString());
        assertEquals("北京市", UserCenter.getInstance().getUserInfo().getProvince());
    }

    @Test
    public void profileEdited() {
        TestSupport.approvedSeller();
        UserZoneActivity zone = start(UserZoneActivity.class, new Intent().putExtra("page", 0));
        TextView loading = zone.findViewById(R.id.empty_info_btn);
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "公司还没简介信息...".equals(loading.getText().toString());
        });
        zone.findViewById(R.id.edit_layout).performClick();
        Intent edit = next(zone);
        CompanyInfoEditActivity e = start(CompanyInfoEditActivity.class, edit);
        ((EditText) e.findViewById(R.id.summary_text)).setText("专营新车和二手车");
        e.findViewById(R.id.save_btn).performClick();
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return e.isFinishing();
        });
        shadowOf(zone).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        assertEquals("专营新车和二手车", ((TextView) zone.findViewById(R.id.company_summary_text)).getText().toString());
        UserZoneActivity again = start(UserZoneActivity.class, new Intent().putExtra("page", 0));
        TextView summary = again.findViewById(R.id.company_summary_text);
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "专营新车和二手车".equals(summary.getText().toString());
        });
    }

    /** A pull up from the end of the list, as a finger would do it. */
    static void pullUp(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void twoPagesOfNotices() {
        TestSupport.login(TestSupport.newSeller());
        NoticeActivity a = start(NoticeActivity.class, null);
        PullToRefreshListView list = a.findViewById(R.id.pull_refresh_js_list);
        ListView lv = list.getRefreshableView();
        TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10);
        lv.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        pullUp(list);
        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 12);
        assertEquals("系统公告12", ((NoticeActivity.NoticeItem) lv.getAdapter().getItem(11)).title);
    }
}
