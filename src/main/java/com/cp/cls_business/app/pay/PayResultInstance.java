/*
 * Turns payment outcomes into user feedback and record keeping. When a payment succeeds, it stores
 * the current PayBean locally through the DAO and then posts that bean's order number to the
 * "charge" endpoint. A reply with code 200 marks the bean with status 1, stores it again, credits
 * the cached user info and reports success to the optional OnCallBackListener. Any other code, a
 * reply with no readable code, or an HTTP failure shows a toast and reports failure. Failure and
 * pending-confirmation outcomes only show a toast.
 */
package com.cp.cls_business.app.pay;

import android.content.Context;
import android.widget.Toast;

import com.cp.base.http.BaseJSONHandler;
import com.cp.base.http.HttpUtils;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.pay.bean.PayBean;
import com.cp.cls_business.app.user.UserCenter;
import com.cp.cls_business.app.user.UserInfo;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PayResultInstance  implements OnPayResultListener {
    private Context mContext;
    /**
     * Must be set through setPayBean before onPaySuccess runs, because the success path stores it,
     * reads its number and later credits from it.
     */
    private PayBean bean;
    /**
     * Optional; it is told only how the server save ended, not how the payment ended.
     */
    private OnCallBackListener listener;

    public PayResultInstance(Context context){
        this.mContext = context;
    }

    public void setListener(OnCallBackListener listener) {
        this.listener = listener;
    }

    public void setPayBean(PayBean bean){
        this.bean = bean;
    }

    @Override
    public void onPaySuccess() {
        Toast.makeText(mContext, "支付成功",Toast.LENGTH_LONG).show();
        // The record is written locally before the server call, so it stays stored even when the
        // server save fails. insertOrReplace overwrites any row that has the same key.
        MyApplication.getPayBeanDao().insertOrReplace(bean);
        onSavePayRecordToServer();
    }

    public void onSavePayRecordToServer(){
        Toast.makeText(mContext, "正在保存到服务中...",Toast.LENGTH_SHORT).show();
        String mURL = Common.getURL("charge");
        RequestParams params = new RequestParams();
        // The server identifies the record by its order number alone.
        params.put("orderNo", bean.getNumber());
        HttpUtils.post(mURL, params, new BaseJSONHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int code = response.getInt("code");
                    // Only code 200 counts as saved. A reply without an integer "code" throws
                    // JSONException and takes the same error path.
                    if(code == 200){
                        onSaveSuccess();
                    } else {
                        onSaveError();
                    }

                } catch (JSONException e) {
                    onSaveError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onSaveError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onSaveError();
            }
        });
    }

    private void onSaveSuccess() {
        Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
        // Status 1 is set only after the server has accepted the record. Storing the bean again
        // replaces the row that was written when the payment succeeded.
        bean.setStatus(1);
        MyApplication.getPayBeanDao().insertOrReplace(bean);
        credit(bean);
        if(listener != null){
            listener.onSuccess(bean);
        }

    }

    /**
     * The cached user info is credited only when rcid is 0 or equals slrid (a purchase for
     * another seller changes nothing here). Both paid paths use it: Alipay and the income.
     */
    public static void credit(PayBean bean) {
        if(bean.getRcid() == 0 || bean.getRcid() == bean.getSlrid()){
            UserInfo info = UserCenter.getInstance().getUserInfo();
            if(bean.getMode() == 0){
                // Mode 0 adds the bought count to the quota; for example, quota 10 plus count 5
                // gives 15.
                info.setQuota(bean.getCount() + info.getQuota());
            } else if(bean.getMode() == 1){
                // Mode 1 parses the price string and adds it to comdeposit, so "9.90" on a deposit
                // of 100.0 gives 109.9. A non-numeric price throws NumberFormatException before
                // anything is saved. Any other mode changes neither value.
                double price = Double.parseDouble(bean.getPrice());
                info.setComdeposit(info.getComdeposit() + price);
            }
            UserCenter.getInstance().getUserInfo().attach(info);
            // Persists the cached user info, so the credited value outlives the process.
            UserCenter.getInstance().saveUserInfo();
        }
    }

    private void onSaveError() {
        Toast.makeText(mContext, "服务器更新中...", Toast.LENGTH_SHORT).show();
        if(listener != null){
            // No listener means the failure is shown only as the toast.
            listener.onFailure();
        }
    }

    @Override
    public void onPayFailure() {
        // Shows a toast only; nothing is stored and no server call is made.
        Toast.makeText(mContext, "支付失败",Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPayConfirmation() {
        // Shows a toast only; the bean is neither stored nor sent while the result is unconfirmed.
        Toast.makeText(mContext, "支付结果确认中",Toast.LENGTH_LONG).show();
    }

    public interface OnCallBackListener {
        public void onSuccess(PayBean bean);
        public void onFailure();
    }
}
