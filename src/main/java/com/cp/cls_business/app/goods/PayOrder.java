/*
 * Holds one paid order, built either from a server JSON object or from a Parcel when passed
 * between screens. The JSON constructor fills defaults for most missing keys and formats the
 * distance into display text once. writeToParcel and the Parcel constructor must move the fields
 * in the same order, because a Parcel is read back by position.
 */
package com.cp.cls_business.app.goods;

import android.os.Parcel;
import android.os.Parcelable;

import com.cp.base.utils.DateUtils;
import com.cp.cls_business.app.home.Tabs;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrder implements Parcelable{

	private String orderNumber; // 单号
	private String orderName;
	private String orderBody;
	private String redFee;
	private String totalFee;
	
	private int rqmid;
	private String maketime;
	private String avatar;
	private String nick;
	private int scid;
	private int type;
	private String address;
	private String distance;
	/**
	 * -1 stays when no status was given; the detail screen shows this as an abnormal order.
	 */
	private int status = -1;
	
	/**
	 * Lets Android rebuild a PayOrder from a Parcel, for example from an Intent extra via
	 * getParcelableExtra.
	 */
	public static final Parcelable.Creator<PayOrder> CREATOR = new Creator<PayOrder>() {
		@Override
		public PayOrder[] newArray(int size) {
			return new PayOrder[size];
		}

		@Override
		public PayOrder createFromParcel(Parcel source) {
			return new PayOrder(source);
		}
	};

	public PayOrder(){

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
	 * needs the same change in both places, or every later field is read into the wrong slot.
	 */
	public PayOrder(Parcel in){
		orderNumber = in.readString();
		orderName = in.readString();
		orderBody = in.readString();
		rqmid = in.readInt();
		maketime = in.readString();
		avatar = in.readString();
		scid = in.readInt();
		type = in.readInt();
		address = in.readString();
		nick = in.readString();
		distance = in.readString();
		status = in.readInt();
		redFee = in.readString();
		totalFee = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Missing string keys become "" (or "匿名" for the nickname and "未知" for the address), missing
	 * rqmid becomes 0 and missing status becomes -1.
	 */
	public PayOrder(JSONObject obj) throws JSONException{
		orderNumber = obj.has("orderNo") ? obj.getString("orderNo") : "";
		orderName   = obj.has("orderName") ? obj.getString("orderName") : "";
		orderBody   = obj.has("orderBody") ? obj.getString("orderBody") : "";
		rqmid       = obj.has("rqmid") ? obj.getInt("rqmid") : 0;
		maketime    = obj.has("createdate") ? obj.getString("createdate") : "";
		avatar      = obj.has("cusPortrait") ? obj.getString("cusPortrait") : "";
		// scid and rqmType have no default: a missing key throws JSONException, and a non-numeric
		// value throws NumberFormatException, which the method does not declare.
		scid        = Integer.parseInt(obj.getString("scid"));
		type        = Integer.parseInt(obj.getString("rqmType"));
		nick        = obj.has("cusNick") ? obj.getString("cusNick") : "匿名";
		address     = obj.has("cusaddr") ? obj.getString("cusaddr") : "未知";
		// Distance is stored as ready-made text, so a later setDistance must also be given display
		// text, not metres.
		distance    = getDistanceText((obj.has("distance") ? obj.getDouble("distance") : 0));
		status      = obj.has("status") ? obj.getInt("status") : -1;
		// The fee is read as a double and turned into text, so a JSON value of 5 is stored as
		// "5.0".
		redFee      = obj.has("redsFee") ? "" + obj.getDouble("redsFee") : "";
		totalFee    = obj.has("totalFee") ? "" + obj.getDouble("totalFee") : "";

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {	
		dest.writeString(orderNumber);
		dest.writeString(orderName);
		dest.writeString(orderBody);
		dest.writeInt	(rqmid);
		dest.writeString(maketime);
		dest.writeString(avatar);
		dest.writeInt	(scid);
		dest.writeInt	(type);
		dest.writeString(address);
		dest.writeString(nick);
		dest.writeString(distance);
		dest.writeInt	(status);
		dest.writeString(redFee);
		dest.writeString(totalFee);
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getOrderName() {
		return orderName;
	}

	public void setOrderName(String orderName) {
		this.orderName = orderName;
	}

	public String getOrderBody() {
		return orderBody;
	}


    public String getRedFee() {
        return redFee;
    }

    public void setRedFee(String redFee) {
        this.redFee = redFee;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setOrderBody(String orderBody) {
		this.orderBody = orderBody;
	}


	public int getRqmid() {
		return rqmid;
	}

	public void setRqmid(int rqmid) {
		this.rqmid = rqmid;
	}

	/**
	 * The raw stored value is passed through DateUtils.getDateString on every call, while the
	 * setter stores the raw value unchanged.
	 */
	public String getMaketime() {
		return DateUtils.getDateString(maketime);
	}

	public void setMaketime(String maketime) {
		this.maketime = maketime;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public int getScid() {
		return scid;
	}

	public void setScid(int scid) {
		this.scid = scid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String toString() {
		return "PayOrder [orderNumber=" + orderNumber + ", orderName="
				+ orderName + ", orderBody=" + orderBody + ", rqmid=" + rqmid
				+ ", maketime=" + maketime + ", avatar=" + avatar + ", nick="
				+ nick + ", scid=" + scid + ", type=" + type + ", address="
				+ address + "]";
	}

	public void setType(int type) {
		this.type = type;
	}
		
	public String getTypeText(){
		return Tabs.getInstance().getTypeName(type);
	}

	public int getType(){
		return type;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getCreateText(){
		return DateUtils.getCreate(maketime);
	}
	
	/**
	 * Values of 1000 metres or more become kilometres with two decimals, so 1500 gives "1.50km".
	 * Smaller values are truncated to whole metres, so 999.9 gives "999m" and a missing distance
	 * (0) gives "0m".
	 */
	public String getDistanceText(double distance){
		if (distance >= 1000){
			return String.format("%.2fkm", (distance / 1000));
		}else{
			return String.format("%dm", ((int)distance));
		}
	}
}
