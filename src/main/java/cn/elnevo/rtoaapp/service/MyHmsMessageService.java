package cn.elnevo.rtoaapp.service;

import android.os.Bundle;
import android.text.TextUtils;

import cn.elnevo.rtoaapp.model.Const;

import com.huawei.hms.push.HmsMessageService;

/**
 * Both onNewToken overloads store the token the same way.
 */
public class MyHmsMessageService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        // Empty or null tokens are skipped so an earlier valid Const.token is never overwritten
        // with a blank one.
        if(!TextUtils.isEmpty(token)){
            Const.token = token;
        }
    }

    @Override
    public void onNewToken(String token, Bundle bundle) {
        if(!TextUtils.isEmpty(token)){
            Const.token = token;
        }
    }
}
