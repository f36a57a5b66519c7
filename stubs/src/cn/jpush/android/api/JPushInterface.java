package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push service: no messages are pushed. It only keeps the service's state,
 * whether push is stopped and the alias last set.
 */
public class JPushInterface {

    private static boolean sStopped;
    private static String sAlias;

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static boolean isPushStopped(Context context) {
        return sStopped;
    }

    public static void resumePush(Context context) {
        sStopped = false;
    }

    /** The callback is not called (callers pass null). */
    public static void setAlias(Context context, String alias, Object callback) {
        sAlias = alias;
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
