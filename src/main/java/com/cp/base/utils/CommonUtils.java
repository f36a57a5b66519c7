/*
 * Static helpers that read app and device information: the telephony device id, a channel name
 * taken from the manifest meta-data or from a marker entry in the APK, a JSON summary of device
 * identifiers, the installed package names, and the app's version name and code. getChannel and
 * the two-argument getMeta both go through the three-argument getMeta, which scans the installed
 * APK file as a zip archive.
 */
package com.cp.base.utils;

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
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class CommonUtils {
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Returns the CHANNEL meta-data string, or null when the package lookup fails or there is no
     * meta-data bundle.
     */
    public static String getChannelName(Context ctx) {
        String metaValue = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            if (pm != null) {
                ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    metaValue = ai.metaData.getString("CHANNEL");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return metaValue;
    }

    public static String getChannel(Context ctx) {
        return getMeta(ctx, "CHANNEL", "unknown");
    }

    public static String getMeta(Context ctx, String key) {
        return getMeta(ctx, key, null);
    }


    /**
     * Finds the first APK entry whose name starts with "META-INF/<key>_" and returns everything
     * after its first underscore. If no entry matches or reading the archive fails, ret stays
     * empty and defaultVal is returned.
     */
    public static String getMeta(Context ctx, String key, String defaultVal) {
        ApplicationInfo appinfo = ctx.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        String ret = "";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                if (entryName.startsWith("META-INF/" + key + "_")) {
                    ret = entryName;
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

        // For example, with key CHANNEL the entry "META-INF/CHANNEL_abc_1" splits into three
        // parts, and the substring after the first part plus one character gives "abc_1". An entry
        // named "META-INF/CHANNEL_" splits to a single part, because trailing empty strings are
        // dropped, so the default is returned.
        String[] split = ret.split("_");
        if (split != null && split.length >= 2) {
            return ret.substring(split[0].length() + 1);
        } else {
            return defaultVal;
        }

    }

    /**
     * The device id falls back from the telephony id to the Wi-Fi MAC and then to ANDROID_ID. The
     * "mac" field is always written. Any exception, such as a SecurityException from getDeviceId,
     * makes the method return null.
     */
    public static String getDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<String> getPackages(Context context) {
        // Flag 0 asks for basic package info only, which is all that is needed to read the package
        // names.
        List<PackageInfo> infos = context.getPackageManager().getInstalledPackages(0);
        List<String> packs = new ArrayList<String>();
        for (PackageInfo info: infos) {
            packs.add(info.packageName);
        }

        return packs;
    }

    /**
     * 返回当前程序版本名
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        // When the lookup fails, the fixed failure text is returned; on success the name is given
        // a label and a "V" prefix.
        String versionName = "获取失败";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = "当前版本：V" + info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }

    /**
     * 返回当前程序版本号
     */
    public static int getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionCode;
    }
}
