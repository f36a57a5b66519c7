/*
 * Asks the "update_version" endpoint for the latest version of a channel and reports the result
 * through an OnCheckListener set beforehand. The first element of the response's "data" array,
 * together with the caller's current version code, becomes a Version. saveVersionInfo stores a
 * Version's JSON in the key table.
 */
package com.cp.cls_business.app.common;

import android.util.Log;

import com.cp.base.db.Key;
import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新工具类
 */

public class VersionUtils {
    private static final String TAG = "VersionUtils";
    private OnCheckListener mCheckListener;

    /**
     * The listener must be set before the response arrives, because the callbacks call
     * mCheckListener without checking it. The code argument is passed into Version together with
     * the server data.
     */
    public void check(final int code, String channel) {
        String mURL = Common.getURL("update_version");

        RequestParams requestParams = new RequestParams();
        requestParams.put("channel", channel);

        HttpUtils.post(mURL, requestParams, new BaseJSONHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.e(TAG, "response:" + response.toString());
                    // Only a code of 200 leads to a listener call from this branch. An empty data
                    // array makes getJSONObject(0) throw, which is reported as onCheckFailure.
                    if (response.getInt("code") == 200) {
                        JSONArray array = response.getJSONArray("data");
                        try {
                            Version version = new Version(array.getJSONObject(0), code);
                            mCheckListener.onCheckSuccess(version);
                        } catch (JSONException e) {
                            mCheckListener.onCheckFailure();
                        }
                    }
                } catch (JSONException e) {
                    mCheckListener.onCheckFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mCheckListener.onCheckFailure();
            }
        });
    }

    public void setOnCheckListener(OnCheckListener checkListener) {
        mCheckListener = checkListener;
    }

    /**
     * Writes the version under the fixed name "version_key" with insertOrReplace, together with
     * the time of saving.
     */
    public static void saveVersionInfo(Version version) {
        Key key = new Key("version_key", version.toJSON(), System.currentTimeMillis());
        MyApplication.getKeyDao().insertOrReplace(key);
    }

    public interface OnCheckListener {
        void onCheckSuccess(Version version);

        void onCheckFailure();
    }
}
