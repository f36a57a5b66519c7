/*
 * Holds a URL, request parameters and an int request code, handed in once through the constructor
 * and read back through getters, with two abstract hooks a subclass fills in for when a re-login
 * succeeds or fails.
 */
package com.cp.base.http;

import com.loopj.android.http.RequestParams;

public abstract class OnReLoginModel {
    private String mURL;
    private RequestParams params;
    private int request;

    public OnReLoginModel(String url, RequestParams params, int request) {
        this.mURL = url;
        this.params = params;
        this.request = request;
    }

    public String getUrl() {
        return mURL;
    }

    public RequestParams getRequestParams() {
        return params;
    }

    public int getRequest() {
        return request;
    }

    public abstract void onReLoginSuccess();
    public abstract void onReLoginFailure();
}
