package com.cp.base.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * One shared async-http client. Every URL goes through the URLFilter (Common makes API paths
 * absolute there), and cookies live in the store UserCenter hands in.
 */
public class HttpUtils {

    private static AsyncHttpClient sClient = new AsyncHttpClient() {
        /**
         * Requests run in parallel, and each keeps its connection in its HttpContext: each gets its
         * own context over the shared one (which holds the cookie store).
         */
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };
    private static PersistentCookieStore sCookieStore;
    private static URLFilter sURLFilter;

    public static void setURLFilter(URLFilter filter) {
        sURLFilter = filter;
    }

    public static void setCookieStore(PersistentCookieStore store) {
        sCookieStore = store;
        sClient.setCookieStore(store);
    }

    public static String getCookieValue(String name) {
        if (sCookieStore != null) {
            for (Cookie cookie : sCookieStore.getCookies()) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private static String filter(String url) {
        return sURLFilter != null ? sURLFilter.filter(url) : url;
    }

    public static void get(String url, ResponseHandlerInterface handler) {
        get(url, null, handler);
    }

    public static void get(String url, RequestParams params, ResponseHandlerInterface handler) {
        sClient.get(filter(url), params, handler);
    }

    public static void post(String url, RequestParams params, ResponseHandlerInterface handler) {
        sClient.post(filter(url), params, handler);
    }

    public static void cancel(Context context) {
        sClient.cancelRequests(context, true);
    }
}
