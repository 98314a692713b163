/*
 * Receives HeyTap data messages and passes each one to the compatible base callback, using the
 * application context in place of the context it was given.
 */
package cn.elnevo.rtoaapp.service;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

public class MyOppoMessageService extends CompatibleDataMessageCallbackService {
    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        super.processMessage(context.getApplicationContext(), dataMessage);
    }
}
