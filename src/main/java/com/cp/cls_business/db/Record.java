package com.cp.cls_business.db;

import com.cp.base.utils.DateUtils;
import com.cp.base.utils.DistanceUtils;
import com.cp.cls_business.app.common.Categorys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat with a customer about one request (id is the rqmid). Fields follow RecordDao's column
 * order; wait counts unread messages and last is the time of the latest one.
 */
public class Record {
    private int id;
    private int owner;
    private int target;
    private String avatar = "";
    private String phone = "";
    private long last;
    private int type;
    private int scid;
    private double locx;
    private double locy;
    private int wait;
    private int status;
    private String address = "";
    private String nickname = "";
    private double distance;

    public Record() {
    }

    public Record(int id, int owner, int target, String avatar, String phone, long last, int type, int scid,
                  double locx, double locy, int wait, int status, String address, String nickname, double distance) {
        this.id = id;
        this.owner = owner;
        this.target = target;
        this.avatar = avatar;
        this.phone = phone;
        this.last = last;
        this.type = type;
        this.scid = scid;
        this.locx = locx;
        this.locy = locy;
        this.wait = wait;
        this.status = status;
        this.address = address;
        this.nickname = nickname;
        this.distance = distance;
    }

    /** A row of rqmslr: the request as the seller grabbed it, createtime being the grab. */
    public Record(JSONObject obj) throws JSONException {
        this(obj.getInt("rqmid"), obj.optInt("slrid"), obj.optInt("cusid"), obj.optString("portrait"),
                obj.optString("mobile"), DateUtils.getLastChatTime(obj.optString("createtime")), obj.optInt("type"),
                obj.optInt("scid"), obj.optDouble("locx", 0), obj.optDouble("locy", 0), 0, 0,
                obj.optString("province") + obj.optString("city") + obj.optString("district"),
                obj.optString("nick"), obj.optDouble("distance", 0));
    }

    /** One more unread message. */
    public void add() {
        wait++;
    }

    public String getCreateText() {
        return DateUtils.getCreateDateString(last);
    }

    public String getCreatedText() {
        return DateUtils.getLastDate(last);
    }

    public String getDistanceText() {
        return DistanceUtils.getDistanceText(distance);
    }

    public String getDistanceTextFromBaiduMap() {
        return DistanceUtils.getDistanceText(locx, locy);
    }

    public String getCarText() {
        return Categorys.getInstance().getCategoryAndParentName(scid);
    }

    /** The name of the root category of scid. */
    public String getCategory() {
        Categorys.Category item = Categorys.getInstance().get(scid);
        if (item == null) {
            return "未知";
        }
        int root = Categorys.getInstance().getCategoryRootId(item);
        return root == 0 ? item.getName() : Categorys.getInstance().get(root).getName();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getLast() {
        return last;
    }

    public void setLast(long last) {
        this.last = last;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getScid() {
        return scid;
    }

    public void setScid(int scid) {
        this.scid = scid;
    }

    public double getLocx() {
        return locx;
    }

    public void setLocx(double locx) {
        this.locx = locx;
    }

    public double getLocy() {
        return locy;
    }

    public void setLocy(double locy) {
        this.locy = locy;
    }

    public int getWait() {
        return wait;
    }

    public void setWait(int wait) {
        this.wait = wait;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNickName() {
        return nickname;
    }

    public void setNickName(String nickname) {
        this.nickname = nickname;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
