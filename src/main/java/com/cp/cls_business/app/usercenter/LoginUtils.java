/*
 * Static login helper that posts the credentials and, on a server code of 200, stores the user
 * info and session token in UserCenter. It then notifies the caller and fetches the user's records
 * into the local Record table. Every other outcome, including a malformed reply or an HTTP
 * failure, reaches the caller's onError with whatever JSON was received.
 */
package com.cp.cls_business.app.usercenter;

import android.util.Log;

import com.cp.cls_business.app.APPContext;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfo;
import com.cp.cls_business.db.Record;
import com.cp.cls_business.db.RecordDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.tordero.base.http.HttpUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {

  private static String TAG = "LoginUtils";

  /**
   * onSuccess receives the full response; onError receives the response or the failure body.
   */
  public interface OnLoginListener {
    void onSuccess(JSONObject data);

    void onError(JSONObject data);
  }

  public static void login(
      final String account,
      final String password,
      final OnLoginListener listener) {
    String url = Common.getURL("login");
    RequestParams params = new RequestParams();
    params.put("mobile", account);
    params.put("password", password);
	  Log.e(TAG, "loginCity: "+APPContext.getInstance().getCity());
    params.put("loginCity", APPContext.getInstance().getCity());

    HttpUtils.post(url, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
        try {
          int code = response.getInt("code");
          if (code == 200) {
            // The session cookie set by this login response is read as the token passed to
            // UserCenter.login.
            String token = HttpUtils.getCookieValue("JSESSIONID");
            JSONObject data = response.getJSONObject("data");
            // User info is stored before onLoginSuccess runs because that request reads the user
            // id back from UserCenter.
            UserCenter.getInstance().setUserInfo(account, password, data);
            UserCenter.getInstance().login(token);
            listener.onSuccess(response);
            onLoginSuccess();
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
        listener.onError(errorResponse);
      }
    });
  }

  public static void onLoginSuccess() {
    String url = Common.getURL("rqmslr");
    HttpUtils.get(url, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
        try {
          int code = response.getInt("code");
          if (code == 200) {
            JSONArray data = response.getJSONArray("data");
            RecordDao recordDao = APPContext.getRecordDao();
            UserInfo userInfo = UserCenter.getInstance().getUserInfo();
            int account_id = userInfo.getId();
            // Each entry becomes a Record owned by the current user, with the entry's rqmid as id
            // and status 1. An id already in the table is skipped, so an existing row keeps its
            // owner and status.
            for(int i = 0; i < data.length(); ++i) {
              JSONObject jsonRecord = data.getJSONObject(i);
              Record record = new Record();
              record.setOwner(account_id);
              record.setId(jsonRecord.getInt("rqmid"));
              record.setStatus(1);
              long count = recordDao.queryBuilder()
                  .where(RecordDao.Properties.id.eq(record.getId()))
                  .count();
              if (count == 0) {
                recordDao.insertOrReplace(record);
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }
}
