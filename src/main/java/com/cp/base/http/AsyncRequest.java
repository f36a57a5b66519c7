package com.cp.base.http;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Sends a request and sorts the reply for an ICallBack: 200 success, 502 a lost session (the
 * callback logs in again and resends), any other code a custom error, no reply a failure.
 */
public class AsyncRequest {
    public static final int GET = 0;
    public static final int POST = 1;

    public static void get(String url, RequestParams params, ICallBack callBack) {
        call(GET, url, params, callBack);
    }

    public static void call(final int method, final String url, final RequestParams params, final ICallBack callBack) {
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int code = response.optInt("code");
                if (code == 200) {
                    callBack.onRequestSuccess(response);
                } else if (code == 502) {
                    callBack.reLogin(method, url, params, callBack);
                } else {
                    callBack.onCustomError(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callBack.onRequestFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callBack.onRequestFailure();
            }
        };
        if (method == POST) {
            HttpUtils.post(url, params, handler);
        } else {
            HttpUtils.get(url, params, handler);
        }
    }
}
