/*
 * Formats a "low-high" price string by dividing either bound above 1000 by 10000 and appending 万
 * after the second, so "800-1500" becomes "800.0-0.15万"; empty input gives 未知.
 */
package com.cp.base.utils;

import android.text.TextUtils;

public class PriceUtils {
	private final static String TAG = "PriceUtils";
	
	/**
	 * 获得价格的字符串
	 * 
	 * @param s
	 * @return
	 */
	public static String getPriceString(String s) {
		String res = "未知";
		if(TextUtils.isEmpty(s)) return res;
		
		String[] strs = s.split("-");
		float hp, lp;
		hp = lp = 0;
		hp = Float.parseFloat(strs[0]);
		lp = Float.parseFloat(strs[1]);
		String h,l;
		h = hp + "-";
		l = lp + "";
		if(hp > 1000){
			h = String.format("%.2f", hp/10000) + "-";
		}
		if(lp > 1000){
			l = String.format("%.2f", lp/10000) + "万";
		}
		res = h + l;
		return res;
	}
}
