package com.cp.cls_business.app.base;

/**
 * An event posted through ResponseHandler: a type (1 success, below 0 an error) and a message.
 */
public abstract class BaseEvent {

    public abstract int getType();

    public abstract String getMsg();
}
