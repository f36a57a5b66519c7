/*
 * Settles the current user's pending payment orders each time the service is started. Orders with
 * status 0 are read from the local PayBean table, and each order number is posted to the charge
 * URL. A 200 reply marks the order done and credits the user, saved through UserCenter; a 500
 * reply marks it done without credit. Failed requests leave status 0, so a later start tries those
 * orders again.
 */
package com.cp.cls_business.services;

import android.content.Intent;
import android.util.Log;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.pay.bean.PayBean;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfo;
import com.cp.cls_business.db.PayBeanDao;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends BaseService {

    private static final String TAG = "UpdateService";

    private PayBeanDao mDao;
    private String mURL;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Relies on onCreate having set mDao and mURL, which Android runs before the first
        // onStartCommand; the query filters on the current user's id.
        QueryBuilder<PayBean> qb = mDao.queryBuilder();
        qb.where(PayBeanDao.Properties.slrid.eq(UserCenter.getInstance().getUserInfo().getId()));
        qb.where(PayBeanDao.Properties.status.eq(0));
        List<PayBean> pays = qb.list();
        // One request is sent per pending order, all at once, so replies can arrive in any order.
        for (final PayBean bean : pays) {
            RequestParams params = new RequestParams();
            params.put("orderNo",bean.getNumber());
            HttpUtils.post(mURL, params, new BaseJSONHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e(TAG,"onResponse:"+response.toString());
                    try {
                        if(response.getInt("code")==200){
                            bean.setStatus(1);
                            mDao.insertOrReplace(bean);
                            UserInfo info = UserCenter.getInstance().getUserInfo();
                            // Mode 0 adds the order count to the quota, e.g. quota 10 plus count 5
                            // gives 15; any other mode adds the price, parsed from its string, to
                            // the deposit.
                            if(bean.getMode() == 0){
                                info.setQuota(info.getQuota() + bean.getCount());
                            }else{
                                info.setComdeposit(info.getComdeposit()+ Double.parseDouble(bean.getPrice()));
                            }
                            UserCenter.getInstance().saveUserInfo();

                        }else if (response.getInt("code")==500){
                            // Status 1 here stops the order from being sent again, even though
                            // nothing is credited.
                            bean.setStatus(1);
                            mDao.insertOrReplace(bean);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Failures only reach the base handler; the order stays at status 0.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            });
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG,"--->>oncreate");
        mDao = MyApplication.getPayBeanDao();
        mURL = Common.getURL("charge");
    }
}
