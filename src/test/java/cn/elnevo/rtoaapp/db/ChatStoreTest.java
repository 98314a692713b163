/*
 * Exercises the chat tables directly under Robolectric, without any screen: message paging and
 * read marking in ChatMsgDao, and session insert, update, lookup and listing in SessionDao. Each
 * test first empties the tables it uses, since rows left by another test would change the counts
 * it asserts.
 */
package cn.elnevo.rtoaapp.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.elnevo.rtoaapp.bean.Msg;
import cn.elnevo.rtoaapp.bean.Session;
import cn.elnevo.rtoaapp.bean.User;
import cn.elnevo.rtoaapp.model.Const;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * An incoming, unread text message with a fixed time.
     */
    private static Msg msg(String from, String to, String content) {
        Msg m = new Msg();
        m.setFromUser(from);
        m.setToUser(to);
        m.setType(Const.MSG_TYPE_TEXT);
        m.setContent(content);
        m.setIsComing(Const.MSG_IN);
        m.setDate("12-18 09:30");
        m.setIsReaded("0");
        return m;
    }

    private static Session session(String from, String to, String content) {
        Session s = new Session();
        s.setFrom(from);
        s.setTo(to);
        s.setTime("2026-12-18 09:30");
        s.setContent(content);
        s.setType(Const.MSG_TYPE_TEXT);
        s.setIsdispose("0");
        return s;
    }

    @Test
    public void messagesPageOldestFirstAndReadMarking() {
        ChatMsgDao dao = new ChatMsgDao(ctx);
        dao.deleteTableData();
        User u = new User();
        u.setUsername("lisi");
        u.setName("李四");
        new DBUser(ctx).insert(u);
        // Seventeen messages carry a resource after the slash in the sender; one more comes from a
        // second sender that no query for the first should return.
        for (int i = 0; i < 17; i++) {
            dao.insert(msg("lisi@localhost/Smack", "zhangsan@localhost", "m" + i));
        }
        dao.insert(msg("wangwu@localhost", "zhangsan@localhost", "other"));

        // The query matches with or without a resource on either address. Offset 0 gives the
        // newest 15 of the 17, ordered oldest first from m2 to m16; offset 15 gives the remaining
        // 2.
        List<Msg> page = dao.queryMsg("lisi@localhost", "zhangsan@localhost/phone", 0);
        assertEquals(15, page.size());
        assertEquals("m2", page.get(0).getContent());
        assertEquals("m16", page.get(14).getContent());
        // The display name comes from the user row inserted above.
        assertEquals("李四", page.get(0).getWho());
        assertEquals(2, dao.queryMsg("lisi@localhost", "zhangsan@localhost", 15).size());

        // All 18 rows are unread; marking the one conversation read changes 17 of them and leaves
        // the second sender's message unread.
        assertEquals(18, dao.queryAllNotReadCount());
        assertEquals(17, dao.updateAllMsgToRead("lisi@localhost", "zhangsan@localhost"));
        assertEquals(1, dao.queryAllNotReadCount());
        assertEquals("other", dao.queryTheLastMsg().getContent());
    }

    @Test
    public void sessionsCountUnreadAndNameThePushAccount() {
        Const.SERVER_NAME = "localhost";
        ChatMsgDao msgs = new ChatMsgDao(ctx);
        msgs.deleteTableData();
        SessionDao dao = new SessionDao(ctx);
        dao.deleteTableData();

        // A session whose sender and receiver are the same account is not stored, and
        // insertSession returns 0.
        assertEquals(0, dao.insertSession(session("zhangsan@localhost", "zhangsan@localhost", "self")));
        dao.insertSession(session("x@push.localhost", "zhangsan@localhost", "新的审批"));
        dao.insertSession(session("lisi@localhost/Smack", "zhangsan@localhost", "你好"));
        msgs.insert(msg("lisi@localhost", "zhangsan@localhost", "你好"));
        msgs.insert(msg("lisi@localhost", "zhangsan@localhost", "在吗"));
        assertTrue(dao.hasSession("lisi@localhost", "zhangsan@localhost/phone"));
        assertFalse(dao.hasSession("wangwu@localhost", "zhangsan@localhost"));

        Session update = session("lisi@localhost", "zhangsan@localhost", "在吗");
        update.setTime("2026-12-18 10:00");
        // The update finds the session inserted earlier with a resource on its sender.
        assertEquals(1, dao.updateSession(update));

        List<Session> all = dao.queryAllSessions("zhangsan@localhost/phone");
        // Sessions come newest first: the updated chat with its 2 unread messages, then the
        // push-address session under the work notice name.
        assertEquals(2, all.size());
        assertEquals("在吗", all.get(0).getContent());
        assertEquals("2", all.get(0).getNotReadCount());
        assertEquals("工作通知", all.get(1).getWho());
    }
}
