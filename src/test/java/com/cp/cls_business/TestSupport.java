package com.cp.cls_business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cp.base.http.HttpUtils;
import com.cp.cls_business.app.ActivityStack;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.home.Tabs;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.login.LoginUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubserver.Server;
import stubserver.Store;

/** Shared steps of the tests: the stand-in server, waiting for replies, a fresh logged-in seller. */
public final class TestSupport {
    private static final AtomicInteger SELLERS = new AtomicInteger();
    public static final String PASSWORD = "secret1";

    private TestSupport() {
    }

    /**
     * Starts the stand-in server once and forgets the app's singletons of an earlier test; the
     * user centre is made again at once, as MyApplication's start does, so that it hands its
     * cookie store to HttpUtils.
     */
    public static void setUp() {
        Server.start();
        for (Class<?> cls : new Class<?>[]{UserCenter.class, Categorys.class, Tabs.class, ActivityStack.class}) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.getType() == cls && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        UserCenter.getInstance();
    }

    /**
     * Runs the main looper until the condition holds: replies arrive from other threads, and the
     * looper's clock moves on with real time, so delayed posts run too.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting");
    }

    /**
     * A raw call to the stand-in server in the app's session, if any (test set-up only: the app's
     * own code is what is tested).
     */
    public static JSONObject call(String name, String... keyValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(Common.getCommonURL(Common.getURL(name))).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String session = HttpUtils.getCookieValue("JSESSIONID");
            if (session != null) {
                c.setRequestProperty("Cookie", "JSESSIONID=" + session);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a new company seller on the stand-in server and returns its mobile. */
    public static String newSeller() {
        String mobile = "139" + String.format("%08d", (System.nanoTime() / 1000 + SELLERS.incrementAndGet()) % 100000000);
        call("register_send_sms", "mobile", mobile);
        JSONObject res = call("register", "mobile", mobile, "code", Store.lastSms(mobile), "password", PASSWORD,
                "realname", "测试", "nick", "n" + mobile.substring(7));
        assertEquals(res.toString(), 200, res.optInt("code"));
        return mobile;
    }

    /** Logs the seller in through the app's LoginUtils, as LoginActivity does. */
    public static void login(String mobile) {
        final boolean[] done = new boolean[1];
        LoginUtils.login(mobile, PASSWORD, new LoginUtils.OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {
                done[0] = true;
            }

            @Override
            public void onError(JSONObject response) {
                fail("login refused: " + response);
            }
        });
        waitFor(() -> done[0]);
    }

    /** A new seller whose company the stand-in's operator approved (type 2), logged in. */
    public static String approvedSeller() {
        String mobile = newSeller();
        Store.review(mobile, true);
        login(mobile);
        return mobile;
    }
}
