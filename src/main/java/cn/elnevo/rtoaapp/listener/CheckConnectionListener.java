/*
 * Handles Smack connection events for the XmppService it is given. After a new login that did not
 * resume an earlier session, it sends an available presence itself. After an error closes the
 * connection, it asks the service to rebuild through initXMPPTask, unless the error is a stream
 * conflict or Smack's ReconnectionManager will reconnect on its own.
 */
package cn.elnevo.rtoaapp.listener;

import android.util.Log;

import cn.elnevo.rtoaapp.service.XmppService;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * 连接状态监听：重连登录后重新上线，断线且未自动重连时重新登录（被挤下线除外）
 */
public class CheckConnectionListener extends AbstractConnectionListener {
    private XmppService mService;

    public CheckConnectionListener(XmppService service) {
        this.mService = service;
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        // A resumed stream-management session continues the old session on the server, so no new
        // presence is sent.
        if (resumed)
            return;
        try {
            // 连接未设置自动发送presence
            connection.sendStanza(new Presence(Presence.Type.available));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Log.e("CheckConnection", "connectionClosedOnError: " + e);
        // 账号在别处登录时不再重连
        if (e instanceof XMPPException.StreamErrorException
                && ((XMPPException.StreamErrorException) e).getStreamError().getCondition() == StreamError.Condition.conflict)
            return;
        XMPPTCPConnection connection = mService.getConnection();
        // Rebuilds only when Smack will not reconnect by itself, so the two never both open a
        // connection; with a null connection nothing is done.
        if (connection != null && !ReconnectionManager.getInstanceFor(connection).isAutomaticReconnectEnabled()) {
            mService.initXMPPTask();
        }
    }
}
