/*
 * Static helpers that surface pending-work counts: local notifications that open MainActivity,
 * count badges on the bottom-navigation tabs and the launcher icon, and sending the device's push
 * token to the server. getToDo fetches counts from the server, stores them as strings in Const,
 * then calls refreshNavigationBadge and refreshAppBadge, so the icon total is rebuilt from the
 * latest values of all three Const counters. Badge TextViews are created once per key and cached
 * in Const.mapBadgeView, which later refreshes and setBadgeVisibility reuse.
 */
package cn.elnevo.rtoaapp.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.MainActivity;
import cn.elnevo.rtoaapp.model.Const;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    //本机通知
    public static void showNotice(Context context, String title, String body) {
        // Posts one high-importance notice with the given title and body; tapping it opens
        // MainActivity and auto-cancel removes it from the shade.
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        String channelId="666";//渠道id
        builder.setSmallIcon(R.mipmap.yt_app_round)//设置小图标,必设,显示在状态栏和通知缩略图上,否则通知无效。
                .setContentTitle(title)//设置内容标题，显示在通知栏面板上
                .setContentText(body)
                .setAutoCancel(true);
        Intent intent=new Intent(context, MainActivity.class);//点击后开启的activity
        // Request code 0 with FLAG_IMMUTABLE, since newer platform releases require a mutability
        // flag and this pending intent is never changed afterwards.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);//点击通知后做的事

        // Channels exist only from Android O; there the channel is created on every call, which
        // the platform accepts for an existing id, and the builder must name it or the notice is
        // not shown.
        if (android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "rtoa", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
        }
        // The id is fixed, so each new notice replaces the previous one instead of stacking.
        notificationManager.notify(144, builder.build());

        // Sets the launcher count to 1 whatever the pending total is; refreshAppBadge is what
        // writes the summed count.
        setAppBadge(context, 1);
    }

    /**
     * Builds, but does not post, a notification with placeholder text and no title on its own
     * channel, returning it to the caller.
     */
    public static Notification getNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder=new Notification.Builder(context);
        String channelId="367";
        builder.setSmallIcon(R.mipmap.yt_app_round)
                .setContentText("消息内容")
                .setAutoCancel(true);
        Intent intent=new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        if (android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "rtoa", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
        }
        return builder.build();
    }

    /**
     * 获取待办
     * @param activity activity
     * @param pos approve 在icon上显示徽章
     *            my 在icon上显示徽章
     * @param visibility TextView.VISIBLE or TextView.GONE
      */
    public static void getToDo(Activity activity, final String pos, final int visibility){
        // The endpoint depends on pos: "approve" asks Const.host in approve mode and "my" asks
        // Const.MAIN_SERVER in other mode.
        String url = "";
        if (pos.equals("approve")) {
            url = Const.host + "/App/GetToDo.ashx?mode=approve";
        } else if(pos.equals("my")){
            url = Const.MAIN_SERVER + "/App/GetToDo.ashx?mode=other";
        }
        // A reply that is not valid JSON or lacks the expected keys throws JSONException, which is
        // only printed, and neither the tab badge nor the icon badge is refreshed.
        new HttpUtil().getNetData(activity, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                try {
                    JSONObject object = new JSONObject(new String(bytes));
                    String number = "";//最新的消息数量
                    if (pos.equals("approve")) {
                        // Counts are kept as strings in Const so refreshAppBadge can add them to
                        // the "my" count later; an empty string counts as zero.
                        Const.copyToNumber = object.getString("copyTo");
                        Const.approvingNumber = object.getString("approve");
                        //在"审批"项的icon上，显示审批数量的徽章
                        int approvingCount = 0;
                        int copyToCount = 0;
                        approvingCount = (!Const.approvingNumber.equals("")) ? Integer.parseInt(Const.approvingNumber) :0;
                        copyToCount = (!Const.copyToNumber.equals("")) ? Integer.parseInt(Const.copyToNumber) :0;
                        // The tab badge shows the sum, e.g. approve "5" and copyTo "3" give "8",
                        // while the two sub-badges below show 5 and 3.
                        number = String.valueOf(approvingCount + copyToCount);
                        // Sub-badges are looked up under their own keys in Const.mapBadgeView and
                        // are only updated if a TextView is already registered there.
                        if (Const.mapBadgeView.containsKey("approving")) {
                            TextView approving = Const.mapBadgeView.get("approving");
                            if (approving != null) {
                                //在"审批-待办"处，显示待办数量（approving）的徽章
                                setBadgeNumber(approving, String.valueOf(approvingCount), TextView.VISIBLE);
                            }
                        }
                        if (Const.mapBadgeView.containsKey("copyTo")) {
                            TextView copyTo = Const.mapBadgeView.get("copyTo");
                            if (copyTo != null) {
                                //在"审批-抄送到我"处，显示抄送到我处(copyTo)的数量徽章
                                setBadgeNumber(copyTo, String.valueOf(copyToCount), TextView.VISIBLE);
                            }
                        }
                    } else if (pos.equals("my")) {
                        // For "my" the server value is passed through as text without being
                        // parsed.
                        number = object.getString("other");
                        Const.otherNumber = number;
                    }
                    //在底部导航icon上显示数量徽章（审批和我的）
                    refreshNavigationBadge(activity, pos, number, visibility);

                    //app Icon上显示数量
                    refreshAppBadge(activity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * app Icon上显示数量
     * @param activity activity
     */
    public static void refreshAppBadge(Activity activity) {
        // Sums the three cached counts with empty strings as 0, e.g. "5", "" and "2" give 7, and
        // pushes that total to the launcher.
        int number = (!Const.approvingNumber.equals("")) ? Integer.parseInt(Const.approvingNumber)  :0;
        number += (!Const.copyToNumber.equals("")) ? Integer.parseInt(Const.copyToNumber)  :0;
        number += (!Const.otherNumber.equals("")) ? Integer.parseInt(Const.otherNumber)  :0;
        setAppBadge(activity, number);
    }

    /**
     * 在底部导航icon上显示数量徽章
     * @param activity activity
     * @param pos "approve" ：审批，"my"：我的
     * @param number 待办数量
     * @param visibility TextView.VISIBLE or TextView.GONE
      */
    public static void refreshNavigationBadge(Activity activity, String pos, String number, int visibility){
        // A null activity returns before any view lookup.
        if(activity==null ){
            return;
        }
        View itemView = null;
        // Only "approve" and "my" map to a tab item; any other pos leaves itemView null.
        switch (pos){
            case "approve":
                itemView = activity.findViewById(R.id.navigation_approve);
                break;
            case "my":
                itemView = activity.findViewById(R.id.navigation_my);
                break;
        }
        // Without the item (another screen, or another pos) only a badge cached earlier is updated.
        if (itemView == null) {
            Log.e("PushMessage", "tab is null");
            if (!Const.mapBadgeView.containsKey(pos)) return;
        }

        TextView textBadge;
        // The first call for a pos inflates badge_view into the tab item and caches its TextView
        // under pos; later calls reuse the cached view, so the badge is added to the tab only
        // once.
        if (!Const.mapBadgeView.containsKey(pos)) {
            View badgeView = LayoutInflater.from(activity).inflate(R.layout.badge_view, null);
            ((BottomNavigationItemView) itemView).addView(badgeView);
            textBadge = badgeView.findViewById(R.id.text_badge);
            Const.mapBadgeView.put(pos, textBadge);
        } else {
            textBadge = Const.mapBadgeView.get(pos);
        }
        if (textBadge != null) {
            setBadgeNumber(textBadge, number, visibility);
        } else {
            Log.e("PushMessage", "textBadge is null");
        }
    }

    /** 显示徽章的数量
     */
    public static void setBadgeNumber(TextView textBadge, String number, int visibility){
        //数量为空或为0时隐藏徽章
        textBadge.setText(number);
        // The text is set even when hidden; "" or "0" hides the badge whatever visibility the
        // caller asked for, e.g. ("0", VISIBLE) still ends GONE.
        if (number.equals("") ||  number.equals("0"))
            textBadge.setVisibility(View.GONE);
        else
            textBadge.setVisibility(visibility);
    }

    /**
     * 隐藏徽章
     * @param activity activity
     * @param pos 需隐藏的徽章位置
     * @param visibility 一般是TextView.GONE
     */
    public static void setBadgeVisibility(Activity activity, String pos, int visibility){
        // Acts only on a badge already cached under pos and decides from its current text, so a
        // zero badge stays hidden even when VISIBLE is requested; unknown keys do nothing.
        if (Const.mapBadgeView.containsKey(pos)){
            TextView textBadge = Const.mapBadgeView.get(pos);
            if(textBadge != null) {
                //数量为空或为0时隐藏徽章
                if (textBadge.getText().toString().equals("0") ||
                        textBadge.getText().toString().equals(""))
                    textBadge.setVisibility(View.GONE);
                else
                    textBadge.setVisibility(visibility);
            }
        }
    }

    /**
     * 在app图标上显示数量徽章（仅支持VIVO和HUAWEI桌面）
     * @param context context
     * @param count 徽章数量
     */
    public static void setAppBadge(Context context, int count){
        // The brand is matched in upper case; only the two brands in the switch get a launcher
        // count, all others return with no effect. Both cases call a launcher content provider
        // method change_badge with this package, the SplashActivity class name and the count.
        String brand = SystemUtil.getDeviceBrand();
        switch (brand) {
            case "VIVO":
                Uri contentUri = Uri.parse("content://com.vivo.abe.provider.launcher.notification.num");
                Bundle extra = new Bundle();
                extra.putString("package", "cn.elnevo.rtoaapp");
                extra.putString("class", "cn.elnevo.rtoaapp.activity.SplashActivity");
                extra.putInt("badgenumber", count);
                ContentProviderClient provider = null;
                try{
                    // An unstable client keeps a crash in the provider process from ending this
                    // app; a missing provider yields null and is skipped, and the client is closed
                    // in finally whether or not the call throws.
                    provider = context.getContentResolver().acquireUnstableContentProviderClient(contentUri);
                    if(provider != null){
                        provider.call("change_badge", null, extra).getInt("result");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    if(provider != null){
                        provider.close();
                    }
                }
                break;
            case "HUAWEI":
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("package", "cn.elnevo.rtoaapp");
                    bundle.putString("class", "cn.elnevo.rtoaapp.activity.SplashActivity");
                    bundle.putInt("badgenumber", count);
                    // Any exception from the call is printed and swallowed, so badge failures
                    // never reach the caller.
                    context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 上传token
     * @param context context
     */
    public static void uploadToken(Context context){
        // Sends the push token, device id, brand and app version as URL query parameters; nothing
        // is sent while Const.host is null.
        String androidId = SystemUtil.getAndroidId(context);//获取安卓Id 唯一
        String brand = SystemUtil.getDeviceBrand();//获取手机品牌
        String version = SystemUtil.getAppVersion(context);//获取app版本
        if(Const.host != null){
            String url = Const.host+"/App/Login.ashx?mode=push&token="+ Const.token +"&deviceID="+androidId+"&brand="+brand+"&version="+version;
            new HttpUtil().getNetData_context(context, url, new HttpUtil.GetData() {
                @Override
                public void getBytes(byte[] bytes) { }
            });
        }
    }
}
