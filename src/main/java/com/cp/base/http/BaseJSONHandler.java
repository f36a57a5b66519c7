package com.cp.base.http;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON handler whose parsed replies pass the app-wide JSONFilter first, on the main thread: a
 * reply the filter refuses (a lost session) never reaches the subclass.
 */
public class BaseJSONHandler extends JsonHttpResponseHandler {

    public interface JSONFilter {
        boolean filter(JSONObject res);

        boolean filter(JSONArray res);

        boolean filter(String res);
    }

    private static JSONFilter sFilter;
    private volatile Object mResponse;

    public static void setFilter(JSONFilter filter) {
        sFilter = filter;
    }

    @Override
    protected Object parseResponse(byte[] responseBody) throws JSONException {
        mResponse = super.parseResponse(responseBody);
        return mResponse;
    }

    @Override
    protected void postRunnable(final Runnable runnable) {
        super.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (accept(mResponse)) {
                    runnable.run();
                }
            }
        });
    }

    private static boolean accept(Object res) {
        if (sFilter == null) {
            return true;
        } else if (res instanceof JSONObject) {
            return sFilter.filter((JSONObject) res);
        } else if (res instanceof JSONArray) {
            return sFilter.filter((JSONArray) res);
        } else if (res instanceof String) {
            return sFilter.filter((String) res);
        }
        return true;
    }
}
