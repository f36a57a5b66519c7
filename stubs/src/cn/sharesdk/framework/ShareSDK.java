package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for ShareSDK (a sharing service reached through other apps' sign-in): there is no
 * service here. getPlatform gives a Platform that reports every share as cancelled.
 */
public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static void setConnTimeout(int timeout) {
    }

    public static void setReadTimeout(int timeout) {
    }

    public static Platform getPlatform(String name) {
        return new Platform();
    }
}
