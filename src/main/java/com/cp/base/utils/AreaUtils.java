package com.cp.base.utils;

import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Region names from res/raw/area.json. Keys nest by index: "0" lists the provinces, "0_3" the
 * cities of province 3, "0_3_5" the districts of its city 5.
 */
public class AreaUtils {

	private static JSONObject sAreas;

	/**
	 * Returns null for a key the file does not hold.
	 */
	public static List<String> get(String key) {
		try {
			if (sAreas == null) {
				sAreas = new JSONObject(StreamUtils.get(MyApplication.getInstance(), R.raw.area));
			}
			JSONArray array = sAreas.optJSONArray(key);
			if (array == null) {
				return null;
			}
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}
}
