/*
 * Runs a bound service that puts itself in the foreground when created, showing the notification
 * from PushMessage.getNotification under id 988. Binding returns a LocalBinder whose getService
 * hands back this instance to callers in the same process.
 */
package cn.elnevo.rtoaapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import cn.elnevo.rtoaapp.utils.PushMessage;

public class HideNotification extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public HideNotification getService() {
            return HideNotification.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(988, PushMessage.getNotification(this));
        Log.e("HideNotification", "onCreate");
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the foreground notification, so nothing stays in the shade
        // after the service is destroyed.
        stopForeground(true);
        Log.e("HideNotification", "onDestroy");
        super.onDestroy();
    }
}
