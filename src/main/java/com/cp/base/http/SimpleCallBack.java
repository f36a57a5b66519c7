/*
 * No-op ICallBack base whose only behavior is in reLogin: it asks LoginUtils to log in again, then
 * on success re-sends the same method, URL and params through AsyncRequest.call with the given
 * callback, and on error calls onRequestFailure on this object.
 */
package com.cp.base.http;

import com.cp.cls_business.app.user.login.LoginUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class SimpleCallBack implements ICallBack {
    @Override
    public void onRequestSuccess(JSONObject response) {

    }

    @Override
    public void onRequestFailure() {

    }

    @Override
    public void onCustomError(JSONObject response) {

    }

    @Override
    public void reLogin(final int requestMethod, final String mURL, final RequestParams params, final ICallBack callBack) {
        LoginUtils.relogin(new LoginUtils.OnLoginListener() {
            @Override
            public void onSuccess(JSONObject response) {
                AsyncRequest.call(requestMethod, mURL, params, callBack);
            }

            @Override
            public void onError(JSONObject response) {
                SimpleCallBack.this.onRequestFailure();
            }
        });
    }
}
