/*
 * Measures from the given point to the location held by the application instance and labels the
 * result: 1500 gives "1.50km", and 999.9 truncates to "999m".
 */
package com.cp.base.utils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.cp.cls_business.app.MyApplication;

public class DistanceUtils {
	public static String getDistanceText(double lx, double ly){
		LatLng pt1 = new LatLng(lx, ly);
    	LatLng pt2 = new LatLng(MyApplication.getInstance().getLx(), MyApplication.getInstance().getLy());
    	double len = DistanceUtil.getDistance(pt1, pt2);
    	return getDistanceText(len);
	}

	public static String getDistanceText(double len){
    	if(len >= 1000){
    		return String.format("%.2fkm", len/1000);
    	}else{
    		return String.format("%dm", (int)len);
    	}
	}
}
