package cn.elnevo.rtoaapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.elnevo.rtoaapp.ChatCase;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;

import stubrun.Device;

public class ChatActivityTest extends ChatCase {
    @Test
    public void chatWithAColleagueKeptAfterRestart() throws Exception {
        XMPPTCPConnection lisi = peer("lisi", "123456", "李四");
        StanzaCollector inbox = lisi.createStanzaCollector(new StanzaTypeFilter(Message.class));
        Device d = signIn("zhangsan", "123456");
        d.menu("发起聊天");
        d.tap("综合办公室").tap("李四").tap("button_submit");
        assertEquals(ChatActivity.class, d.current().getClass());

        d.tap("btn_send"); // the empty field is refused
        assertNull(inbox.pollResult());
        d.type("edit_msg", "下午开会").tap("btn_send");
        Message got = inbox.nextResult(5000);
        assertEquals("下午开会", got.getBody());
        StandardExtensionElement ext = got.getExtension("extension", "cn.elnevo");
        assertEquals("张三", ext.getFirstElement("name").getText());
        assertEquals("msg_type_text", ext.getFirstElement("msgType").getText());
        assertEquals("", d.<android.widget.EditText>view("edit_msg").getText().toString());

        send(lisi, "zhangsan@localhost", "李四", "msg_type_text", "收到");
        d.settle();
        String screen = d.screen();
        assertTrue(screen, screen.contains("\"下午开会\"") && screen.contains("\"收到\""));

        endProcess();
        Device again = new Device().start(SplashActivity.class); // the app started anew: the chat comes from its database
        again.tap("李四");
        screen = again.screen();
        assertTrue(screen, screen.contains("ChatActivity") && screen.contains("\"下午开会\"") && screen.contains("\"收到\""));
    }
}
