/*
 * Looks up string resources through the application instance and fills a format pattern with one
 * double value, using the default locale.
 */
package com.cp.base.utils;

import com.cp.cls_business.app.MyApplication;

public class StringUtils {
	public static String format(int d, double w){
		String format = MyApplication.getInstance().getResources().getString(d);
		return format(format, w);
	}
	
	public static String format(String d,double w){
		return String.format(d, w);
	}
	
	public static String getString(int res){
		return MyApplication.getInstance().getResources().getString(res);
	}
}
