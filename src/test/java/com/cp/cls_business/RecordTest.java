package com.cp.cls_business;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cp.cls_business.app.MainActivity;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.chat.ChatActivity;
import com.cp.cls_business.app.common.MessageHelper;
import com.cp.cls_business.app.record.RecordFragment;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.db.Message;
import com.cp.cls_business.db.MessageDao;
import com.cp.cls_business.db.Record;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.Store;

/** The records tab: local records first, then older ones from the server; back from a chat; pushed and unread replies. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private static int id(ListAdapter adapter, int position) {
        return ((Record) adapter.getItem(position)).getId();
    }

    @Test
    public void serverRecordsFollowLocalOnes() throws Exception {
        TestSupport.setUp();
        ChatTest.sellerWithChat(ChatTest.RQMID);
        String mobile = UserCenter.getInstance().getUserInfo().getPhone();
        ChatTest.call("save_categorys", "scids", "1,5,");
        TestSupport.login(mobile);
        // A record kept on the phone, newer than the grab: the first page comes from the database.
        int me = UserCenter.getInstance().getUserInfo().getId();
        MyApplication.getRecordDao().insert(new Record(1, me, 9001, "", "13900000001", System.currentTimeMillis() + 60000,
                1, 5, 0, 0, 0, 0, "北京朝阳区", "张先生", 100));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(1).performClick();
        RecordFragment records = (RecordFragment) main.getFragment(RecordFragment.class);
        TestSupport.waitFor(() -> records.getView().findViewById(R.id.pull_refresh_js_list) != null);
        PullToRefreshListView pull = (PullToRefreshListView) records.getView().findViewById(R.id.pull_refresh_js_list);
        ListView list = pull.getRefreshableView();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, id(list.getAdapter(), 0));

        // Pulling up at the end asks rqmslr for older ones, which are stored as Records.
        long t = SystemClock.uptimeMillis();
        pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(ChatTest.RQMID, id(list.getAdapter(), 1));
        assertEquals(me, MyApplication.getRecordDao().load((long) ChatTest.RQMID).getOwner());

        // The row's chat button opens the chat (request 11); its result moves the record up.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.record_btn).performClick();
        ShadowActivity.IntentForResult chat = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecordFragment.CHAT_ACTION, chat.requestCode);
        assertEquals(ChatActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals(ChatTest.RQMID, chat.intent.getIntExtra("id", 0));
        shadowOf(main).receiveResult(chat.intent, Activity.RESULT_OK, new Intent().putExtra("rqmid", ChatTest.RQMID));
        assertEquals(ChatTest.RQMID, id(list.getAdapter(), 0));

        // A message for the other record (MessageHelper's broadcast) moves that one up again.
        main.sendBroadcast(new Intent(MainActivity.CHECK_ACTION).putExtra("rqmid", 1));
        TestSupport.waitFor(() -> id(list.getAdapter(), 0) == 1);
    }

    /** A customer's reply is pushed: it shows in the open chat, and its record in the records tab counts it. */
    @Test
    public void pushedReplyReachesTheOpenChatAndTheRecords() throws Exception {
        TestSupport.setUp();
        String chatid = ChatTest.sellerWithChat(102); // a new car: the records' first tab
        ChatTest.call("save_categorys", "scids", "1,6,");
        TestSupport.login(UserCenter.getInstance().getUserInfo().getPhone());
        MessageHelper.getMessage(ChatTest.call("get_chat_one", "chatid", chatid).getJSONObject("data"));
        TestSupport.waitFor(() -> MyApplication.getRecordDao().load(102L) != null);
        int wait = MyApplication.getRecordDao().load(102L).getWait();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(1).performClick();
        RecordFragment records = (RecordFragment) main.getFragment(RecordFragment.class);
        TestSupport.waitFor(() -> records.getView().findViewById(R.id.pull_refresh_js_list) != null);
        ListView list = ((PullToRefreshListView) records.getView().findViewById(R.id.pull_refresh_js_list)).getRefreshableView();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id", 102)).setup().get();
        ListView messages = chat.findViewById(R.id.listview);
        int before = messages.getAdapter().getCount();

        Store.customerReplies(102, "明天能看车吗");
        TestSupport.waitFor(() -> messages.getAdapter().getCount() == before + 1);
        assertEquals("明天能看车吗", ((Message) messages.getAdapter().getItem(before)).getContent());
        TestSupport.waitFor(() -> ((Record) list.getAdapter().getItem(0)).getWait() == wait + 1);
    }

    /** A reply written while the seller's app was not running arrives when the main screen starts. */
    @Test
    public void replyWhileAwayArrivesWhenTheMainScreenStarts() {
        TestSupport.setUp();
        Store.customerReplies(80202, "还在吗"); // the chat of 13700080003, whom no device has as alias
        TestSupport.login("13700080003");
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> MyApplication.getRecordDao().load(80202L) != null);
        assertEquals(1, MyApplication.getRecordDao().load(80202L).getWait());
        assertEquals("还在吗", MyApplication.getMessageDao().queryBuilder().where(MessageDao.Properties.rqmid.eq(80202)).unique().getContent());
    }
}
