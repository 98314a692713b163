/*
 * Drives the message tab with live chat traffic: two peers send three messages to the signed-in
 * account, and the test checks each session's unread count, the tab badge total, that opening a
 * session clears its count, and that deleting a session removes it and hides the badge.
 */
package cn.elnevo.rtoaapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.elnevo.rtoaapp.ChatCase;
import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.ChatActivity;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;

import stubrun.Device;

public class FragmentMessageTest extends ChatCase {
    private static TextView badge(Device d) {
        return d.<View>view("navigation_message").findViewById(R.id.text_badge);
    }

    @Test
    public void sessionsWithUnreadCountsOpenAndDelete() throws Exception {
        XMPPTCPConnection lisi = peer("lisi", "123456", "李四"), wangwu = peer("wangwu", "123456", "王五");
        Device d = signIn("zhangsan", "123456");
        send(lisi, "zhangsan@localhost", "李四", "msg_type_text", "合同看了吗");
        send(lisi, "zhangsan@localhost", "李四", "msg_type_text", "今天要盖章");
        send(wangwu, "zhangsan@localhost", "王五", "msg_type_text", "来一下");
        d.settle();
        String screen = d.screen();
        assertTrue(screen, screen.contains("user_name MaterialTextView \"李四\"") && screen.contains("\"今天要盖章\"")
                && screen.contains("tv_newmsg MaterialTextView \"2\"") && screen.contains("tv_newmsg MaterialTextView \"1\""));
        // The badge sums the unread counts, 2 + 1 = 3; reading the first chat leaves 1, and
        // deleting the other session leaves none, so the badge is gone.
        assertEquals("3", badge(d).getText().toString());

        d.tap("李四");
        assertEquals(ChatActivity.class, d.current().getClass());
        d.back();
        assertEquals("1", badge(d).getText().toString());
        assertFalse(d.screen().contains("tv_newmsg MaterialTextView \"2\""));

        // press is a long press, which opens the session's menu.
        d.press("王五").tap("删除会话");
        screen = d.screen();
        assertFalse(screen, screen.contains("王五"));
        assertTrue(screen.contains("李四"));
        assertEquals(View.GONE, badge(d).getVisibility());
    }
}
