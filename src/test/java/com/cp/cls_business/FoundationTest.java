package com.cp.cls_business;

import static org.junit.Assert.assertEquals;

import com.cp.base.db.Key;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.pay.bean.PayBean;
import com.cp.cls_business.db.Message;
import com.cp.cls_business.db.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's database through MyApplication's DAOs, and the server address from the setting. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void eachTableGivesBackWhatWasWritten() {
        MyApplication.getKeyDao().insertOrReplace(new Key("k", "v", 7));
        assertEquals(7, MyApplication.getKeyDao().load("k").getLast());

        MyApplication.getRecordDao().insertOrReplace(new Record(101, 2, 9001, "/a.jpg", "13800000000", 5, 1, 11,
                39.9, 116.4, 3, 0, "北京朝阳", "张三", 1500));
        Record record = MyApplication.getRecordDao().load(101L);
        assertEquals("张三", record.getNickName());
        assertEquals(116.4, record.getLocy(), 0);
        assertEquals(3, record.getWait());

        MyApplication.getMessageDao().insertOrReplace(new Message("u1", 101, 2, 9001, 1, 1, "007", 0, 9, 1));
        Message message = MyApplication.getMessageDao().load("u1");
        assertEquals("007", message.getContent());
        assertEquals(101, message.getRqmid());

        MyApplication.getPayBeanDao().insertOrReplace(new PayBean("N1", 2, "抢单包", "5次", "10.0", 5, 0, "2026-12-15", 3, 0, 4));
        PayBean bean = MyApplication.getPayBeanDao().load("N1");
        assertEquals("10.0", bean.getPrice());
        assertEquals(4, bean.getRcid());
    }

    @Test
    public void apiPathsGoToTheAddressOfTheSetting() {
        assertEquals("http://" + System.getProperty("cls.domain") + ":9091/cls-web-interface/rest/login/slr.rest",
                Common.getCommonURL(Common.getURL("login")));
    }
}
