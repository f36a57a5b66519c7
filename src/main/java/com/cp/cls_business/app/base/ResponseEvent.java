package com.cp.cls_business.app.base;

import java.util.List;

/**
 * A page of loaded items, or an error, for the screen that asked; first marks the first page.
 */
public class ResponseEvent<T> extends BaseEvent {
    private int type;
    private String msg;
    private List<T> items;
    private boolean first;

    public ResponseEvent(int type, String msg, List<T> items, boolean first) {
        this.type = type;
        this.msg = msg;
        this.items = items;
        this.first = first;
    }

    public ResponseEvent(int type, String msg, boolean first) {
        this(type, msg, null, first);
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    public List<T> getItems() {
        return items;
    }

    public boolean isFirst() {
        return first;
    }
}
