/*
 * Builds a Notification from a title, text, icon, time, click intent and auto-cancel flag, using
 * whichever builder call the running API level supports. The caller posts it.
 */
package com.cp.base.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * 类似UI中需要提示信息的都可以使用Notification NotificationHelper封装Notification
 * 的获取方法，通过传入不同版本的基本参数，返回适合该版本的Notification对象。
 * 
 */
public class NotificationHelper {
	/**
	 * 提供不同版本的Notification更新
	 * 
	 * @param context
	 * @param isCancel
	 *            设置标志位，绑定消息通知，可以被通知栏取消
	 * @param title
	 *            设置通知显示的标题
	 * @param contentText
	 *            设置通知显示的文本
	 * @param pendingIntent
	 *            设置通知的点击触发操作，如传入intent可在点击通知栏后进入新activity
	 * @param icon
	 *            设置通知的图标
	 * @param when
	 *            设置通知的时间
	 * @return
	 */
	public static Notification newInstance(Context context, boolean isCancel, String title,
			String contentText, PendingIntent pendingIntent, int icon, long when) {
		Notification notification;
		// Builder.build() exists from API 16 onward; earlier levels use getNotification() instead.
		if (Build.VERSION.SDK_INT >= 16) {
			// 仅兼容版本为JELLY_BEAN以上
			notification = new Notification.Builder(context).setAutoCancel(isCancel)
					.setContentTitle(title).setContentText(contentText)
					.setContentIntent(pendingIntent).setSmallIcon(icon).setWhen(when).build();
		} else {
			// Only this branch marks the notification ongoing, so on these older levels the user
			// cannot swipe it away, whatever isCancel is.
			Notification.Builder builder = new Notification.Builder(context).setAutoCancel(isCancel)
					.setContentTitle(title).setContentText(contentText)
					.setContentIntent(pendingIntent).setSmallIcon(icon).setWhen(when)
					.setOngoing(true);
			notification = builder.getNotification();
		}
		return notification;
	}
}
