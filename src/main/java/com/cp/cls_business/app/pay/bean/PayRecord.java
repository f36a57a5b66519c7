/*
 * Wraps one payment record read from JSON. Its creation time is formatted through DateUtils when
 * read, and its fee and count are combined into one display string.
 */
package com.cp.cls_business.app.pay.bean;

import com.cp.base.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRecord {
	private String create;
	private double fee;
	private int times;
	public PayRecord(JSONObject data) throws JSONException {
		// createtime and payFreel are required and throw JSONException when absent; times defaults
		// to 0.
		create = data.getString("createtime");
		fee = data.getDouble("payFreel");
		times = data.has("times") ? data.getInt("times") : 0;
	}
	public String getCreate() {
		return DateUtils.getDateString(create);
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
		// For a fee of 30 and 5 times, this returns 30.0元5 followed by the count label.
		return getFee()+"元"+times+"抢单次数";
	}
	public void setTimes(int times) {
		this.times = times;
	}
	@Override
	public String toString() {
		// Leaves out times.
		return "PayRecord [create=" + create + ", fee=" + fee + "]";
	}
	
}
