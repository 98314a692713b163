package cn.elnevo.rtoaapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.elnevo.rtoaapp.ChatCase;
import cn.elnevo.rtoaapp.activity.MainActivity;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.jxmpp.jid.impl.JidCreate;

import stubrun.Device;

public class XmppServiceTest extends ChatCase {
    @Test
    public void signInLogsInToChatInTheBackground() throws Exception {
        Device d = signIn("zhangsan", "123456");
        assertEquals(MainActivity.class, d.current().getClass());
        XMPPTCPConnection c = XmppService.getInstance().getConnection();
        assertTrue(c.isAuthenticated());
        assertEquals("zhangsan@localhost", c.getUser().asEntityBareJidString());
        // MainActivity got the login result and published the name in the chat directory
        String name = VCardManager.getInstanceFor(peer("lisi", "123456", "李四"))
                .loadVCard(JidCreate.entityBareFrom("zhangsan@localhost")).getFirstName();
        assertEquals("张三", name);

        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true); // as a device does
        d.tap("我的").tap("退出登录");
        assertTrue(shadowOf(XmppService.getInstance()).isStoppedBySelf());
    }
}
