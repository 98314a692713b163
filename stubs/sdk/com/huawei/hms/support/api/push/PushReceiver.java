// Stand-in for Huawei push 2.x's PushReceiver: a BroadcastReceiver that passes a token or a message to the app's overrides.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {
    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("device_token")) {
            onToken(context, intent.getStringExtra("device_token"), intent.getExtras());
        } else if (intent.hasExtra("msg_data")) {
            onPushMsg(context, intent.getByteArrayExtra("msg_data"), intent.getExtras());
        }
    }
}
