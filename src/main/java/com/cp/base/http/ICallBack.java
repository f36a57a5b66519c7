/*
 * Outcome callbacks for one HTTP request, plus a relogin hook given the request's method, URL,
 * params and callback.
 */
package com.cp.base.http;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public interface ICallBack {
    void onRequestSuccess(JSONObject response);
    void onRequestFailure();
    void onCustomError(JSONObject response);
    void reLogin(int request, String url, RequestParams params, ICallBack callBack);
}
