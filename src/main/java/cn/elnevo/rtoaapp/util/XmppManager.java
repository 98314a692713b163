/*
 * Owns one XMPP connection over Smack for the app and routes the messages it receives. getInstance
 * keeps a single manager, and getConnection creates the connection lazily, reading host and domain
 * from Const or, when either is empty, from values saved through IOUtil. At creation it registers
 * a listener for push messages from the push subdomain, a chat listener and a roster listener; it
 * does not connect or log in here. Push messages carrying the custom extension are parsed with
 * ReadXml and then handed to XmppUtil, shown as a notification when the app is in the background,
 * or broadcast with a to-do count when it is in the foreground.
 */
package cn.elnevo.rtoaapp.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.elnevo.rtoaapp.OAApplication;
import cn.elnevo.rtoaapp.bean.MsgExtension;
import cn.elnevo.rtoaapp.listener.MsgListener;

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
    private Context mContext;
    //XmppConnection连接
    private XMPPTCPConnection xmppConnection = null;
    private ConnectionListener connectionListener;
    private String serverHost;
    private String serverName;
    private static XmppManager xmppManager;

    public XmppManager(Context context) {
        this.mContext = context;
    }

    /**
     * The Context passed on the first call is kept for the life of the process, and later calls
     * ignore their argument.
     */
    public static synchronized XmppManager getInstance(Context context){
        if (xmppManager == null) {
            xmppManager = new XmppManager(context);
        }
       return xmppManager;
    }

    /**
     * Returns null if initConnection hit an IOException, and the next call then tries again.
     */
    public XMPPTCPConnection getConnection() {
        if (xmppConnection == null) {
            initConnection();
        }
        return xmppConnection;
    }

    private XMPPTCPConnection initConnection() {
        try {
            if (xmppConnection == null) {
                // Both Const values must be non-empty to be used; otherwise both host and domain
                // come from saved data, even if only one was missing.
                if (Const.SERVER_HOST != null && !Const.SERVER_HOST.equals("")
                        && Const.SERVER_NAME != null && !Const.SERVER_NAME.equals("")){
                    serverHost = Const.SERVER_HOST;
                    serverName= Const.SERVER_NAME;
                } else {
                    serverHost = IOUtil.getData(mContext, "host");
                    serverName= IOUtil.getData(mContext, "serverName");
                    Log.e("XmppManager", "serverhost is null," + serverName);
                }
                SmackConfiguration.DEBUG = true;
                XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
                // getByName resolves the host and can throw UnknownHostException, an IOException,
                // which the catch below turns into a null connection.
                builder.setHostAddress(InetAddress.getByName(serverHost));
                builder.setXmppDomain(serverName);
                builder.setPort(5222);
                builder.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
                // SASL blacklisting is a static Smack setting, so it applies to every connection
                // in the process.
                SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
                SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
                // With this off, logging in does not announce availability by itself.
                builder.setSendPresence(false);
                builder.setCompressionEnabled(true);
                // Manual mode leaves incoming subscription requests for the app to answer; it is a
                // static default, so it takes effect for rosters of connections built after this
                // line.
                Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
                xmppConnection = new XMPPTCPConnection(builder.build());
                xmppConnection.setUseStreamManagementResumption(true);
                receivePushMessages();
                addListener();
            }
        } catch (IOException e) {
            e.printStackTrace();
            xmppConnection = null;
        }
        return xmppConnection;
    }

    private void receivePushMessages() {
        try {
            // Only messages from the bare address x@push.<serverName> pass; the true flag compares
            // bare addresses, so any resource of that address is accepted.
            BareJid jid = JidCreate.bareFrom("x@push." + serverName);
            StanzaTypeFilter typeFilter = new StanzaTypeFilter(Message.class);
            FromMatchesFilter fromFilter = new FromMatchesFilter(jid, true);
            final AndFilter filter = new AndFilter(typeFilter, fromFilter);
            xmppConnection.createStanzaCollector(filter);
            StanzaListener pushListener = new StanzaListener() {
                @Override
                public void processStanza(Stanza packet) {
                    Message message = (Message) packet;
                    // Messages without the extension in namespace cn.elnevo are ignored.
                    if (message.hasExtension("extension", "cn.elnevo")) {
                        // The extension is turned back into an XML string, and the stream
                        // namespace declaration that this serialisation may carry is removed
                        // before parsing.
                        String extensionString = message.getExtension("extension", "cn.elnevo")
                                .toXML("cn.elnevo")
                                .toString().replace("xmlns:stream='http://etherx.jabber.org/streams'", "");
                        MsgExtension msgExtension = null;
                        try {
                            msgExtension = ReadXml.parseXMLWithPull(extensionString);
                            // Type msg_type_info goes to XmppUtil.doMessage whatever the app
                            // state, and any other type depends on whether the app is in the
                            // foreground. A parse failure or a null type lands in the catch, and
                            // that message is dropped.
                            if (msgExtension.getMsgTypeText().equals("msg_type_info")) {//非通知类信息
                                XmppUtil.doMessage(mContext, message);
                            } else {
                                if (!OAApplication.lifecycle.isForeground()) {//后台：通知
                                    String title = message.getSubject();
                                    PushMessage.showNotice(mContext,title,message.getBody());
                                } else {
                                    sendNewApprove(message.getBody());//前台：发送消息广播
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            xmppConnection.addAsyncStanzaListener(pushListener, filter);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the to-do count from Const.host and broadcasts it as newApprove, together with the
     * pushed body as content, under Const.ACTION_NEW_APPROVE; the reply bytes are passed on as
     * text without parsing.
     */
    private void sendNewApprove(final String content) {
        String url = Const.host + "/App/GetToDo.ashx";
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.getNetData_context(mContext, url, new HttpUtil.GetData() {
            @Override
            public void getBytes(byte[] bytes) {
                String approveCount = new String(bytes);
                Intent intent = new Intent(Const.ACTION_NEW_APPROVE);
                intent.putExtra("newApprove", approveCount);
                intent.putExtra("content",content);
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Incoming one-to-one chats go to MsgListener. The roster listener only logs added and updated
     * addresses and ignores deletions and presence changes.
     */
    private void addListener() {
        ChatManager cm = ChatManager.getInstanceFor(xmppConnection);
        cm.addIncomingListener(new MsgListener(mContext));
        Roster roster =Roster.getInstanceFor(xmppConnection);
        roster.addRosterListener(new RosterListener() {
            @Override
            public void entriesAdded(Collection<Jid> addresses) {
                Iterator<Jid> it = addresses.iterator();
                while (it.hasNext()) {
                    Jid  jid = it.next();
                    Log.e("Jid",jid.toString());
                }
            }

            @Override
            public void entriesUpdated(Collection<Jid> addresses) {
                Iterator<Jid> it = addresses.iterator();
                while (it.hasNext()) {
                    Jid jid = it.next();
                    Log.e("Jid",jid.toString());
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
