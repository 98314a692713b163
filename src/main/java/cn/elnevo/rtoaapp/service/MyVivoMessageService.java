/*
 * Handles vivo push callbacks but acts only on registration ids; transparent and foreground
 * notification messages are ignored. Each new regId becomes the shared Const.token and is then
 * uploaded through PushMessage.uploadToken, which reads that shared value, so the assignment has
 * to happen before the upload.
 */
package cn.elnevo.rtoaapp.service;

import android.content.Context;

import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.PushMessage;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class MyVivoMessageService extends OpenClientPushMessageReceiver {
    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage unvarnishedMessage) {

    }

    /**
     * 当应用前台运行时，通知消息到达时回调 onForegroundMessageArrived
     */
    @Override
    public void onForegroundMessageArrived(UPSNotificationMessage upsNotificationMessage) {

    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        // Unlike the Huawei service, a null or empty regId overwrites Const.token before the
        // upload.
        Const.token = regId;
        PushMessage.uploadToken(context.getApplicationContext());
    }

}
