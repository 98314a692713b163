/*
 * Builds and posts system notifications that open MainActivity, and sets a launcher badge count on
 * one device brand. showNotice builds a notification, registers a high-importance channel on
 * Android O and later, posts it under a fixed id and then sets the badge to 1. getNotification
 * builds a similar notification but returns it instead of posting it. The static flag shared by
 * all calls turns badge updates off for the rest of the process once one badge call throws.
 */
package cn.elnevo.rtoaapp.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import cn.elnevo.rtoaapp.OAApplication;
import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.MainActivity;

public class PushMessage {
    /**
     * Starts true and is only ever set to false, so after the first failed badge call every later
     * call skips the content-provider request.
     */
    private static boolean mIsSupportedBadge = true;//标记是否支持右角标提示

    public static void showNotice(Context context, String title, String info) {
        NotificationManager manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_app_round);
        builder.setContentTitle(title);
        builder.setContentText(info);
        builder.setAutoCancel(true);
        // Tapping the notification launches MainActivity, and auto-cancel removes the notification
        // at that moment.
        builder.setContentIntent(PendingIntent.getActivity(context,0,new Intent(context,
                MainActivity.class),0));

        // From Android O on, a notification needs a channel, so the channel is created before its
        // id is set on the builder; creating an existing channel id again does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("666","rtoa",
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(notificationChannel);
            builder.setChannelId("666");
        }
        // Every call posts under the same notification id, so a new notice replaces the previous
        // one instead of stacking, which is why the badge is set to 1 rather than incremented.
        manager.notify(144,builder.build());
        setBadgeNum(context,1);
    }

    /**
     * Same setup as showNotice but with fixed content text, no title and its own channel id; the
     * caller must post the returned Notification itself.
     */
    public static Notification getNotification(Context context){
        NotificationManager manager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_app_round);
        builder.setContentText("消息内容");
        builder.setAutoCancel(true);
        builder.setContentIntent(PendingIntent.getActivity(context,0,new Intent(context,
                MainActivity.class),0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("367","rtoa",
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(notificationChannel);
            builder.setChannelId("367");
        }
        return builder.build();
    }

    /**
     * Only the brand matched in the switch is handled, and any other value of OAApplication.brand
     * does nothing. For the matched brand, the launcher's badge provider is called with this
     * package, the launcher activity class and num; any exception from that call turns off further
     * attempts through mIsSupportedBadge.
     */
    public static void setBadgeNum(Context mContext,int num) {
        switch(OAApplication.brand) {
            case "HUAWEI":
                if (mIsSupportedBadge) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("package", "cn.elnevo.rtoaapp");
                        bundle.putString("class", "cn.elnevo.rtoaapp.activity.SplashActivity");
                        bundle.putInt("badgenumber", num);
                        mContext.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                                "change_badge", null, bundle);
                    } catch (Exception e) {
                        mIsSupportedBadge = false;
                    }
                }
                break;
            default:
                break;
        }
    }
}
