/*
 * Holds one payment record parsed from JSON and formats its time, fee and count for the income
 * list.
 */
package com.cp.cls_business.app.pay;

import com.cp.base.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRecord {
	private String create;
	private double fee;
	private int times;
	/**
	 * createtime and payFreel are required, and JSONException is thrown without them; a missing
	 * times becomes 0.
	 */
	public PayRecord(JSONObject data) throws JSONException{
		this.create = data.getString("createtime");
		this.fee = data.getDouble("payFreel");
		this.times = data.has("times")?data.getInt("times"):0;
	}
	
	public String getCreate() {
		return DateUtils.getDateString(this.create);
	}
	
	public void setCreate(String create) {
		this.create = create;
	}
	public double getFee() {
		return fee;
	}
	public void setFee(double fee) {
		this.fee = fee;
	}
	
	public String getTimes() {
		// The fee is a double, so 30 prints as "30.0".
		return getFee() + "元" + times + "抢单次数";
	}

	public void setTimes(int times) {
		this.times = times;
	}

	@Override
	public String toString() {
		return "PayRecord [create=" + create + ", fee=" + fee  + "]";
	}

}
