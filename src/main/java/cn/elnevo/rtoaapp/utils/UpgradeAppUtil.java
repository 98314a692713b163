/*
 * Checks the server for a newer build and offers it in a dialog. updateApp compares the local
 * versionCode with the server's; when the server's is higher, updateApp_isNowDo applies a
 * per-brand deferral stored under the "upgrade" key, and getUpgrade then fetches the release text
 * and calls showDialog. Confirming opens DownLoadActivity on the APK path under Const.host, and a
 * link in the dialog opens ExplorerActivity on the main server for a manual download. The static
 * dialog field lets the button listeners dismiss the dialog they belong to.
 */
package cn.elnevo.rtoaapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.DownLoadActivity;
import cn.elnevo.rtoaapp.activity.ExplorerActivity;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.view.ClickableSpanBlue;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeAppUtil {
    /**
     * Reassigned each time showDialog runs, so the buttons dismiss whichever dialog was created
     * last.
     */
    private static AlertDialog dialog;

    /**
     * 系统获取当前app的版本号
     */
    private static int getAPPLocalVersion(Context context) {
        // Stays 0 when the package lookup fails, which makes any positive server code count as
        // newer.
        int versionCode = 0;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 系统获取当前app的版本名
     */
    public static String getVersionName(Context context) {
        // Returns "" rather than throwing when the lookup fails.
        String version = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * is update now ?
     */
    public static void updateApp_isNowDo(Activity activity, int serverVersionCode) {
        // Defaults to updating now; only the brands in the switch go through the deferral, all
        // others fetch the upgrade at once.
        boolean isNowDo = true;//是否立即更新
        String brand = SystemUtil.getDeviceBrand();
        Date now = new Date();//获取当前时间
        switch (brand) {
            case "XIAOMI":
            case "OPPO":
            case "VIVO":
            case "HONOR":
            case "REDMI":
            case "HUAWEI":
                // The stored value is the deferral start in milliseconds. Whole days elapsed are
                // found by integer division and must exceed 7: eight days later the prompt appears
                // and the record is cleared, while 7 days and 23 hours still counts as 7 and
                // waits.
                String str_time = IOUtil.getData(activity, "upgrade");//获取本地记录的时间
                // An empty stored value means no deferral is running, so the current time is
                // recorded and this prompt is skipped.
                if (str_time.equals("")) {
                    //第一次：记录 “推迟时间”，不更新
                    IOUtil.saveData(activity, "upgrade", String.valueOf(now.getTime()));
                    isNowDo = false;
                } else {
                    //判断是否已推迟7天
                    if ((now.getTime() - Long.parseLong(str_time) )/ (1000 * 24 * 60 * 60) > 7) {
                        //大于7天：更新
                        isNowDo = true;
                        //删除 本地晚点更新的“推迟时间”
                        IOUtil.saveData(activity, "upgrade", "");
                    } else {
                        //小于7天：不更新
                        isNowDo = false;
                    }
                }
                break;
        }
        if (isNowDo) {
            getUpgrade(activity, serverVersionCode);
        }
    }

    /**
     * 通过 versionCode 与服务器的 文件 AppVersion.ashx?mode=version 对比，
     * 是否更新App， 并确定是否更新的方式。
     */
    public static void updateApp(Activity activity) {
        // When the local code is lower the deferral check runs; otherwise the stored deferral time
        // is cleared so a later update starts a fresh wait.
        String url = Const.host + "/App/AppVersion.ashx?mode=version";
        new HttpUtil().getNetData(activity, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                try {
                    // A malformed or incomplete reply is only printed, so no prompt appears.
                    JSONObject object = new JSONObject(new String(bytes));
                    int serverVersionCode = object.getInt("versionCode");
                    if (getAPPLocalVersion(activity) < serverVersionCode) {
                        updateApp_isNowDo(activity, serverVersionCode);
                    } else {
                        IOUtil.saveData(activity, "upgrade", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取服务器 Upgrade，并显示更新对话框
     *
     * @param activity
     */
    private static void getUpgrade(Activity activity, int serverVer) {
        // The reply's upgrade text becomes the dialog body and serverVer is only passed through;
        // any exception here, not just JSON errors, is printed and no dialog is shown.
        String url = Const.host + "/App/AppVersion.ashx?mode=upgrade";
        new HttpUtil().getNetData(activity, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                try {
                    JSONObject object = new JSONObject(new String(bytes));
                    String upgrade = object.getString("upgrade");
                    showDialog(activity, serverVer, upgrade);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示更新对话框
     *
     * @param activity
     * @param upgrade
     */
    private static void showDialog(Activity activity, int serverVer, String upgrade) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_upgrade, null);
        Button btn_yes = dialogView.findViewById(R.id.btn_yes);
        Button btn_no = dialogView.findViewById(R.id.btn_no);
        // Characters 22 to 25 are the last four, the manual-download words; the span turns them
        // into a link that opens ExplorerActivity on Const.MAIN_SERVER.
        SpannableString ss = new SpannableString("    如果您的app不能自动升级，请点击 手动下载");
        ss.setSpan(new ClickableSpanBlue() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(activity, ExplorerActivity.class);
                intent.putExtra("url", Const.MAIN_SERVER);
                intent.putExtra("title", "手动下载app");
                activity.startActivity(intent);
            }
        }, 22, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv_upgrade = dialogView.findViewById(R.id.text_1);
        TextView tv_addition = dialogView.findViewById(R.id.text_2);
        tv_upgrade.setText(upgrade);
        tv_addition.setText(ss);
        // LinkMovementMethod is needed for the span's onClick to receive taps.
        tv_addition.setMovementMethod(LinkMovementMethod.getInstance());

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before DownLoadActivity is started with the APK address
                // under Const.host.
                dialog.dismiss();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //通过下载链接下载最新的Apk
                        String downloadPath = Const.host + "/App/oa.apk";
                        Intent intent_download = new Intent(activity, DownLoadActivity.class);
                        intent_download.putExtra("url", downloadPath);
                        activity.startActivity(intent_download);
                    }
                });
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining only closes the dialog and leaves the stored deferral untouched, so a
                // later updateApp call may prompt again.
                dialog.dismiss();
            }
        });
        builder.setView(dialogView);
        // The created dialog is stored in the static field before show so the listeners above can
        // dismiss it.
        dialog = builder.create();
        dialog.show();
    }
}
