/*
 * Base for the app's started services; onBind returns null, so clients can't bind.
 */
package com.cp.cls_business.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BaseService extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }















}
