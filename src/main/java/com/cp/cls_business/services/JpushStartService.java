/*
 * Restarts push delivery on a worker thread when the push library reports it stopped, by resuming
 * it, turning on debug logging and re-initialising with the application context; if push is
 * already running nothing happens.
 */
package com.cp.cls_business.services;

import android.app.IntentService;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.cp.cls_business.app.MyApplication;

public class JpushStartService extends IntentService {
    public JpushStartService() {
        super("JpushStartService");
    }

    public JpushStartService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (JPushInterface.isPushStopped(MyApplication.getInstance())) {
            JPushInterface.resumePush(MyApplication.getInstance());

            JPushInterface.setDebugMode(true);
            JPushInterface.init(MyApplication.getInstance());
        }
    }
}
