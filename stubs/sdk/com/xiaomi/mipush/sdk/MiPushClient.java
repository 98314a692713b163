// Stand-in for the Xiaomi push SDK's MiPushClient: registerPush gets a reg id, which the SDK hands only to a PushMessageReceiver (the app declares none).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class MiPushClient {
    public static void registerPush(Context context, String appID, String appKey) {
        Log.i("MiPushClient", "registerPush regId=XIAOMI-" + UUID.randomUUID());
    }
}
