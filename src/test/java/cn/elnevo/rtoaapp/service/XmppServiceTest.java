/*
 * Tests the chat login that sign-in starts in XmppService: the connection ends up authenticated as
 * the signed-in user, MainActivity publishes the name to the vCard and keeps an avatar saved there
 * before, and logging out stops the service. The second test kills the chat server after sign-in
 * and checks that a newly created service stops itself and broadcasts a failed login.
 */
package cn.elnevo.rtoaapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.elnevo.rtoaapp.ChatCase;
import cn.elnevo.rtoaapp.activity.MainActivity;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.jxmpp.jid.impl.JidCreate;

import stubrun.Device;

public class XmppServiceTest extends ChatCase {
    @Test
    public void signInLogsInToChatInTheBackground() throws Exception {
        VCard earlier = new VCard(); // a name and an avatar published before, from another client
        earlier.setFirstName("张三");
        earlier.setAvatar(new byte[]{1, 2, 3}, "image/jpg");
        VCardManager.getInstanceFor(peer("zhangsan", "123456", "张三")).saveVCard(earlier);
        Device d = signIn("zhangsan", "123456");
        assertEquals(MainActivity.class, d.current().getClass());
        XMPPTCPConnection c = XmppService.getInstance().getConnection();
        assertTrue(c.isAuthenticated());
        assertEquals("zhangsan@localhost", c.getUser().asEntityBareJidString());
        // MainActivity got the login result and published the name in the chat directory
        VCard published = VCardManager.getInstanceFor(peer("lisi", "123456", "李四"))
                .loadVCard(JidCreate.entityBareFrom("zhangsan@localhost"));
        assertEquals("张三", published.getFirstName());
        assertArrayEquals(new byte[]{1, 2, 3}, published.getAvatar()); // the name is saved into the vCard, not over it

        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true); // as a device does
        d.tap("我的").tap("退出登录");
        assertTrue(shadowOf(XmppService.getInstance()).isStoppedBySelf());
    }

    @Test
    public void chatServerDownReportsTheFailedLogin() throws Exception {
        signIn("zhangsan", "123456");
        endProcess();
        // The chat server's process id is read from a file under target/xmpp; destroy and then
        // join wait until the process has exited before the service is created.
        ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(Paths.get("target/xmpp/pid"))).trim()))
                .ifPresent(h -> { // the chat server goes down
                    h.destroy();
                    h.onExit().join();
                });
        XmppService service = Robolectric.buildService(XmppService.class).create().get(); // the system restarts the sticky service
        // Polls up to 250 times 20 ms, about 5 seconds, for the login to fail and the service to
        // stop itself.
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(20);
        assertTrue(shadowOf(service).isStoppedBySelf());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The default of true means an intent that lacks the extra does not count as a failure
        // report.
        assertTrue(sent.stream().anyMatch(i -> "cn.elnevo.oaapp.is_login_success".equals(i.getAction())
                && !i.getBooleanExtra("isLoginSuccess", true)));
    }
}
