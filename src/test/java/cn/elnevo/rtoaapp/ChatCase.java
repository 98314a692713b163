package cn.elnevo.rtoaapp;

import cn.elnevo.rtoaapp.utils.HttpUtil;
import cn.elnevo.rtoaapp.utils.XmppManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.jxmpp.jid.impl.JidCreate;

import stubserver.BackendServer;


/**
 * ServerCase with the chat server: a private prosody (stubs/xmpp/start.sh) for each test, colleagues signed in
 * with a plain XMPP client, and the app's chat connection let go after the test, as when its process ends.
 */
public abstract class ChatCase extends ServerCase {
    private long prosody;
    private final List<XMPPTCPConnection> peers = new ArrayList<>();

    @Before
    public void startXmpp() throws Exception {
        ProcessBuilder b = new ProcessBuilder("bash", "stubs/xmpp/start.sh").redirectError(ProcessBuilder.Redirect.INHERIT);
        b.environment().put("XMPP_FRESH", "1");
        Process p = b.start();
        String pid = new String(p.getInputStream().readAllBytes()).trim();
        if (p.waitFor() != 0) throw new IllegalStateException("prosody did not start");
        prosody = Long.parseLong(pid);
        // Smack's first use in a JVM loads (and Robolectric instruments) its classes for longer than Device.settle waits.
        new XMPPTCPConnection(config());
    }

    private static XMPPTCPConnectionConfiguration config() throws Exception {
        return XMPPTCPConnectionConfiguration.builder()
                .setHost("127.0.0.1").setPort(5222).setXmppDomain("localhost").setResource("pc")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build();
    }

    @After
    public void stopXmpp() throws Exception {
        for (XMPPTCPConnection c : peers) c.disconnect();
        endProcess();
        ProcessHandle.of(prosody).ifPresent(h -> {
            h.destroy();
            h.onExit().join();
        });
    }

    /** The app's process ends: its chat connection closes and its connection singleton goes. */
    protected void endProcess() throws Exception {
        Field f = XmppManager.class.getDeclaredField("xmppManager");
        f.setAccessible(true);
        XmppManager m = (XmppManager) f.get(null);
        if (m != null) {
            Field c = XmppManager.class.getDeclaredField("xmppConnection");
            c.setAccessible(true);
            XMPPTCPConnection conn = (XMPPTCPConnection) c.get(m);
            if (conn != null) conn.disconnect();
            f.set(null, null);
        }
    }

    /** A colleague signed in to the chat server with an XMPP client of their own, their name published as the app does. */
    protected XMPPTCPConnection peer(String username, String password, String name) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(config());
        c.connect().login(username, HttpUtil.md5(password));
        peers.add(c);
        VCard v = new VCard();
        v.setFirstName(name);
        VCardManager.getInstanceFor(c).saveVCard(v);
        return c;
    }

    /** A message of a colleague's own client, in the form the app sends. */
    protected static void send(XMPPTCPConnection from, String to, String name, String type, String body) throws Exception {
        Message m = new Message();
        m.setBody(body);
        m.addExtension(StandardExtensionElement.builder("extension", "cn.elnevo").addElement("name", name)
                .addElement("msgType", type).addElement("msgTime", "12-18 09:30").build());
        ChatManager.getInstanceFor(from).chatWith(JidCreate.entityBareFrom(to)).send(m);
    }

    /** Calls a (package-private) method of the server's Store. */
    protected Object store(String method, Object... args) throws Exception {
        Field f = BackendServer.class.getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(server);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = store.getClass().getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(store, args);
    }

    /** The server pushes a work notice to a user (Store.notice), as when a flow reaches them or news is published. */
    protected void notice(String uid, String subject, String body, String name, String msgType, String dataID) throws Exception {
        store("notice", uid, subject, body, name, msgType, dataID);
    }
}
