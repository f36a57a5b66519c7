/*
 * Describes one payment method row for PayAdapter. It holds a source code, an icon resource id, a
 * name, a hint, whether the method can be picked and whether it is currently picked.
 */
package com.cp.cls_business.app.pay.bean;

public class PayType {
	/**
	 * Source codes stored in type; PayAdapter itself never reads type.
	 */
	public static final int FROM_INCOME = 1;
	public static final int FROM_ALIPAY = 2;
	private int type;
	private int icon;
	private String name;
	private String hint;
	/**
	 * New objects start allowed and not chosen, the same defaults the four-argument constructor
	 * passes.
	 */
	private boolean isAllow = true;
	private boolean isChoose = false;
	
	public PayType() {
		
	}
	public PayType(int type, int icon, String name, String hint, boolean isAllow, boolean isChoose) {
		this.type = type;
		this.icon = icon;
		this.name = name;
		this.hint = hint;
		this.isAllow = isAllow;
		this.isChoose = isChoose;
	}
	/**
	 * Delegates with isAllow set to true and isChoose set to false.
	 */
	public PayType(int type, int icon, String name, String hint) {
		this(type, icon, name, hint, true, false);
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getIcon() {
		return icon;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getHint() {
		return hint;
	}
	public void setHint(String hint) {
		this.hint = hint;
	}
	public boolean isAllow() {
		return isAllow;
	}
	public void setIsAllow(boolean isAllow) {
		this.isAllow = isAllow;
	}
	public boolean isChoose() {
		return isChoose;
	}
	public void setIsChoose(boolean isChoose) {
		this.isChoose = isChoose;
	}
	/**
	 * Leaves out isChoose, so logged objects do not show the selection.
	 */
	@Override
	public String toString() {
		return "PayType{" +
				"type=" + type +
				", icon=" + icon +
				", name='" + name + '\'' +
				", hint='" + hint + '\'' +
				", isAllow=" + isAllow +
				'}';
	}
}
