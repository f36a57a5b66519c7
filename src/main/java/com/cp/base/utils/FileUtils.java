/*
 * Writes bitmaps to disk as JPEG. One method shrinks an image file into a new temporary file in
 * the application cache directory; the other saves a given bitmap to a path and asks the media
 * scanner to index it. Both report failure through the return value instead of throwing.
 */
package com.cp.base.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cp.cls_business.app.MyApplication;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 文件处理类
 */
public class FileUtils {

    public static final String TAG = "FileUtils";

    /**
     * 创建临时图片
     * @param path
     * @return
     */
    public static File createTempImage(String path) {
        // The bitmap is compressed in memory at quality 80 before any file exists, so only file
        // creation and writing sit inside the try.
        Bitmap bm = BitmapUtils.reduceBitmapFromPath(path,400,800);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        File temp = null;
        try {
            // A random UUID prefix keeps names unique; any Throwable while creating or writing
            // makes the method return null.
            temp = File.createTempFile(UUID.randomUUID().toString(), "_handled.jpg", MyApplication.getInstance().getCacheDir());

            FileOutputStream out = new FileOutputStream(temp);
            out.write(bos.toByteArray());
            Log.e(TAG, "data size:" + bos.toByteArray().length);
            out.flush();
            out.close();
        } catch (Throwable e) {
            Log.e(TAG, "create temp file error");
            temp = null;
        }


        return temp;
    }

    /**
     * 保存图片
     *
     * @param context  当前上下文信息
     * @param saveDir  存放图片文件夹，如：/sdcard/IMG1/
     * @param fileName 图片路径
     * @param bm
     * @return
     */
    public static boolean saveBitmap(Context context, String saveDir, String fileName, Bitmap bm) {
        // Missing inputs return false before the bitmap is touched.
        if (null == bm || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(saveDir)) {
            Log.e(TAG, "bitmap is null");
            return false;
        }
        File f = new File(saveDir);
        if (!f.exists()) {
            if (!f.mkdirs()) {
                return false;
            }
        }

        BufferedOutputStream bos = null;
        boolean result = false;
        try {
            Log.e(TAG, "path:" + fileName);
            // fileName is opened as the full output path; saveDir is only created, not joined to
            // it.
            bos = new BufferedOutputStream(new FileOutputStream(fileName));
            // 以JPEG格式、质量100保存图片
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // 最后通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                    + fileName)));
            result = true;
        } catch (FileNotFoundException e) {
            return result;
        } finally {
            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The bitmap is recycled on every path past the input checks, including a failed open,
            // so callers must not draw it afterwards.
            bm.recycle();
        }
        return result;
    }

}
