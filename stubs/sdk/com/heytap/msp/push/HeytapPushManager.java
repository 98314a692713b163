// Stand-in for the OPPO (heytap) push SDK's HeytapPushManager: register hands a new register id to the callback.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
    public static void init(Context context, boolean needLog) {
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        callback.onRegister(0, "OPPO-" + UUID.randomUUID(), context.getPackageName(), context.getPackageName());
    }
}
