package com.cp.cls_business.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.cp.base.utils.NotificationHelper;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MainActivity;
import com.cp.cls_business.app.common.MessageHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JPush's custom messages: a customer's chat message is stored through MessageHelper; a customer's
 * new request goes to the order hall (MainActivity.ORDER_ACTION) and shows a notification whose tap
 * opens the main screen on it.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject json = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
            if ("request".equals(intent.getStringExtra(JPushInterface.EXTRA_CONTENT_TYPE))) {
                int rqmid = json.getInt("rqmid");
                context.sendBroadcast(new Intent(MainActivity.ORDER_ACTION).putExtra("rqmid", rqmid));
                Intent main = new Intent(context, MainActivity.class).putExtra("rqmid", rqmid)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pi = PendingIntent.getActivity(context, rqmid, main, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(rqmid, NotificationHelper.newInstance(context, true, "新的需求", json.optString("content"), pi,
                        R.mipmap.ic_launcher, System.currentTimeMillis()));
            } else {
                MessageHelper.getMessage(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
