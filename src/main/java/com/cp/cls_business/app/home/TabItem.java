package com.cp.cls_business.app.home;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab of the order hall or the records: a category (scid, its name and level under pid), the
 * request type it lists, and the scids sent for it.
 */
public class TabItem {
    private String name;
    private int pid;
    private int type;
    private int scid;
    private int level;
    private String scids;

    public TabItem(String name, String scids, int type, int scid) {
        this.name = name;
        this.scids = scids;
        this.type = type;
        this.scid = scid;
    }

    public TabItem(JSONObject obj) throws JSONException {
        name = obj.getString("cnname");
        pid = obj.optInt("pid");
        type = obj.optInt("type");
        scid = obj.optInt("scid");
        level = obj.optInt("level");
        scids = obj.optString("scids");
    }

    public String getName() {
        return name;
    }

    public int getPid() {
        return pid;
    }

    public int getType() {
        return type;
    }

    public int getScid() {
        return scid;
    }

    public int getLevel() {
        return level;
    }

    public String getScids() {
        return scids;
    }

    public void setScids(String scids) {
        this.scids = scids;
    }
}
