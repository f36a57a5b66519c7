/*
 * Holds one income or expense entry, either empty or parsed from a JSON object. It carries the
 * status and type codes that ConsumeAdapter turns into labels and colours, and both constructors
 * use the same defaults for missing fields.
 */
package com.cp.cls_business.app.pay.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomeItem {
	/**
	 * Status codes for income, expense and withdrawal. A status of -1 means none was given.
	 */
	public static final int INCOME_STATUS = 0, EXPEND_STATUS = 1;
	public static final int WITH_DRAW_STATUS = 2;
	/**
	 * Type codes for a withdrawal request and a completed withdrawal. They share values with the
	 * status codes but live in a separate field.
	 */
	public static final int WITH_DRAW_TYPE = 0;
	public static final int WITH_DRAW_SUCCESS = 1;

	private String date;
	private double money;
	private String record;
	private int status, type;

	public IncomeItem() {
		date = "";
		money = 0;
		record = "";

		status = -1;
		type = -1;

	}

	/**
	 * Each key is optional. A key that is present but holds the wrong kind of value makes
	 * getString, getDouble or getInt throw JSONException, which the caller must handle.
	 */
	public IncomeItem(JSONObject obj) throws JSONException {
		date = obj.has("date") ? obj.getString("date") : "";
		money = obj.has("money") ? obj.getDouble("money") : 0;
		record = obj.has("record") ? obj.getString("record") : "";
		status = obj.has("status") ? obj.getInt("status") : -1;
		type = obj.has("type") ? obj.getInt("type") : -1;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public double getMoney() {
		return money;
	}

	public void setMoney(double money) {
		this.money = money;
	}

	public String getRecord() {
		return record;
	}

	public void setRecord(String record) {
		this.record = record;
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

	@Override
	public String toString() {
		return "IncomeItem{" +
				"date='" + date + '\'' +
				", money=" + money +
				", record='" + record + '\'' +
				", status=" + status +
				", type=" + type +
				'}';
	}
}
