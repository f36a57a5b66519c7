package com.cp.cls_business.app.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A release the server offers (update_version): flag 1 means an update, with its name, package
 * URL and notes; code is the version code of the running app that asked, and only a release with
 * a higher code is an update.
 */
public class Version {
    private int flag;
    private String name;
    private String fileUrl;
    private String content;
    private int code;

    public Version(JSONObject obj, int code) throws JSONException {
        flag = obj.optInt("code") > code ? obj.getInt("flag") : 0;
        name = obj.optString("name");
        fileUrl = obj.optString("fileUrl");
        content = obj.optString("content");
        this.code = code;
    }

    public int getFlag() {
        return flag;
    }

    public String getName() {
        return name;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getContent() {
        return content;
    }

    public String toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("flag", flag).put("name", name).put("fileUrl", fileUrl).put("content", content).put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
