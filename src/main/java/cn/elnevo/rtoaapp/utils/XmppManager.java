/*
 * Holds one lazily built XMPP client connection for the app and wires up its incoming traffic.
 * getConnection builds the connection on first use from constant or stored server settings, and it
 * does not connect or log in. While building, it registers a push-message handler, a chat listener
 * and a roster listener. Push messages from the push address are parsed and routed to in-app
 * handling, a system notification, or a to-do refresh broadcast, depending on their type and
 * whether the app is in the foreground.
 */
package cn.elnevo.rtoaapp.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.elnevo.rtoaapp.OAApplication;
import cn.elnevo.rtoaapp.listener.MsgListener;
import cn.elnevo.rtoaapp.model.Const;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class XmppManager {
    private static XmppManager xmppManager;
    private Context mContext;
    /** 单例Connection */
    private XMPPTCPConnection xmppConnection = null;
    private String serverHost;
    private String serverName;
    private ConnectionListener connectionListener;


    public XmppManager(Context context) {
        this.mContext = context;
    }

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public synchronized static XmppManager getInstance(Context context) {
        if (xmppManager == null) {
            xmppManager = new XmppManager(context);
        }
        return xmppManager;
    }

    /**
     * Returns null if building failed, and the next call tries again.
     */
    public XMPPTCPConnection getConnection() {
        if (xmppConnection == null) {
            initConnection();
        }
        return xmppConnection;
    }

    /**
     * 建立连接
     *
     */

    private XMPPTCPConnection initConnection() {

            try {
                if (xmppConnection == null) {
                    // Both constants must be non-empty to be used; otherwise both values come from
                    // IOUtil.getData under the keys "host" and "serverName".
                    if (Const.SERVER_HOST != null && !Const.SERVER_HOST.equals("") && Const.SERVER_NAME != null && !Const.SERVER_NAME.equals("")) {
                        serverHost = Const.SERVER_HOST;
                        serverName = Const.SERVER_NAME;
                    }else {
                        serverHost = IOUtil.getData(mContext, "host");
                        serverName = IOUtil.getData(mContext, "serverName");
                        Log.e("XmppManager", "serverhost is null," + serverName);
                    }
                    // This flag and the SASL blacklist below are static, so they affect every
                    // Smack connection in the process.
                    SmackConfiguration.DEBUG = true;
                    XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
                    //服务器主机
                    builder.setHostAddress(InetAddress.getByName(serverHost));
                    //登陆的服务器名
                    builder.setXmppDomain(serverName);
                    //设置端口
                    builder.setPort(5222);
                    //设置安全模式
                    builder.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
                    // With these two mechanisms blacklisted, SASL negotiation will not pick them
                    // even if the server offers them.
                    SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
                    SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
                    //关闭presence
                    builder.setSendPresence(false);
                    builder.setCompressionEnabled(true);
                    //关闭订阅权限
                    Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);

                    xmppConnection = new XMPPTCPConnection(builder.build());
                    xmppConnection.setUseStreamManagementResumption(true);
                    // 连接连接监听池
                    receivePushMessages();
                    addListener();

                }
            } catch (IOException e) {
                e.printStackTrace();
                xmppConnection = null;
            }

        return xmppConnection;

    }

    /** 接受推送的消息 */
    private void receivePushMessages(){
        try {
            // Throws XmppStringprepException if serverName does not form a valid JID, in which
            // case no push handling is registered.
            BareJid push = JidCreate.bareFrom("x@push." + serverName);
            // Matches only Message stanzas from this bare JID; passing true ignores the sender's
            // resource part, so any resource matches.
            AndFilter andFilter = new AndFilter(new StanzaTypeFilter(Message.class), new FromMatchesFilter(push, true));
            xmppConnection.createStanzaCollector(andFilter);
            StanzaListener pushListener = new StanzaListener() {
                @Override
                public void processStanza(Stanza stanza){
                    Message message = (Message) stanza;
                    // Messages without this extension element and namespace are silently ignored.
                    if (message.hasExtension("extension", "cn.elnevo")) {
                        CharSequence cs = message.getExtension("extension", "cn.elnevo").toXML("cn.elnevo");
                        // The stream namespace declaration is stripped from the serialized
                        // extension before it is passed to the pull parser.
                        String xml = cs.toString().replace("xmlns:stream='http://etherx.jabber.org/streams'", "");
                        try {
                                // Routing: "msg_type_info" goes to XmppUtil.doMessage; any other
                                // type shows a notification when the app is in the background, or
                                // triggers a to-do refresh when it is in the foreground.
                                if (ReadXml.parseXMLWithPull(xml).getMsgTypeText().equals("msg_type_info")) {
                                    XmppUtil.doMessage(mContext, message);
                                } else if (!OAApplication.lifecycle.isForeground()) {
                                    String title = message.getSubject();
                                    PushMessage.showNotice(mContext, title, message.getBody());

                                } else {
                                    sendNewApprove(message.getBody());
                                }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            };
            // Async listeners run on Smack's executor threads, not the Android main thread.
            xmppConnection.addAsyncStanzaListener(pushListener, andFilter);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /** 发送广播，通知更新客户端 */
    private void sendNewApprove(final String content){
        // Fetches the to-do list and, once the bytes arrive, broadcasts them together with the
        // push body.
        final String url = Const.host + "/App/GetToDo.ashx";
        HttpUtil util = new HttpUtil();
        util.getNetData_context(mContext, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                // Decoded with the platform default charset.
                String result = new String(bytes);
                Intent intent = new Intent(Const.ACTION_NEW_APPROVE);
                intent.putExtra("newApprove", result);
                intent.putExtra("content", content);
                mContext.sendBroadcast(intent);
            }
        });
    }

    /** 添加新消息监听器
     */
    private void addListener() {
        ChatManager chatManager = ChatManager.getInstanceFor(xmppConnection);
        // Incoming one-to-one chat messages go to MsgListener.
        chatManager.addIncomingListener(new MsgListener(mContext));
        Roster roster = Roster.getInstanceFor(xmppConnection);
        // Added and updated entries are only logged; deletions and presence changes are ignored.
        roster.addRosterListener(new RosterListener() {
            @Override
            public void entriesAdded(Collection<Jid> addresses) {
                for (Jid address: addresses) {
                    Log.e("Jid",address.toString());
                }
            }

            @Override
            public void entriesUpdated(Collection<Jid> addresses) {
                for (Jid address: addresses ) {
                    Log.e("Jid",address.toString());
                }
            }

            @Override
            public void entriesDeleted(Collection<Jid> addresses) {

            }

            @Override
            public void presenceChanged(Presence presence) {

            }
        });
    }


}
