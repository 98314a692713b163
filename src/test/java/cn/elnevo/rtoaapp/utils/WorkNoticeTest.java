/*
 * Checks how work notices reach the signed-in user: a news notice lands in the read-only work
 * notice chat, whose row opens the item by its id; submitting a leave form brings a toast and a
 * higher approval badge while the app is in front; a flow notice sent while it is in the
 * background becomes a system notification.
 */
package cn.elnevo.rtoaapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.elnevo.rtoaapp.ChatCase;
import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.activity.ChatActivity;
import cn.elnevo.rtoaapp.activity.InfoShowActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubrun.Device;

public class WorkNoticeTest extends ChatCase {
    @Test
    public void newsKeptInChatOtherNoticesBadgeToastOrNotification() throws Exception {
        Device d = signIn("zhangsan", "123456");
        notice("1", "新闻公告", "关于做好冬季施工安全工作的通知", "王五", "msg_type_info", "3");
        d.settle();
        d.tap("工作通知");
        assertEquals(ChatActivity.class, d.current().getClass());
        String screen = d.screen();
        assertTrue(screen, screen.contains("text_subject MaterialTextView \"新闻公告\"") && !screen.contains("btn_send"));
        d.tap("关于做好冬季施工安全工作的通知");
        assertEquals(InfoShowActivity.class, d.current().getClass());
        // The last argument given to notice, 3, comes back as the id extra of the opened page.
        assertEquals(3, d.current().getIntent().getIntExtra("id", 0));
        d.back().back();

        // a leave form with zhangsan as its first approver: the server's notice reaches him in the foreground
        d.tap("审批").tap("请假申请").tap("text_value").tap("病假").tap("edit_value#2").tap("确定");
        d.type("edit_value#1", "2026-12-14 09:00").type("edit_value#4", "看病").tap("张三").tap("button_submit");
        assertEquals("张三提交的请假申请等待您审批。", ShadowToast.getTextOfLatestToast());
        TextView badge = d.<View>view("navigation_approve").findViewById(R.id.text_badge);
        assertEquals("5", badge.getText().toString()); // data.json: 3 flows to approve and 1 copied to zhangsan, and this one

        d.back(); // the app goes to the background
        notice("1", "审批提醒", "王五提交了用车申请，请您审批", "王五", "msg_type_flow", "2");
        d.settle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(144);
        assertEquals("审批提醒", shadowOf(n).getContentTitle().toString());
        assertEquals("王五提交了用车申请，请您审批", shadowOf(n).getContentText().toString());
    }
}
