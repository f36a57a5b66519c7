package com.cp.cls_business.app.base;

import org.greenrobot.eventbus.EventBus;

/**
 * Hands events to the screens registered on the default EventBus.
 */
public class ResponseHandler {

    public static void post(BaseEvent event) {
        EventBus.getDefault().post(event);
    }
}
