package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for Baidu's map SDK start-up; the stand-ins need no set-up, so this does nothing.
 */
public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
