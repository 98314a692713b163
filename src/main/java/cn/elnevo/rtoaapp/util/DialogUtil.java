/*
 * Shows modal alert dialogs with a fixed title to report error messages.
 */
package cn.elnevo.rtoaapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

    /**
     * 错误提示，带确定按钮
     */
    public static void errorShowClose(final Activity mContext, String mMessage) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("提示：");
        dialog.setMessage(mMessage);
        // The listener is empty, but pressing the button still closes the dialog.
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }
    /**
     * 弹出错误提示
     */
    public static void errorShow(Context mContext, String mMessage) {
        // Returns silently on a null context; errorShowClose has no such check.
        if (mContext == null) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("提示：");
        dialog.setMessage(mMessage);
        // The dialog has no buttons, so the user closes it with back or by touching outside it.
        dialog.show();
    }


}
