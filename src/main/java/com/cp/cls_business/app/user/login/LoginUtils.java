/*
 * Calls the login and service endpoints and stores the results in UserCenter, Categorys and Tabs.
 * login posts the typed credentials with location and city. On a code of 200 it takes the
 * JSESSIONID cookie as the token, stores the user info and login state in UserCenter, then calls
 * getSlrService, which refreshes the selected categories and tabs before reporting success.
 * relogin sends the stored phone and password instead and reports success directly, without the
 * service refresh. Results reach the caller through OnLoginListener.
 */
package com.cp.cls_business.app.user.login;

import android.util.Log;

import com.cp.base.http.HttpUtils;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.common.Categorys;
import com.cp.cls_business.app.home.Tabs;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfo;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {

    private static String TAG = LoginUtils.class.getSimpleName();

    /**
     * account is sent as "mobile"; on success it is also stored in UserCenter, together with
     * password.
     */
    public static void login(final String account, final String password, final OnLoginListener listener) {
        String url = Common.getURL("login");
        final RequestParams params = new RequestParams();
        params.put("mobile", account);
        params.put("password", password);
        params.put("locx", MyApplication.getInstance().getLx());
        params.put("locy", MyApplication.getInstance().getLy());
        params.put("loginCity", MyApplication.getInstance().getCity());

        HttpUtils.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (MyApplication.isDeBug) {
                    Log.e(TAG, "response:" + response.toString());
                }
                try {
                    if (response.getInt("code") == 200) {
                        // Reads the JSESSIONID cookie as the session token. The user info is
                        // stored first and the login state second.
                        String token = HttpUtils.getCookieValue("JSESSIONID");
                        JSONObject data = response.getJSONObject("data");
                        UserCenter.getInstance().setUserInfo(account, password, data);
                        UserCenter.getInstance().login(token);
                        // Success is not reported here. getSlrService calls listener.onSuccess
                        // with this login response when it finishes, whatever its own outcome.
                        getSlrService(listener, response);
                    } else {
                        // A non-200 code passes the whole body, so the caller can show its msg.
                        listener.onError(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Passes the parsed error body, which may be null, so onError handlers must accept
                // null.
                listener.onError(errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // A failure whose body is not JSON reports null.
                listener.onError(null);
            }
        });
    }

    /**
     * Needs a stored UserInfo, since its phone and password are read before the request is built.
     */
    public static void relogin(final OnLoginListener listener) {
        String url = Common.getURL("login");
        final RequestParams params = new RequestParams();
        final UserInfo info = UserCenter.getInstance().getUserInfo();
        params.put("mobile", info.getPhone());
        params.put("password", info.getPassword());
        params.put("locx", MyApplication.getInstance().getLx());
        params.put("locy", MyApplication.getInstance().getLy());
        params.put("loginCity", MyApplication.getInstance().getCity());

        HttpUtils.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (MyApplication.isDeBug) {
                    Log.e(TAG, "response:" + response.toString());
                }
                try {
                    if (response.getInt("code") == 200) {
                        String token = HttpUtils.getCookieValue("JSESSIONID");
                        JSONObject data = response.getJSONObject("data");
                        UserCenter.getInstance().setUserInfo(info.getPhone(), info.getPassword(), data);
                        UserCenter.getInstance().login(token);
                        listener.onSuccess(response);
                    } else {
                        listener.onError(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Unlike login, a JSON error body is dropped here and onError gets null.
                listener.onError(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                listener.onError(null);
            }
        });
    }

    /**
     * Success callbacks receive loginResponse, not the service response, so the caller sees the
     * login body whichever path runs.
     */
    public static void getSlrService(final OnLoginListener listener, final JSONObject loginResponse) {
        String url = Common.getURL("get_slr_service");
        HttpUtils.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.e(TAG, "response---->>" + response.toString());
                    // A code other than 200 leaves categories and tabs unchanged but still reports
                    // success through the finally block.
                    if (response.getInt("code") == 200) {
                        JSONArray data = response.getJSONArray("data");
                        int len = data.length();
                        List<Categorys.Category> select = new ArrayList<Categorys.Category>();

                        for (int i = 0; i < len; i++) {
                            JSONObject object = data.getJSONObject(i);
                            // Category is an inner class, so each instance is created on the
                            // Categorys singleton.
                            Categorys.Category category = Categorys.getInstance().new Category();

                            category.setName(object.getString("cnname"));
                            category.setPid(object.getInt("pid"));
                            category.setLevel(object.getInt("level"));
                            category.setEngname(object.has("engname") ? object.getString("engname") : "");
                            category.setScid(object.getInt("scid"));
                            // The file URL comes from the locally known category with the same
                            // scid, not from the response.
                            category.setFileUrl(Categorys.getInstance().get(category.getScid()).getFileUrl());

                            select.add(category);
                        }
                        // Selected categories are handed to Categorys first, then Tabs syncs its
                        // selected tabs.
                        Categorys.getInstance().getSelectFromServerJson(select);
                        Tabs.getInstance().syncSelectTabs();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether parsing succeeded or threw a JSONException, so a malformed
                    // service list does not block login success.
                    listener.onSuccess(loginResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onSuccess(loginResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                listener.onSuccess(loginResponse);
            }
        });
    }

    /**
     * Callback for login and relogin; onError may receive the server's body or null.
     */
    public interface OnLoginListener {
        void onSuccess(JSONObject response);

        void onError(JSONObject response);
    }
}
