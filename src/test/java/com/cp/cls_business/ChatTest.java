package com.cp.cls_business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cp.base.http.HttpUtils;
import com.cp.base.picker.activity.AlbumActivity;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.chat.ChatActivity;
import com.cp.cls_business.app.chat.ImagePagerActivity;
import com.cp.cls_business.app.common.MessageHelper;
import com.cp.cls_business.app.goods.MakeOrderActivity;
import com.cp.cls_business.app.goods.MyOrderActivity;
import com.cp.cls_business.app.goods.OrderInfoActivity;
import com.cp.cls_business.app.user.AvatarActivity;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.db.Message;
import com.cp.cls_business.db.MessageDao;


import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Chat with a customer, orders made in a chat, my orders. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    static final int RQMID = 105;
    private static String seller;
    private static String chatid;

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /** A set-up call in the app's session; returns the reply. */
    static JSONObject call(String name, Object... keyValues) {
        String[] pairs = new String[keyValues.length];
        for (int i = 0; i < keyValues.length; i++) {
            pairs[i] = String.valueOf(keyValues[i]);
        }
        return TestSupport.call(name, pairs);
    }

    /** A new approved seller who bought grabs and grabbed the request rqmid; returns the chat id. */
    static String sellerWithChat(int rqmid) throws Exception {
        String mobile = TestSupport.approvedSeller();
        String number = call("get_pay_number", "type", 0, "payFreel", 10, "times", 5, "slrid", 0).getString("data");
        call("charge", "orderNo", number);
        JSONObject grab = call("grab_request", "rqmid", rqmid, "distance", 1500);
        assertEquals(grab.toString(), 200, grab.getInt("code"));
        return grab.getString("data");
    }

    /** Logs the class's seller in and stores the chat's record and first message, as the hall does after a grab. */
    private static ChatActivity openChat() throws Exception {
        if (seller == null) {
            chatid = sellerWithChat(RQMID);
            seller = UserCenter.getInstance().getUserInfo().getPhone();
        } else {
            TestSupport.login(seller);
        }
        MessageHelper.getMessage(call("get_chat_one", "chatid", chatid).getJSONObject("data"));
        TestSupport.waitFor(() -> MyApplication.getRecordDao().load((long) RQMID) != null && !stored().isEmpty());
        Intent intent = new Intent().putExtra("id", RQMID);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static List<Message> stored() {
        return MyApplication.getMessageDao().queryBuilder().where(MessageDao.Properties.rqmid.eq(RQMID)).list();
    }

    private static Message storedOfType(int type) {
        for (Message m : stored()) {
            if (m.getType() == type) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void textAndImageAreSentAndStored() throws Exception {
        ChatActivity chat = openChat();
        int before = stored().size();
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("007");
        chat.findViewById(R.id.btn_send).performClick();
        Intent service = shadowOf(chat).getNextStartedService();
        Robolectric.buildService(com.cp.cls_business.services.MessageService.class, service).create().startCommand(0, 1);
        TestSupport.waitFor(() -> stored().size() == before + 1);
        // Read back as stored: a text of digits keeps its leading zeros.
        assertEquals("007", stored().get(stored().size() - 1).getContent());

        // An image: album → crop (AvatarActivity) → sent through MessageService.
        chat.findViewById(R.id.choose_file).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        File picture = new File(chat.getCacheDir(), "car.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("image", picture.getPath()));
        Intent crop = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(AvatarActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picture.getPath(), crop.getStringExtra("image"));
        shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("path", picture.getPath()));
        Robolectric.buildService(com.cp.cls_business.services.MessageService.class, shadowOf(chat).getNextStartedService())
                .create().startCommand(0, 2);
        TestSupport.waitFor(() -> storedOfType(3) != null);

        // The chat shows the customer's first message and both sent ones.
        ListView list = (ListView) chat.findViewById(R.id.listview);
        assertEquals(before + 2, list.getAdapter().getCount());
        // Tapping the image opens the pager over the chat's images.
        list.getAdapter().getView(before + 1, null, list).findViewById(R.id.tv_chatimage).performClick();
        Intent pager = shadowOf(chat).getNextStartedActivity();
        assertEquals(picture.getPath(), pager.getStringArrayListExtra("images").get(0));
        Robolectric.buildActivity(ImagePagerActivity.class, pager).setup();
    }

    @Test
    public void orderIsMadeInTheChatAndOpened() throws Exception {
        ChatActivity chat = openChat();
        chat.findViewById(R.id.send_order_text).performClick();
        Intent make = shadowOf(chat).getNextStartedActivityForResult().intent;
        MakeOrderActivity order = Robolectric.buildActivity(MakeOrderActivity.class, make).setup().get();
        ((EditText) order.findViewById(R.id.name)).setText("大众 速腾");
        ((EditText) order.findViewById(R.id.content)).setText("1.6L 自动");
        ((EditText) order.findViewById(R.id.price)).setText("150000");
        order.findViewById(R.id.send_order).performClick();
        TestSupport.waitFor(order::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        shadowOf(chat).receiveResult(make, Activity.RESULT_OK, shadowOf(order).getResultIntent());
        Message sent = storedOfType(4);
        assertNotNull(sent);

        // Tapping the order message asks the server (get_pay_order) and opens the order.
        ListView list = (ListView) chat.findViewById(R.id.listview);
        int last = list.getAdapter().getCount() - 1;
        View row = list.getAdapter().getView(last, null, list);
        shadowOf(chat).clearNextStartedActivities();
        row.findViewById(R.id.order_layout).performClick();
        TestSupport.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent info = shadowOf(chat).getNextStartedActivity();
        OrderInfoActivity shown = Robolectric.buildActivity(OrderInfoActivity.class, info).setup().get();
        assertEquals(sent.getContent(), ((TextView) shown.findViewById(R.id.number)).getText().toString());
        assertEquals("用户还未付款", ((TextView) shown.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void myOrderIsDeleted() throws Exception {
        openChat();
        String orderNo = call("add_order", "rqmid", RQMID, "orderName", "座椅套", "cusid", 9002, "stytle", 1,
                "totalFee", "300", "orderBody", "真皮").getString("data");
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                orders.findViewById(R.id.pull_refresh_order_list)).getRefreshableView();
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(orderNo, ((com.cp.cls_business.app.goods.PayOrder) list.getAdapter().getItem(0)).getOrderNumber());
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(orders).getNextStartedActivityForResult().intent;
        OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class, open).setup().get();
        info.findViewById(R.id.delete).performClick();
        TestSupport.waitFor(info::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        int count = list.getAdapter().getCount();
        shadowOf(orders).receiveResult(open, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals(count - 1, list.getAdapter().getCount());
        JSONObject left = call("get_pay_order", "orderNo", orderNo);
        assertEquals(0, left.getJSONArray("data").length());
    }

    @Test
    public void lostSessionLogsInAgainAndSends() throws Exception {
        ChatActivity chat = openChat();
        int before = stored().size();
        Store.expireSessions();
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("还在吗");
        chat.findViewById(R.id.btn_send).performClick();
        Robolectric.buildService(com.cp.cls_business.services.MessageService.class, shadowOf(chat).getNextStartedService())
                .create().startCommand(0, 1);
        TestSupport.waitFor(() -> stored().size() == before + 1);
        assertTrue(ShadowToast.getTextOfLatestToast() == null || !ShadowToast.getTextOfLatestToast().contains("失败"));
    }
}
