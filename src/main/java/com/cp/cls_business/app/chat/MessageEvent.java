package com.cp.cls_business.app.chat;

import com.cp.cls_business.db.Message;

/**
 * Outcome of sending one chat message, posted on the EventBus by MessageService (and ChatActivity
 * for orders). type 1 is success; -1 and -2 are failures with a text to show.
 */
public class MessageEvent {
    private Message message;
    private int type;
    private String text;

    public MessageEvent(Message message, int type, String text) {
        this.message = message;
        this.type = type;
        this.text = text;
    }

    public Message getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
