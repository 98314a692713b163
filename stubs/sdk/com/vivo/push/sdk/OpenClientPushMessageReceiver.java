// Stand-in for the vivo push SDK's OpenClientPushMessageReceiver: a BroadcastReceiver that passes a new reg id to onReceiveRegId.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

public class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_REG_ID = "regId";

    public void onTransmissionMessage(Context context, UnvarnishedMessage unvarnishedMessage) {
    }

    public void onForegroundMessageArrived(UPSNotificationMessage upsNotificationMessage) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a reg id is passed on, so the message callbacks never fire here, unlike in the vivo
        // SDK.
        if (intent.hasExtra(EXTRA_REG_ID)) onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID));
    }
}
