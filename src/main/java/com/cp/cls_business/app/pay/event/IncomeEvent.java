/*
 * Carries a result type and message as a BaseEvent. The one-argument constructor fills in a fixed
 * server-error message when a failure has no text of its own.
 */
package com.cp.cls_business.app.pay.event;

import com.cp.cls_business.app.base.BaseEvent;

public class IncomeEvent extends BaseEvent{
    private int type;
    private String msg;

    public IncomeEvent(int type, String msg) {
        this.type = type;
        this.msg = msg;
    }

    public IncomeEvent(int type) {
        this.type = type;
        this.msg = "服务器异常";
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getMsg() {
        return msg;
    }
}
