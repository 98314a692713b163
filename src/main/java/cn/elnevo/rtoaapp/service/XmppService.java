/*
 * Keeps an XMPP session alive in the background. On creation it turns on Smack's automatic
 * reconnection and starts a worker thread that connects and logs in with the stored username and
 * password. It reports the result with a Const.ACTION_IS_LOGIN_SUCCESS broadcast and stops itself
 * on failure. The connection comes from XmppManager and is cached in a field that getConnection
 * refreshes. A receiver stops the service when Const.ACTION_SERVICE_STOP arrives, and a static
 * instance lets other code reach getConnection and getOfflineMessage.
 */
package cn.elnevo.rtoaapp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.elnevo.rtoaapp.ProgressConnection;
import cn.elnevo.rtoaapp.listener.CheckConnectionListener;
import cn.elnevo.rtoaapp.listener.FriendsPacketListener;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.IOUtil;
import cn.elnevo.rtoaapp.utils.XmppManager;

import java.net.DatagramSocket;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.offline.OfflineMessageManager;

public class XmppService extends Service {

    /**
     * Set to false only when the service is stopped by the Const.ACTION_SERVICE_STOP broadcast.
     */
    private Boolean isAutoStart = true;
    private String mUsername;
    private String mPassword;
    private XMPPTCPConnection xmppConnection;
    private MyBinder myBinder;
    private MyServiceConnection myServiceConnection;
    /**
     * Assigned in onCreate and not cleared in onDestroy, so getInstance returns null only before
     * the first creation.
     */
    private static XmppService mInstance;
    private XmppManager mXmppManager;
    public static DatagramSocket ds;
    private ConnectionListener checkConnectionListener;
    private BroadcastReceiver receiver;
    private FriendsPacketListener friendsPacketListener;

    static {
        // Class.forName runs ReconnectionManager's static initialisation when this class loads,
        // before onCreate sets its default policy.
        try {
            Class.forName("org.jivesoftware.smack.ReconnectionManager");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binder handed to clients by onBind; basicTypes does nothing and getProName always answers
     * the fixed string "aaa".
     */
    public class MyBinder extends ProgressConnection.Stub {

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }

        @Override
        public String getProName() throws RemoteException {
            return "aaa";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        if (myBinder == null) {
            myBinder = new MyBinder();
        }
        myServiceConnection = new MyServiceConnection();
        // A missing connection gets a login attempt and sets reconnection defaults, while a cached
        // but disconnected one only gets a new login attempt.
        if (xmppConnection == null) {
            initXMPPTask();
            ReconnectionManager.setDefaultReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY);
            ReconnectionManager.setEnabledPerDefault(true);
        } else if (!xmppConnection.isConnected()) {
            initXMPPTask();
        }
        // A fresh receiver is registered on each creation and unregistered in onDestroy.
        initReceiver();
    }

    public static XmppService getInstance() {
        return mInstance;
    }

    /**
     * Asks XmppManager each time instead of returning the cached field, and stores the answer so
     * the login thread and callers use the same connection.
     */
    public XMPPTCPConnection getConnection() {
        xmppConnection = XmppManager.getInstance(this).getConnection();
        return xmppConnection;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    /**
     * Connect and login run on a new thread so they stay off the main thread that calls onCreate;
     * any exception is only printed.
     */
    public void initXMPPTask() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loginXMPP();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loginXMPP() {
        // Credentials are read from storage again on each attempt, so a changed username or
        // password applies to the next login.
        mUsername = IOUtil.getData(this, "username");
        mPassword = IOUtil.getData(this, "pwd");
        if (xmppConnection == null) {
            xmppConnection = XmppManager.getInstance(this).getConnection();
        }
        // When connect fails, the failure is broadcast like a failed login and the login block below
        // is skipped.
        if (xmppConnection != null && !xmppConnection.isConnected()) {
            try {
                xmppConnection.connect();
            } catch (Exception e) {
                e.printStackTrace();
                sendLoginBroadcast(false);
                this.stopSelf();
            }
        }

        if (xmppConnection != null && xmppConnection.isConnected()) {
            try {
                // An earlier CheckConnectionListener is removed before logging in again, so
                // repeated logins on one connection do not stack listeners.
                if(checkConnectionListener != null){
                    xmppConnection.removeConnectionListener(checkConnectionListener);
                    checkConnectionListener = null;
                }
                xmppConnection.login(mUsername, mPassword);
                // If login returns without authenticating, the service reports failure and stops,
                // just as it does when login throws.
                if (xmppConnection.isAuthenticated()) {

                    sendLoginBroadcast(true);

                    // The connection monitor is attached only after a successful login.
                    checkConnectionListener = new CheckConnectionListener(this);
                    xmppConnection.addConnectionListener(checkConnectionListener);

                    //必须要在登陆之后
                    Presence presence = new Presence(Presence.Type.available);
                    xmppConnection.sendStanza(presence);
                } else {
                    sendLoginBroadcast(false);
                    this.stopSelf();
                }

            } catch (Exception e) {
                e.printStackTrace();
                sendLoginBroadcast(false);
                this.stopSelf();
            }
        }
    }

    /**
     * 发送登录广播
     * @param b 是否登录成功
     */
    void sendLoginBroadcast(boolean isSuccess){
        // Receivers read the result from the isLoginSuccess extra; loginXMPP sends false before
        // each of its stopSelf calls.
        Intent intent = new Intent(Const.ACTION_IS_LOGIN_SUCCESS);
        intent.putExtra("isLoginSuccess", isSuccess);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored, so a restart relies on onCreate to log in again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e("XmppService", "onDestroy");
        try {
            // An open connection is closed with an unavailable presence so contacts see the user
            // go offline; a closed one is left alone.
            if (xmppConnection != null) {
                Presence presence = new Presence(Presence.Type.unavailable);
                if (xmppConnection.isConnected())
                    xmppConnection.disconnect(presence);
            }
            // These calls share one catch block, so stopForeground and super.onDestroy still run
            // if any of them throws.
            unregisterReceiver(receiver);
            if (myServiceConnection != null)
                unbindService(myServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopForeground(true);
        super.onDestroy();
    }

    private void initReceiver(){
        //注册广播
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A matching action clears isAutoStart and stops this service.
                if(action.equals(Const.ACTION_SERVICE_STOP)){
                    stopService();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Const.ACTION_SERVICE_STOP);
        registerReceiver(receiver,intentFilter);
    }

    private void stopService(){
        isAutoStart = false;
        XmppService.this.stopSelf();
    }

    /**
     * Only logs disconnection; onServiceConnected ignores the binder it receives.
     */
    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //进程断开
            Log.e("XmppService", "onServiceDisconnected");
        }
    }

    /**
     * 获取离线消息
     *
     * @return List<Message>  返回类型
     */
    public List<Message> getOfflineMessage() throws Exception {
        //	获取到连接
        XMPPTCPConnection connection = XmppManager.getInstance(this).getConnection();
        //	创建离线消息管理类
        OfflineMessageManager offlineMessageManager = new OfflineMessageManager(connection);
        //	获取离线消息
        List<Message> messages = offlineMessageManager.getMessages();
        //	离线消息的个数
        int messageCount = offlineMessageManager.getMessageCount();

        //	删除离线消息
        offlineMessageManager.deleteMessages();
        // The available presence is sent after the fetch and delete, so the server has no stored
        // messages left to push once the user shows as online. If the fetch or delete throws, no
        // presence is sent and the exception reaches the caller.
        connection.sendStanza(new Presence(Presence.Type.available));
        Log.e("XmppService", "sendStanza(presence)");
        return messages;
    }
}
