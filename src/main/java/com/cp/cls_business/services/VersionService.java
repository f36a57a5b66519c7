/*
 * Checks for app updates and downloads them. When started with the extra start set to true, it
 * asks VersionUtils for the newest version, but only on Wi-Fi, and a reply with flag 1 brings up a
 * confirmation dialog on the top activity. When started without that extra, it downloads directly
 * using the name and fileUrl extras. During a download a notification shows a progress bar that
 * onProgress keeps updating. When the bytes arrive they are written to an .apk on the storage
 * root, and the same notification is replaced by one that opens the package installer when tapped.
 */
package com.cp.cls_business.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cp.base.utils.CommonUtils;
import com.cp.base.utils.NotificationHelper;
import com.cp.base.utils.SdCardHelper;
import com.cp.base.widget.dialog.BaseDialog;
import com.cp.base.widget.dialog.CommonDialog;
import com.cp.cls_business.R;
import com.cp.cls_business.app.ActivityStack;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.common.Version;
import com.cp.cls_business.app.common.VersionUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.ta.utdid2.android.utils.NetworkUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VersionService extends BaseService {

    /**
     * Request code of the install PendingIntent; with FLAG_UPDATE_CURRENT a later download reuses
     * it and replaces the stored intent.
     */
    private static final int INSTALL_APK = 0x6f;
    private static final String TAG = "VersionService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null){
            // A missing extra counts as false, so any intent without start=true goes straight to
            // download; a null intent does nothing.
            boolean isStart = intent.getBooleanExtra("start",false);
            if(isStart){
                // Automatic checks run only on Wi-Fi.
                if(NetworkUtils.isWifi(this)){
                    checkUpdate();
                }
            }else{
                String name = intent.getStringExtra("name");
                String fileUrl = intent.getStringExtra("fileUrl");
                download(name,fileUrl);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Sends the installed version code and channel name. The result arrives asynchronously in the
     * listener, and a failed check leads to no action.
     */
    public void checkUpdate(){
        int code = CommonUtils.getVersionCode(this);
        VersionUtils vu = new VersionUtils();
        vu.setOnCheckListener(new VersionUtils.OnCheckListener() {
            @Override
            public void onCheckSuccess(Version version) {
                // Only flag 1 prompts the user; any other flag shows nothing.
                if(version.getFlag() == 1){
                    inquire(version);
                }
            }

            @Override
            public void onCheckFailure() {

            }
        });
        vu.check(code, CommonUtils.getChannelName(this));
    }
    public void inquire(Version version) {
        // A version without a file URL can't be downloaded, so no prompt is shown.
        if(version==null||TextUtils.isEmpty(version.getFileUrl())){
            return;
        }
        final String name = version.getName();
        final String fileUrl = version.getFileUrl();
        // The dialog needs an activity window rather than the service context; with no activity on
        // the stack, no prompt is shown for this check.
        Activity activity = ActivityStack.getTopActivity();
        if(activity!=null){
            final CommonDialog dialog = new CommonDialog(activity);
            dialog.setMessageGravity(Gravity.LEFT);
            dialog.setTitle("有新的版本可更新");
            StringBuilder sb = new StringBuilder();
            sb.append("版本名：").append(version.getName()).append("\n\n");
            sb.append("更新摘要：\n\n").append(version.getContent());
            dialog.setMessage(sb.toString());
            dialog.setOKText("下载");
            dialog.setCancelText("取消");
            dialog.setOnDialogResultListener(new BaseDialog.OnDialogResultListener() {
                @Override
                public void OnOKResult(Bundle result) {
                    dialog.dismiss();
                    // name and fileUrl were copied to finals before the dialog was built, so this
                    // listener can still use them after inquire has returned.
                    download(name, fileUrl);
                }

                @Override
                public void OnCancelResult(Bundle result) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
    /**
     * Shows a progress notification first, then fetches the file from a URL built from the common
     * server address. All notifications here use id 1, so each one replaces the last instead of
     * stacking.
     */
    public void download(final String name, final String fileUrl) {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final String contentTitle = name;
        final String contentText = "正在下载新版本...";
        long when = System.currentTimeMillis();
        final Notification notification = NotificationHelper.newInstance(this, true, contentTitle, contentText, null, R.mipmap.ic_launcher, when);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_update_notification);
        notification.contentView = remoteViews;
        // The bar runs from 0 to 100 and starts empty; onProgress fills it in percent.
        notification.contentView.setProgressBar(R.id.update_bar,100,0,false);
        manager.notify(1, notification);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(Common.getCommonURL(fileUrl), new BinaryHttpResponseHandler() {

            // Last computed percent for this download.
            int total = 0;

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                String rootPath = new SdCardHelper().getRootPath();
                // An empty root path means there is no storage to write to. The download is
                // dropped after a toast, and the progress notification stays as it was.
                if(rootPath.isEmpty()){
                    Toast.makeText(getApplicationContext(),"安装失败,sd卡未挂载",Toast.LENGTH_LONG).show();
                    return;
                }
                // The file is named after the version name, so downloading the same version again
                // overwrites it.
                String filePath = rootPath + File.separator + name + ".apk";
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(filePath);
                    fos.write(binaryData);
                    fos.flush();
                    //安装
                    String contentTitle = name;
                    String contentText = "下载完成,点击安装";
                    Intent intent = new Intent();
                    // The install intent carries the file URI with the package-archive MIME type,
                    // which the system installer handles.
                    Uri uri = Uri.fromFile(new File(filePath));
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), INSTALL_APK, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    long when = System.currentTimeMillis();
                    Notification notification = NotificationHelper.newInstance(VersionService.this, true, contentTitle, contentText, pi, R.mipmap.ic_launcher, when);
                    manager.notify(1, notification);
                } catch (IOException e) {
                    e.printStackTrace();
                }finally{
                    if(fos!=null){
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        fos = null;
                    }
                }
            }

            // Download failures do nothing here, so the notification keeps its last progress.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Percent of bytes received: for example, 250 of 1000 bytes gives 25. A fresh
                // RemoteViews is built each time and re-posted under id 1 so that the bar redraws.
                total = (int) ((bytesWritten * 1.0 / totalSize) * 100);
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_update_notification);
                notification.contentView = remoteViews;
                remoteViews.setProgressBar(R.id.update_bar,100,total,false);
                manager.notify(1, notification);
            }
        });
    }








}
