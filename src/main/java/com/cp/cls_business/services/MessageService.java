/*
 * Sends chat messages to the server in the background: a caller starts the service with the send
 * action and a serialized Message, which becomes a multipart POST to the chat URL. The JSON reply
 * decides the outcome. Success stores the message in the local DAO, code 502 triggers a re-login
 * and a fresh send of the same message, and any other code or failure becomes an error event.
 * Every outcome is reported as a MessageEvent on the default EventBus, so screens learn the result
 * by subscribing rather than from a return value.
 */
package com.cp.cls_business.services;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.cp.base.http.HttpUtils;
import com.cp.base.utils.FileUtils;
import com.cp.cls_business.R;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.chat.MessageEvent;
import com.cp.cls_business.app.user.login.LoginUtils;
import com.cp.cls_business.db.Message;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends BaseService {
    public static final String TAG = "MessageService" ;

    /**
     * Only this action is handled; intents with any other action, or a null intent, start nothing.
     */
    public static final String CHAT_SEND_MESSAGE = "com.cp.cls_business.chat.sendMessage";

    private String mURL;

    public MessageService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once here, before any onStartCommand call, so every send and resend posts to the
        // same chat endpoint.
        mURL = Common.getURL("chat");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null){
            String action = intent.getAction();
            if(CHAT_SEND_MESSAGE.equals(action)){
                // The message travels as a Serializable extra under the key msg; a missing extra
                // gives null, which sendMessage skips.
                Message msg = (Message) intent.getSerializableExtra("msg");
                sendMessage(msg);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the request fields from the message type and posts asynchronously, so the result
     * arrives only through events. reLogin calls it again to resend the same message.
     */
    protected void sendMessage(final Message msg) {
        if(msg!=null){
            RequestParams params = new RequestParams();
            params.put("rqmid",msg.getRqmid());
            params.put("target",1);
            params.put("type",msg.getType());
            // Type 2 sends the time value as content and uploads the file whose path is in
            // content; type 3 uploads a temp image made from content; every other type sends
            // content as plain text.
            switch (msg.getType()){
                case 2:
                    params.put("content",msg.getTime());
                    Log.e(TAG,"time:"+msg.getTime());
                    try {
                        params.put("upload", new File(msg.getContent()));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // A missing file ends the send before any request and is reported with
                        // status -2, which sets it apart from the -1 request and server errors.
                        sendMessageError(msg, -2, getResources().getString(R.string.send_to_error));
                        return;
                    }
                    break;
                case 3:
                    try {
                        params.put("upload", FileUtils.createTempImage(msg.getContent()));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        sendMessageError(msg, -2, getResources().getString(R.string.send_to_error));
                        return;
                    }
                    break;
                default:
                    params.put("content",msg.getContent());
                    break;
            }
            // Forces multipart even when there is no file part, so text and file messages share
            // one request format.
            params.setForceMultipartEntityContentType(true);
            HttpUtils.post(mURL, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        int code = response.getInt("code");
                        // The HTTP status alone isn't used; the code field of the JSON body picks
                        // the outcome.
                        switch (code) {
                            case 200:
                                sendMessageSuccess(msg);
                                break;
                            case 502:
                                reLogin(msg);
                                break;
                            default:
                                sendMessageError(msg,-1,response.getString("msg"));
                                break;
                        }
                    } catch (JSONException e) {
                        // A reply without a code field, or a non-200 reply without msg, still ends
                        // as an error event rather than being dropped.
                        e.printStackTrace();
                        sendMessageError(msg, -1, getResources().getString(R.string.send_to_error));
                    }
                }

                // The three failure overloads cover JSON object, JSON array and plain string error
                // bodies, and each posts the same -1 error, so a failed request always produces an
                // event.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    sendMessageError(msg, -1, getResources().getString(R.string.send_to_error));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    sendMessageError(msg, -1, getResources().getString(R.string.send_to_error));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    sendMessageError(msg, -1, getResources().getString(R.string.send_to_error));
                    if(!TextUtils.isEmpty(responseString)){
                        Log.e(TAG,"responseString:"+responseString);
                    }
                }
            });
        }
    }

    /**
     * After a successful re-login the whole send runs again with the same message, including
     * rebuilding its file parts; a failed re-login ends with a -1 error.
     */
    private void reLogin(final Message msg) {
        LoginUtils.relogin(new LoginUtils.OnLoginListener() {
            @Override
            public void onSuccess(JSONObject json) {
                sendMessage(msg);
            }

            @Override
            public void onError(JSONObject json) {
                onReLoginError(msg);
            }
        });
    }

    private void onReLoginError(Message msg) {
        sendMessageError(msg, -1, getResources().getString(R.string.send_to_error));
    }

    /**
     * type is the status placed in the event: 1 for success, -1 for a request or server error, -2
     * for a missing local file.
     */
    protected void sendMessageError(Message msg, int type, String msgString) {
        postMainThread(new MessageEvent(msg, type, msgString));
    }

    /**
     * Only delivered messages are saved; insertOrReplace overwrites a row with the same key
     * instead of failing.
     */
    protected void sendMessageSuccess(Message msg) {
        MyApplication.getMessageDao().insertOrReplace(msg);
        postMainThread(new MessageEvent(msg, 1, ""));
    }

    protected void postMainThread(MessageEvent msg) {
        EventBus.getDefault().post(msg);
    }
}
