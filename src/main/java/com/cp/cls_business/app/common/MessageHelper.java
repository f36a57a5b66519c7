/*
 * Turns pushed chat messages into stored Message rows and keeps the matching Record row up to
 * date. Each message has an rqmid; its Record comes from the local record DAO or is rebuilt from
 * the "rqmslr" server request. getMessage handles one message, and getMessages handles a batch
 * grouped by rqmid, one request per group. Both paths store the messages, update the record's last
 * time and status, and send CHECK_MESSAGE broadcasts to the main and chat screens. Audio, and in
 * the single-message path also image, content is downloaded and its local path written back into
 * the message.
 */
package com.cp.cls_business.app.common;

import android.content.Intent;
import android.util.Log;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.home.OrderItem;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.db.Message;
import com.cp.cls_business.db.Record;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息帮助类
 */

public class MessageHelper {

    private static final String TAG = "MessageHelper";

    /**
     * Handles a batch of pushed messages. It always asks the server for each record, even if one
     * is stored locally, and hands each group to onReceiveMessages when that group's response
     * arrives.
     */
    public static void getMessages(JSONArray arr) {

        // Groups the messages by rqmid so that each record is fetched once, however many messages
        // it has.
        final Map<Integer, List<JSONObject>> map = new HashMap<>();

        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject json = arr.getJSONObject(i);
                // For rqmids 5, 7, 5 the map becomes {5: [first, third], 7: [second]}, which leads
                // to two server requests.
                List<JSONObject> obj = map.get(json.getInt("rqmid"));
                if (obj == null) {
                    obj = new ArrayList<>();
                    map.put(json.getInt("rqmid"), obj);
                }
                obj.add(json);
            }
        } catch (JSONException e) {
            // A malformed element stops the grouping here. Groups already built are still
            // processed below.
            e.printStackTrace();
        }

        Iterator<Integer> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            final int rqmid = iter.next();
            try {
                // The listener runs later, on the HTTP response. It finds its list through the
                // captured rqmid, because the map is final and is not changed after grouping.
                getRecordForServer(rqmid, new OnLoadListener() {
                    @Override
                    public void onLoad(Record record) {
                        List<JSONObject> list = map.get(rqmid);
                        try {
                            onReceiveMessages(list, record);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Handles one pushed message. It uses the stored Record when there is one, and otherwise waits
     * for the server copy before saving.
     */
    public static void getMessage(final JSONObject json) {

        try {
            // The DAO key is a long, so the int rqmid is widened for the lookup.
            Record record = MyApplication.getRecordDao().load((long) json.getInt("rqmid"));
            if (record == null) {
                getRecordForServer(json.getInt("rqmid"), new OnLoadListener() {
                    @Override
                    public void onLoad(Record record) {
                        try {
                            onReceiveMessage(json, record);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                onReceiveMessage(json, record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh Record for rqmid from the server's order data. The listener is called only
     * when the response code is 200 and "data" holds at least one element; in any other case no
     * callback is made.
     */
    public static void getRecordForServer(final int rqmid, final OnLoadListener listener) throws JSONException {
        String url = Common.getURL("rqmslr");
        RequestParams params = new RequestParams();
        params.put("rqmid", "" + rqmid);
        HttpUtils.post(url, params, new BaseJSONHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (MyApplication.isDeBug) {
                    Log.e(TAG, "getMessage: " + response.toString());
                }

                try {
                    // A non-200 code or an empty data array ends here with no callback and no log
                    // beyond the debug line.
                    if (response.getInt("code") == 200) {
                        JSONArray arr = response.getJSONArray("data");
                        if (arr.length() >= 1) {
                            // Only the first element of "data" is used; any further elements are
                            // ignored.
                            OrderItem item = new OrderItem(arr.getJSONObject(0));
                            Record record = new Record();
                            record.setId(rqmid);
                            record.setOwner(UserCenter.getInstance().getUserInfo().getId());
                            record.setTarget(item.getCusid());
                            record.setPhone(item.getPhone());
                            // The last time starts at now. The message handlers raise it only when
                            // a message's created time is later.
                            record.setLast(System.currentTimeMillis());
                            record.setType(item.getType());
                            record.setScid(item.getScid());
                            record.setLocx(item.getLocx());
                            record.setLocy(item.getLocy());
                            record.setAddress(item.getProvince() + item.getCity() + item.getDistrict());
                            record.setAvatar(item.getAvatar());
                            record.setNickName(item.getNickName());
                            record.setDistance(item.getDistance());
                            // The wait count starts at 0. onReceiveMessages adds the batch size to
                            // it.
                            record.setWait(0);

                            if (listener != null) {
                                listener.onLoad(record);
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the Message and saves it right away with its content as received. For type 2 (audio,
     * saved as .spx) and type 3 (image, saved as .jpg), it also downloads the content into a file
     * named by the message uuid. On success it saves again, with the local path as content.
     */
    public static void onReceiveMessage(final JSONObject json, final Record record) throws JSONException, ParseException {

        final Message msg = new Message(json, record);

        // audio message
        if (msg.getType() == 2) {
            File file = new File(Common.Config.AUDIO_ROOT, msg.getUuid() + ".spx");
            HttpUtils.get(msg.getContent(), new FileAsyncHttpResponseHandler(file) {
                // A failed download does nothing, so the stored message keeps the content it
                // arrived with.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    msg.setContent(file.getAbsolutePath());
                    saveMessage(msg, record);
                }
            });
        }

        // image message
        if (msg.getType() == 3) {
            File file = new File(Common.Config.IMG_ROOT, msg.getUuid() + ".jpg");
            HttpUtils.get(msg.getContent(), new FileAsyncHttpResponseHandler(file) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    msg.setContent(file.getAbsolutePath());
                    saveMessage(msg, record);
                }
            });
        }

        //save
        MessageHelper.saveMessage(msg, record);
    }

    /**
     * Stores the message and updates its record. It marks the record with status 0 and moves its
     * last time forward, then tells both screens through broadcasts: the main screen by rqmid, and
     * the chat screen by message uuid.
     */
    public static void saveMessage(Message msg, Record record) {

        MyApplication.getMessageDao().insertOrReplace(msg);

        record.add();
        record.setStatus(0);
        // The last time only moves forward. With last 1000 and created 900 it stays 1000; with
        // created 1200 it becomes 1200.
        if (record.getLast() < msg.getCreated()) {
            record.setLast(msg.getCreated());
        }
        MyApplication.getRecordDao().insertOrReplace(record);

        Intent intent = new Intent("com.cp.cls_business.app.MainActivity.CHECK_MESSAGE");
        intent.putExtra("rqmid", record.getId());
        MyApplication.getInstance().sendBroadcast(intent);

        Intent chat = new Intent("com.cp.cls_business.chat.ChatActivity.CHECK_MESSAGE");
        chat.putExtra("uuid", msg.getUuid());
        MyApplication.getInstance().sendBroadcast(chat);
    }

    /**
     * Stores a batch of messages that share one record. It sends one chat broadcast per message
     * and a single main-screen broadcast at the end. Unlike onReceiveMessage, it downloads only
     * audio content.
     */
    public static void onReceiveMessages(List<JSONObject> list, Record record) throws JSONException, ParseException {

        for (JSONObject json : list) {
            final Message msg = new Message(json, record);
            // Each message is inserted before any download, so the chat screen can show it at
            // once.
            MyApplication.getMessageDao().insertOrReplace(msg);

            // audio message
            if (msg.getType() == 2) {
                File file = new File(Common.Config.AUDIO_ROOT, msg.getUuid() + ".spx");
                HttpUtils.get(msg.getContent(), new FileAsyncHttpResponseHandler(file) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        msg.setContent(file.getAbsolutePath());
                        // The second insert uses the same message object, so insertOrReplace
                        // overwrites the row with the local file path.
                        MyApplication.getMessageDao().insertOrReplace(msg);
                    }
                });
            }

            // The fetched record's last time tracks the latest created time in the batch; it is
            // copied to the stored record below.
            if (record.getLast() < msg.getCreated()) {
                record.setLast(msg.getCreated());
            }
            Intent chat = new Intent("com.cp.cls_business.chat.ChatActivity.CHECK_MESSAGE");
            chat.putExtra("uuid", msg.getUuid());
            MyApplication.getInstance().sendBroadcast(chat);
        }

        // Only the fetched record gets this increase. When a stored record exists, that stored
        // record is saved instead, with its own count increased.
        record.setWait(record.getWait() + list.size());
        // Merges into the stored record when there is one. For example, a stored wait of 3 and a
        // batch of 2 give 5, and the stored record takes the new last time.
        Record old = MyApplication.getRecordDao().load((long) record.getId());
        if (old != null) {
            old.setLast(record.getLast());
            old.setWait(old.getWait() + list.size());
            record = old;
        }
        record.setStatus(0);
        MyApplication.getRecordDao().insertOrReplace(record);

        Intent intent = new Intent("com.cp.cls_business.app.MainActivity.CHECK_MESSAGE");
        intent.putExtra("rqmid", record.getId());
        MyApplication.getInstance().sendBroadcast(intent);

    }

    /**
     * Callback for getRecordForServer. It is called at most once per request and only with a
     * filled Record.
     */
    public interface OnLoadListener {
        void onLoad(Record record);
    }
}
