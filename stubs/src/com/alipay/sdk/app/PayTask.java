package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay payment SDK: the billing stand-in that answers UNPAID. pay() takes no
 * money and reports resultStatus 6001 (the user cancelled). Only a test may call
 * setPaidForTest(true), after which pay() reports 9000 (paid).
 */
public class PayTask {

    private static boolean sPaidForTest;

    public PayTask(Activity activity) {
    }

    /** For tests only: makes later payments answer paid (true) or unpaid (false). */
    public static void setPaidForTest(boolean paid) {
        sPaidForTest = paid;
    }

    public String pay(String orderInfo, boolean showLoading) {
        if (sPaidForTest) {
            return "resultStatus={9000};memo={};result={}";
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
