/*
 * Holds one request record parsed from JSON, with every key optional: missing strings become ""
 * and missing numbers 0, while done always starts false. Three keys are renamed: portrait becomes
 * avatar, nick becomes nickname and mobile becomes phone. Besides plain getters and setters it
 * builds display text: a relative age from createtime, category names found by walking parent ids
 * in the Categorys singleton, a joined address, quota and limit phrases, and a nickname that falls
 * back to the phone number.
 */
package com.cp.cls_business.app.home;

import android.text.TextUtils;

import com.cp.base.utils.DateUtils;
import com.cp.base.utils.DistanceUtils;
import com.cp.cls_business.app.common.Categorys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem {

    private String avatar;  // 用户头像
    private String createtime; // 创建时间
    private String province; // 所在省
    private String city; // 所在市
    private String district; // 所在区域

    private String phone; // 手机号码

    private String nickname; // 昵称

    private int cusid; // 用户id

    private int limit; // 抢单名额

    private double locx; // x坐标
    private double locy; // y坐标

    private int quota; // 剩余机会数量

    private int rqmid; // 需求单id

    private int scid; // 类型

    private int status; // 需求单状态

    private int type; // tab类型

    private boolean done;

    private int mold;

    private double distance;

    /**
     * has() only protects against absent keys; a key that is present but holds a value that cannot
     * be converted still makes getInt or getDouble throw JSONException.
     */
    public OrderItem(JSONObject obj) throws JSONException {

        avatar = obj.has("portrait") ? obj.getString("portrait") : "";
        nickname = obj.has("nick") ? obj.getString("nick") : "";
        province = obj.has("province") ? obj.getString("province") : "";
        city = obj.has("city") ? obj.getString("city") : "";
        district = obj.has("district") ? obj.getString("district") : "";
        createtime = obj.has("createtime") ? obj.getString("createtime") : "";
        cusid = obj.has("cusid") ? obj.getInt("cusid") : 0;
        limit = obj.has("limit") ? obj.getInt("limit") : 0;
        locx = obj.has("locx") ? obj.getDouble("locx") : 0;
        locy = obj.has("locy") ? obj.getDouble("locy") : 0;
        quota = obj.has("quota") ? obj.getInt("quota") : 0;
        rqmid = obj.has("rqmid") ? obj.getInt("rqmid") : 0;
        scid = obj.has("scid") ? obj.getInt("scid") : 0;
        status = obj.has("status") ? obj.getInt("status") : 0;
        type = obj.has("type") ? obj.getInt("type") : 0;
        done = false;
        phone = obj.has("mobile") ? obj.getString("mobile") : "";
        mold = obj.has("mold") ? obj.getInt("mold") : 0;
        distance = obj.has("distance") ? obj.getDouble("distance") : 0;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getCusid() {
        return cusid;
    }

    public void setCusid(int cusid) {
        this.cusid = cusid;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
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

    public int getQuota() {
        return quota;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public int getRqmid() {
        return rqmid;
    }

    public void setRqmid(int rqmid) {
        this.rqmid = rqmid;
    }

    public int getScid() {
        return scid;
    }

    public void setScid(int scid) {
        this.scid = scid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public int getMold() {
        return mold;
    }

    public void setMold(int mold) {
        this.mold = mold;
    }

    /**
     * Parses with the device's default time zone. An unparseable createtime falls back to the
     * current time, so getCreatedText then reports "刚刚".
     */
    public long getCreated() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = format.parse(createtime);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }

        return date.getTime();
    }

    public String getCreatedText() {
        long current = System.currentTimeMillis();
        long created = this.getCreated();
        // Elapsed time in whole seconds; it is negative if createtime lies in the future.
        long diff = (current - created) / 1000;

        // Counts calendar days by flooring epoch milliseconds into UTC day buckets rather than
        // 24-hour spans. For example, a creation at 23:00 UTC and a current time of 01:00 UTC the
        // next day give day = 1 ("昨天"), although only 2 hours have passed.
        long day = -(created / 86400000) + current / 86400000;

        String value = "";

        // Same-day and future times land here; a negative diff passes the first test and shows
        // "刚刚".
        if (day <= 0) {
            if (diff <= 60) {
                value = "刚刚";
            } else if (diff <= 60 * 5) {
                value = diff / 60 + "分钟前";
            } else if (diff <= 60 * 30) {
                // Rounds down to 5-minute steps: 1020 s gives 1020/300 = 3, times 5, so "15分钟前".
                // Exactly 300 s is handled by the branch above and shows 5.
                value = diff / (60 * 5) * 5 + "分钟前";
            } else if (diff < 60 * 60) {
                value = "半小时前";
            } else if (diff < 60 * 60 * 7) {
                // Whole hours from 1 up to 6 hours and 59 minutes.
                value = diff / (60 * 60) + "小时前";
            } else {
                // From 7 hours on, rounds down to multiples of 6: 36000 s gives 36000/21600 = 1,
                // so "6小时前".
                value = diff / (60 * 60 * 6) * 6 + "小时前";
            }
        } else if (day == 1) {
            value = "昨天";
        } else if (day == 2) {
            value = "前天";
        } else if (day < 7) {
            value = day + "天前";
        } else {
            Date date = new Date(created);
            Date curDate = new Date();
            if (date.getYear() == curDate.getYear()) { // 如果同年，则显示X月X日
                SimpleDateFormat format1 = new SimpleDateFormat("M月d日");
                value = format1.format(date);
            } else { // 如果不同年则显示年
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy年M月d日");
                value = format1.format(date);
            }
        }

        return value;
    }

    public String getCreateText() {
        return DateUtils.getCreateDateString(createtime);
    }

    public String getDistanceText() {
        return DistanceUtils.getDistanceText(distance);
    }

    public double getDistance() {
        return distance;
    }

    public String getCarText() {
        // Returns an empty string for a top-level category and the child's own name when the
        // parent is top-level or not found. Otherwise it returns "parent child"; names above the
        // parent are never included. An unknown scid returns "未知".
        Categorys.Category item = Categorys.getInstance().get(scid);
        if (item != null) {
            if (item.getPid() == 0) { // 顶级分类
                return "";
            }
            Categorys.Category itemP = Categorys.getInstance().get(item.getPid());
            if (itemP != null) {
                if (itemP.getPid() == 0) { // 父级为顶级分类
                    return item.getName();
                } else {
                    return itemP.getName() + " " + item.getName();
                }
            } else {
                return item.getName();
            }
        } else {
            return "未知";
        }
    }

    /**
     * Follows parent ids upward until a pid of 0 or less and returns that root's name. A missing
     * link at any step returns "未知", as does a scid of 0.
     */
    public String getCategory() {
        if (scid == 0) {
            return "未知";
        } else {
            Categorys.Category item = Categorys.getInstance().get(scid);
            if (item == null) {
                return "未知";
            }
            int pid = item.getPid();
            while (pid > 0) {
                item = Categorys.getInstance().get(pid);
                if (item == null) {
                    return "未知";
                }
                pid = item.getPid();
            }
            return item.getName();
        }
    }

    public String getAddressText() {
        // Joins the parts with no separator; missing parts are "" from the constructor.
        return province + city + district;
    }

    public String getQuotaText() {
        return String.format("剩下%d个机会", quota);
    }

    public String getLimitText() {
        return String.format("%d抢单名额", limit);
    }

    public String getNickName() {
        // Shows the phone number when the nickname is null or empty.
        return TextUtils.isEmpty(nickname) ? getPhone() : nickname;
    }

    public void setNickName(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Lists the raw fields except nickname and distance.
     */
    @Override
    public String toString() {
        return "OrderItem [avatar=" + avatar + ", createtime=" + createtime
                + ", province=" + province + ", city=" + city + ", district="
                + district + ", phone=" + phone + ", cusid=" + cusid
                + ", limit=" + limit + ", locx=" + locx + ", locy=" + locy
                + ", quota=" + quota + ", rqmid=" + rqmid + ", scid=" + scid
                + ", status=" + status + ", type=" + type + ", done=" + done
                + ", mold=" + mold + "]";
    }
}
