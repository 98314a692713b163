/*
 * Device and app helpers: brand, model, OS release, Android id and version name from the platform,
 * an installed-package check, a configured date-hour picker and a logout routine. The upper-cased
 * brand from getDeviceBrand is the string the other utilities switch on. exitApp tears down in a
 * fixed order: it broadcasts the service stop action, closes the database, deletes stored cookies
 * and host, clears the in-memory cookie store, then relaunches MainActivity and finishes the
 * caller.
 */
package cn.elnevo.rtoaapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import cn.elnevo.rtoaapp.activity.MainActivity;
import cn.elnevo.rtoaapp.db.DBHelper;
import cn.elnevo.rtoaapp.model.Const;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SystemUtil {

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        // Upper-cased so callers can compare against fixed upper-case brand labels however the
        // device reports the brand.
        return Build.BRAND.toUpperCase();
    }

    public static String getAndroidId(Context context){
        return Settings.System.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public static String getAppVersion(Context context){
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // Returns null when the package lookup fails.
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Check if the target app is installed
     *
     * @param packageName app package name
     * @return Target app: true, not installed: false
     */
    public static boolean checkAppInstalled(Context context, String packageName) {
        // Null or empty names are rejected without querying the package manager; otherwise every
        // installed package is scanned for an exact name match.
        if (packageName == null || packageName.isEmpty())
            return false;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        if (packageInfoList != null) {
            if (packageInfoList.isEmpty()) {
                return false;
            } else {
                for (int i = 0; i < packageInfoList.size(); i++) {
                    if (packageName.equals(packageInfoList.get(i).packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static TimePickerView timePicker(Context context){
        //时间选择器
        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        Calendar startDate = Calendar.getInstance();
        // The picker is limited to a fixed range of years and opens on the current time.
        startDate.set(2000, Calendar.JANUARY, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2029, Calendar.DECEMBER, 31);
        TimePickerView pickerView = new TimePickerBuilder(context, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // The callback view is cast to TextView and receives the formatted time, so the
                // picker must be shown for a TextView.
                TextView textView = (TextView) v;
                textView.setText(getTimes(date));
            }
        }).setType(new boolean[]{true, true, true, true, false, false})// 显示年月日时
                .setLabel("年", "月", "日", "时", "", "" )
                .isCenterLabel(true) //是否只显示中间选中项的 label 文字，false则每项item全部都带有 label。
                .setDividerColor((0xff444444))
                .setContentTextSize(16)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setDecorView(null)
                .build();
        return pickerView;
    }

    private static String getTimes(Date date) {
        // Minutes are always written as 00 because the picker selects only down to the hour, e.g.
        // a picked 14:37 is written as 14:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:00");
        return sdf.format(date);
    }

    /**
     * 退出app
     */
    public static void exitApp(Activity activity) {
        //停止服务
        Intent intent_server = new Intent(Const.ACTION_SERVICE_STOP);
        activity.sendBroadcast(intent_server);
        // The shared helper's writable database is fetched only to be closed.
        SQLiteDatabase db = DBHelper.getInstance(activity).getWritableDatabase();
        db.close();

        //删除本地信息
        IOUtil.deleteData(activity, "cookies");
        IOUtil.deleteData(activity, "host");

        //清除cookie
        Const.cookieStore.clear();
        //重启app
        Intent backIntent = new Intent(activity.getApplicationContext(), MainActivity.class);
        // MainActivity is started with an exit extra set to true, then the calling activity is
        // finished.
        backIntent.putExtra("exit", true);
        activity.startActivity(backIntent);
        activity.finish();
    }
}
