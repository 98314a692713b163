package cn.elnevo.rtoaapp.service;

import android.os.Bundle;
import android.text.TextUtils;

import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.PushMessage;

import com.huawei.hms.push.HmsMessageService;

public class MyHuaweiMessageService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        // An empty token keeps the previous Const.token, but the upload still runs, so the last
        // known token is sent again.
        if ((!TextUtils.isEmpty(token))) {
            Const.token = token;
        }
        PushMessage.uploadToken(getApplicationContext());
    }

    /**
     * Bundle variant behaves the same as the single-argument form; the bundle is not read.
     */
    @Override
    public void onNewToken(String token, Bundle bundle) {
        if ((!TextUtils.isEmpty(token))) {
            Const.token = token;
        }
        PushMessage.uploadToken(getApplicationContext());
    }
}
