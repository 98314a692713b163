package cn.elnevo.rtoaapp.service;

import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.PushMessage;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

/**
 * Stores each new Honor push token and reports it to the server; incoming data messages are
 * ignored.
 */
public class MyHonorMessageService extends HonorMessageService {

    @Override
    public void onNewToken(String pushToken) {
        // Const.token must be set before uploadToken, which reads the shared value.
        Const.token = pushToken;
        PushMessage.uploadToken(getApplicationContext());
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg message) {

    }
}
