/*
 * Checks the server for a newer app build and offers to download it. updateApp fetches the server
 * version code and compares it with the installed versionCode; only when the server's is higher
 * does getUpgrade fetch the upgrade text, which showDialog shows in a confirm dialog. Confirming
 * starts DownLoadActivity with the APK address, provided the storage-write permission check
 * passes. Both requests go through HttpUtil callbacks, and JSON errors are only printed, so a bad
 * reply ends the flow without any message to the user.
 */
package cn.elnevo.rtoaapp.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.elnevo.rtoaapp.activity.DownLoadActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeAppUtil {
    /**
     * Returns the installed versionCode, or 0 if the package lookup fails; with 0, any positive
     * server version counts as newer.
     */
    private static int getAPPLocalVersion(Context ctx) {
        int currentVersion = 0;
        PackageManager manager = ctx.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(ctx.getPackageName(), 0);
            currentVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public static String getVersionName(Context ctx) {
        String versionName = "";
        PackageManager manager = ctx.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(ctx.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Example: installed versionCode 12 and a reply of {"versionCode":13} leads to
     * getUpgrade(activity, 13), while a reply of 12 or lower does nothing. The reply bytes are
     * decoded with the platform default charset.
     */
    public static void updateApp(final Activity activity){
        String url = Const.MAIN_SERVER + "/App/AppVersion.ashx?mode=version";
        HttpUtil util = new HttpUtil();
        util.getNetData(activity, url, false, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] b) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(b));
                    int serverVer = jsonObject.getInt("versionCode");
                    int localVer = getAPPLocalVersion(activity);
                    if (localVer < serverVer){
                        getUpgrade(activity, serverVer);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The reply must hold an "upgrade" string, which becomes the dialog message; serverVer is only
     * passed through.
     */
    private static  void  getUpgrade(final Activity activity, final int serverVer){
        String url = Const.MAIN_SERVER + "/App/AppVersion.ashx?mode=upgrade";
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData(activity, url, false, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] b) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(b));
                    String upgrade = jsonObject.getString("upgrade");
                    showDialog(activity, serverVer, upgrade);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private static void showDialog(final Activity activity, final int serverVer, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("升级提示：").setMessage(message).setPositiveButton("是，马上升级",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When IOUtil.checkPermission returns false, nothing else happens and the
                        // dialog closes without starting the download.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                if(IOUtil.checkPermission(activity,permission)) {
                                    String apkUrl = Const.MAIN_SERVER + "/App/oa.apk";
                                    Intent intent = new Intent(activity, DownLoadActivity.class);
                                    intent.putExtra("url", apkUrl);
                                    activity.startActivity(intent);
                                }
                            }
                        });
            }
        }).setNegativeButton("不，等会再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
    }
}
