package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the JPush push service (not the real SDK). After init a background thread polls the
 * stand-in server's push path (http://&lt;cls.domain&gt;:9091/cls-web-interface/push, the address
 * setting the app reads) with this device's alias, and hands each message held for it to the app
 * as the custom-message broadcast, on the main thread. It also keeps whether push is stopped.
 */
public class JPushInterface {

    private static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";

    private static final String DEVICE = UUID.randomUUID().toString();
    private static boolean sStopped;
    private static volatile String sAlias = "";
    private static volatile Context sContext;
    private static Thread sPoller;

    public static void setDebugMode(boolean debug) {
    }

    /** A new start of the app: no alias until it sets one. */
    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        sAlias = "";
        if (sPoller == null) {
            sPoller = new Thread(JPushInterface::poll, "jpush");
            sPoller.setDaemon(true);
            sPoller.start();
        }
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

    private static void poll() {
        while (true) {
            try {
                Thread.sleep(100);
                URL url = new URL("http://" + System.getProperty("cls.domain", "127.0.0.1") + ":9091/cls-web-interface/push?device="
                        + DEVICE + "&alias=" + URLEncoder.encode(sAlias, "UTF-8"));
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                JSONArray pushes;
                try (InputStream in = c.getInputStream()) {
                    pushes = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("data");
                }
                for (int i = 0; i < pushes.length(); i++) {
                    final Context context = sContext;
                    final Intent intent = new Intent(ACTION_MESSAGE_RECEIVED).setPackage(context.getPackageName())
                            .putExtra(EXTRA_MESSAGE, pushes.getJSONObject(i).getString("message"))
                            .putExtra(EXTRA_CONTENT_TYPE, pushes.getJSONObject(i).getString("type"));
                    new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
                }
            } catch (Exception e) {
                // no server at the moment: try again
            }
        }
    }
}
