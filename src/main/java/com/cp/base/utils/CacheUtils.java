/*
 * Measures and deletes cached files under three configured roots (cache, audio and image), listing
 * each root through SdCardHelper.getAllFile. getCacheTotalSize adds up the file lengths with
 * getCacheFile and formats the sum with unitConvert. clear deletes each listed file and empties
 * the message store, and clearAllData also drops the records and two stored user-center keys.
 */
package com.cp.base.utils;

import android.util.Log;

import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;

import java.io.File;
import java.util.List;

public class CacheUtils {
    public static final String TAG = "CacheUtils";
    public static String getCacheTotalSize() {
        SdCardHelper helper = new SdCardHelper();
        List<String> caches = helper.getAllFile(new File(Common.Config.CACHE_ROOT));
        List<String> audios = helper.getAllFile(new File(Common.Config.AUDIO_ROOT));
        List<String> images = helper.getAllFile(new File(Common.Config.IMG_ROOT));

        double total = getCacheFile(audios) + getCacheFile(caches) + getCacheFile(images);

        return unitConvert(total);
    }

    /**
     * A null list counts as 0 bytes. A path with no file behind it adds File.length()'s result of
     * 0.
     */
    public static double getCacheFile(List<String> files) {
        if (files == null) {
            return 0;
        }

        double totalSize = 0;

        for (String filePath: files) {
            File file = new File(filePath);
            totalSize += file.length();
        }

        return totalSize;
    }

    /**
     * Divides by 1024 while the value is above 1024, at most three times, and each step raises the
     * unit. For example, 5,242,880 bytes becomes 5120 KB and then "5.00MB". A value of 1024 bytes
     * or less keeps an empty unit, so 512 gives "512.00"; exactly 0 gives "0KB".
     */
    public static String unitConvert(double totalSize) {
        if (totalSize == 0) {
            return "0KB";
        }

        String unit = "";

        if (totalSize > 1024) {
            totalSize /= 1024;
            unit = "KB";
        }

        if (totalSize > 1024) {
            totalSize /= 1024;
            unit = "MB";
        }

        if (totalSize > 1024) {
            totalSize /= 1024;
            unit = "GB";
        }

        return String.format("%.2f", totalSize) + unit;
    }

    /**
     * Each file is deleted on its own, and the result of each delete is ignored, so a file that
     * cannot be removed stays without any error.
     */
    public static void clear() {
        Log.e(TAG, "clear start");
        SdCardHelper helper = new SdCardHelper();
        List<String> caches = helper.getAllFile(new File(Common.Config.CACHE_ROOT));
        List<String> audios = helper.getAllFile(new File(Common.Config.AUDIO_ROOT));
        List<String> images = helper.getAllFile(new File(Common.Config.IMG_ROOT));

        if (caches != null) {
            for (String cache: caches) {
                File f = new File(cache);
                f.delete();
            }
        }

        if (audios != null) {
            for (String audio: audios) {
                File f = new File(audio);
                f.delete();
            }
        }

        if (images != null) {
            for (String image: images) {
                File f = new File(image);
                f.delete();
            }
        }
        // Cached messages are removed together with the files.
        MyApplication.getMessageDao().deleteAll();
    }

    public static void clearAllData() {
        // clear runs first, so one call deletes the files and messages as well as the records and
        // login keys below.
        clear();
        MyApplication.getRecordDao().deleteAll();
        MyApplication.getKeyDao().deleteByKey("usercenter_user_info");
        MyApplication.getKeyDao().deleteByKey("usercenter_token");
        Log.e(TAG, "clear end");
    }
}
