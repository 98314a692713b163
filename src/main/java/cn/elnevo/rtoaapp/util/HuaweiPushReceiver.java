/*
 * Relays Huawei push events to listeners in the app: the token and each message payload are
 * wrapped in an Intent with an action from Const and one extra, then passed to every registered
 * IPushCallback. The listener list is static, and one lock guards register, unregister and
 * delivery.
 */
package cn.elnevo.rtoaapp.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 负责接收华为推送的Token信息和消息数据
 */
public class HuaweiPushReceiver extends PushReceiver {
    /**
     * Static, so registrations outlive receiver instances; the same listener can be added twice,
     * is called once per entry, and each remove drops one entry.
     */
    private static List<IPushCallback> pushCallbacks = new ArrayList<>();
    private final static Object CALLBACK_LOCK= new Object();

    /**
     * 接口回调注册
     * @param iPushCallback 回调
     */
    public static void registerPushCallback(IPushCallback iPushCallback){
        synchronized (CALLBACK_LOCK){
            pushCallbacks.add(iPushCallback);
        }
    }

    /**
     * 接口回调移除
     * @param iPushCallback 回调
     */
    public static void unRegisterPushCallback(IPushCallback iPushCallback){
        synchronized (CALLBACK_LOCK){
            pushCallbacks.remove(iPushCallback);
        }
    }

    /**
     * @param context
     * @param token   华为给的token，也是此次app的唯一标识
     * @param bundle
     */
    @Override
    public void onToken(Context context, String token, Bundle bundle) {

        Intent intent = new Intent();
        intent.setAction(Const.ACTION_TOKEN);
        intent.putExtra("action.updateToken", token);
        callBack(intent);


    }

    /**
     * @param context
     * @param bytes
     * @param bundle
     * @return
     */
    @Override
    public boolean onPushMsg(Context context, byte[] bytes, Bundle bundle) {
        try {
            // The payload is decoded as UTF-8; a decoding or listener exception is logged, and
            // false is still returned.
            String content = new String(bytes, "UTF-8");
            Intent intent = new Intent();
            intent.setAction(Const.ACTION_UPDATEUI);
            intent.putExtra("action.updateUi", content);
            callBack(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 如果返回false，SDK会展示push内容；
        // 如果返回true，SDK不会展示push内容，需要开发者自己处理展示。
        return false;
    }

    private static void callBack(Intent intent){
        // Null entries are skipped, and listeners run in registration order on the receiving
        // thread while the lock is held.
        synchronized (CALLBACK_LOCK){
            for (IPushCallback pushCallback : pushCallbacks){
                if (pushCallback != null){
                    pushCallback.onReceive(intent);
                }
            }
        }
    }

    public interface IPushCallback {
        void onReceive(Intent intent);
    }
}
