package com.cp.cls_business.app.pay.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cp.cls_business.app.user.UserCenter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of quota or deposit as PayBeanDao stores it (columns in its order): number is the
 * server's order number, mode 0 quota / 1 deposit, status 0 until the server has confirmed it.
 */
public class PayBean implements Parcelable {
    private String number = "";
    private int slrid;
    private String subject = "";
    private String body = "";
    private String price = "";
    private int count;
    private int status;
    private String create = "";
    private int type;
    private int mode;
    private int rcid;

    public PayBean() {
    }

    public PayBean(String number, int slrid, String subject, String body, String price, int count, int status, String create, int type, int mode, int rcid) {
        this.number = number;
        this.slrid = slrid;
        this.subject = subject;
        this.body = body;
        this.price = price;
        this.count = count;
        this.status = status;
        this.create = create;
        this.type = type;
        this.mode = mode;
        this.rcid = rcid;
    }

    /**
     * A quota or deposit package of get_order_type ({id, type, payFreel, times, subject, body}), bought by
     * the seller logged in for the seller rcid (0: for itself).
     */
    public PayBean(JSONObject obj, int rcid) throws JSONException {
        this("", UserCenter.getInstance().getUserInfo().getId(), obj.getString("subject"), obj.getString("body"),
                obj.getString("payFreel"), obj.optInt("times"), 0, now(), obj.optInt("id"), obj.getInt("type"), rcid);
    }

    /** A deposit of the given whole amount (BondChargeActivity). */
    public PayBean(String price) {
        this("", UserCenter.getInstance().getUserInfo().getId(), "保证金", "缴纳保证金" + price + "元", price, 0, 0, now(), 0, 1, 0);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    public String getSubjectText() {
        return subject;
    }

    public String getBodyText() {
        return body;
    }

    public String getPriceText() {
        return price;
    }

    protected PayBean(Parcel in) {
        number = in.readString();
        slrid = in.readInt();
        subject = in.readString();
        body = in.readString();
        price = in.readString();
        count = in.readInt();
        status = in.readInt();
        create = in.readString();
        type = in.readInt();
        mode = in.readInt();
        rcid = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeInt(slrid);
        dest.writeString(subject);
        dest.writeString(body);
        dest.writeString(price);
        dest.writeInt(count);
        dest.writeInt(status);
        dest.writeString(create);
        dest.writeInt(type);
        dest.writeInt(mode);
        dest.writeInt(rcid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PayBean> CREATOR = new Creator<PayBean>() {
        @Override
        public PayBean createFromParcel(Parcel in) {
            return new PayBean(in);
        }

        @Override
        public PayBean[] newArray(int size) {
            return new PayBean[size];
        }
    };

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSlrid() {
        return slrid;
    }

    public void setSlrid(int slrid) {
        this.slrid = slrid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCreate() {
        return create;
    }

    public void setCreate(String create) {
        this.create = create;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getRcid() {
        return rcid;
    }

    public void setRcid(int rcid) {
        this.rcid = rcid;
    }
}
