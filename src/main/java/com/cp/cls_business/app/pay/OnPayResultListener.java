/*
 * Three callbacks that report how a payment ended: success, failure, or a result that is still
 * awaiting confirmation.
 */
package com.cp.cls_business.app.pay;

public interface OnPayResultListener {
    void onPaySuccess();
    void onPayFailure();
    void onPayConfirmation();
}
