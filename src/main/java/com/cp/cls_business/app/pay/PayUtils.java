package com.cp.cls_business.app.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.cp.cls_business.app.pay.bean.PayBean;

/**
 * Hands a PayBean's order to the Alipay SDK (PayTask) off the main thread and reports the answer
 * on the main thread: resultStatus 9000 paid, 8000 still being confirmed, anything else failed.
 * getInstance() rebinds the one helper to the calling screen and its listener; exit() drops them.
 */
public class PayUtils {
    private static PayUtils instance;
    private Activity mActivity;
    private OnPayResultListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized PayUtils getInstance(Activity activity, OnPayResultListener listener) {
        if (instance == null) {
            instance = new PayUtils();
        }
        instance.mActivity = activity;
        instance.mListener = listener;
        return instance;
    }

    public void pay(PayBean bean) {
        final Activity activity = mActivity;
        final OnPayResultListener listener = mListener;
        final String order = "out_trade_no=\"" + bean.getNumber() + "\"&subject=\"" + bean.getSubject()
                + "\"&body=\"" + bean.getBody() + "\"&total_fee=\"" + bean.getPrice() + "\"";
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = new PayTask(activity).pay(order, true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResult(listener, result);
                    }
                });
            }
        }).start();
    }

    private void onResult(OnPayResultListener listener, String result) {
        if (listener == null) return;
        if (result != null && result.contains("resultStatus={9000}")) {
            listener.onPaySuccess();
        } else if (result != null && result.contains("resultStatus={8000}")) {
            listener.onPayConfirmation();
        } else {
            listener.onPayFailure();
        }
    }

    public void exit() {
        mActivity = null;
        mListener = null;
    }
}
