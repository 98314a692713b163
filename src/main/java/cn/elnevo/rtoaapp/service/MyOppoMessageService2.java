/*
 * Passes each HeyTap data message, with the context it received, straight to the base callback
 * service without further handling.
 */
package cn.elnevo.rtoaapp.service;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

public class MyOppoMessageService2 extends DataMessageCallbackService {
    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        super.processMessage(context, dataMessage);
    }
}
