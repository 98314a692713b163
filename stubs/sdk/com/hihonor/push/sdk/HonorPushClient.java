// Stand-in for the Honor push SDK's HonorPushClient: with auto-init on, hands a new token to the app's HonorMessageService.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class HonorPushClient {
    private static final HonorPushClient instance = new HonorPushClient();

    public static HonorPushClient getInstance() {
        return instance;
    }

    public boolean checkSupportHonorPush(Context context) {
        return true;
    }

    public void init(Context context, boolean isAutoInit) {
        if (isAutoInit) {
            context.startService(new Intent(HonorMessageService.ACTION).setPackage(context.getPackageName())
                    .putExtra(HonorMessageService.EXTRA_TOKEN, "HONOR-" + UUID.randomUUID()));
        }
    }
}
