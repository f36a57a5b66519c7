package org.tordero.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * 常用方法
 * 
 * 
 */
public class CommonUtils {

	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Channel comes from an APK entry META-INF/CHANNEL_<value>; "unknown" when absent.
	 */
	public static String getChannel(Context context) {
		return getMeta(context, "CHANNEL", "unknown");
	}

	public static String getMeta(Context context, String key) {
		return getMeta(context, key, null);
	}

	/**
	 * Scans the installed APK for the first entry named META-INF/<key>_<value> and returns
	 * <value>. Returns defaultValue when no entry matches or the zip cannot be read.
	 */
	public static String getMeta(Context context, String key,
			String defaultValue) {
		ApplicationInfo ai = context.getApplicationInfo();
		final String source = ai.sourceDir;
		String meta = "";
		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(source);
			Enumeration<?> entries = zipfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());
				String entryName = entry.getName();
				if (entryName.startsWith("META-INF/" + key + "_")) {
					meta = entryName;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Example: "META-INF/CHANNEL_abc_1" returns "abc_1", everything after the first
		// underscore. An empty value, as in "META-INF/CHANNEL_", splits to one part and gives
		// defaultValue. A key containing "_" cuts the result short.
		String[] split = meta.split("_");
		if (split == null || split.length < 2) {
			return defaultValue;
		}
		return meta.substring(split[0].length() + 1);
	}

	/**
	 * Returns JSON with mac and device_id; device_id falls back to the MAC, then to ANDROID_ID.
	 * Returns null if anything throws.
	 */
	public static String getDeviceInfo(Context context) {
		String ret = null;
		try {
			JSONObject jd = new JSONObject();
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = mTelephonyMgr.getDeviceId();
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String mac = wm.getConnectionInfo().getMacAddress();
			jd.put("mac", mac);
			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}
			if (TextUtils.isEmpty(device_id)) {
				device_id = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			jd.put("device_id", device_id);
			ret = jd.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Package names of all installed packages, queried with flags 0.
	 */
	public static List<String> getPackages(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packinfos = pm.getInstalledPackages(0);
		List<String> packs = new ArrayList<String>();
		Iterator<PackageInfo> iter = packinfos.iterator();
		while (iter.hasNext()) {
			PackageInfo packinfo = iter.next();
			packs.add(packinfo.packageName);
		}
		return packs;
	}
}
