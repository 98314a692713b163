// Stand-in for Huawei HMS push's HmsMessaging: with auto-init on, hands a new token to the app's HmsMessageService.
package com.huawei.hms.push;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class HmsMessaging {
    private final Context context;

    private HmsMessaging(Context context) {
        this.context = context;
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging(context);
    }

    public void setAutoInitEnabled(boolean enable) {
        if (enable) {
            context.startService(new Intent(HmsMessageService.ACTION).setPackage(context.getPackageName())
                    .putExtra(HmsMessageService.EXTRA_TOKEN, "HMS-" + UUID.randomUUID()));
        }
    }
}
