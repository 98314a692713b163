/*
 * SQLite access for chat messages stored in table_msg. It shares the single DBHelper database.
 * Conversation queries match both JIDs by prefix with a trailing '%', so stored values with any
 * resource suffix still match. Paged reads also tag each message with the sender's display name
 * from DBUser.
 */
package cn.elnevo.rtoaapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.elnevo.rtoaapp.bean.Msg;
import cn.elnevo.rtoaapp.utils.XmppUtil;

import java.util.ArrayList;

public class ChatMsgDao {
    private Context context;
    private SQLiteDatabase db;

    public ChatMsgDao(Context context) {
        db = DBHelper.getInstance(context).getWritableDatabase();
        this.context = context;
    }

    /**
     * Returns the id of the newest row by a second query rather than insert's own result. If the
     * insert fails, the previous newest id comes back, or -1 for an empty table.
     */
    public int insert(Msg m) {
        ContentValues values = new ContentValues();
        values.put("msg_from", m.getFromUser());
        values.put("msg_to", m.getToUser());
        values.put("msg_type", m.getType());
        values.put("msg_content", m.getContent());
        values.put("msg_iscoming", m.getIsComing());
        values.put("msg_date", m.getDate());
        values.put("msg_isreaded", m.getIsReaded());
        values.put("msg_data_id",m.getDataID());
        values.put("msg_subject", m.getSubject());
        values.put("msg_seconds",m.getSeconds());
        db.insert("table_msg", null, values);

        return this.queryTheLastMsgId();
    }


    public void deleteTableData() {
        db.delete("table_msg", null, null);
    }

    public long deleteMsgById(int msgId) {
        // msg_id is the primary key, so the result is 0 or 1 rows deleted.
        String[] args = {msgId + ""};
        return db.delete("table_msg", "msg_id = ?", args);

    }

    /**
     * Loads one page of at most 15 messages, starting startIndex rows back from the newest. Both
     * JIDs get a trailing '%', so any resource suffix still matches.
     */
    public ArrayList<Msg> queryMsg(
            String fromUser, String toUser, int startIndex) {
        // The display name is looked up once from the sender and applied to every message in the
        // page, including outgoing ones.
        String userName = XmppUtil.getUserName(fromUser);
        String who = new DBUser(context).getName(userName);
        fromUser = XmppUtil.getJidString(fromUser) + "%";
        toUser = XmppUtil.getJidString(toUser) + "%";
        ArrayList<Msg> msgList = new ArrayList<>();
        // SQLite accepts the offset and count as bound text for "limit ?,?"; startIndex 30 skips
        // the 30 newest rows and reads the next 15.
        String[] args = {fromUser, toUser, String.valueOf(startIndex), "15"};
        Cursor cursor = db.rawQuery("select * from table_msg where " +
                "msg_from LIKE ? and msg_to LIKE ? order by msg_id " +
                "desc limit ?,?", args);
        // Rows arrive newest first, and inserting each at index 0 leaves the list oldest first.
        // With ids 1..40 and startIndex 0, ids 40..26 are read and the list holds 26..40.
        while (cursor.moveToNext()) {
            Msg msg = new Msg();
            msg.setMsgId(cursor.getInt(cursor.getColumnIndex("msg_id")));
            msg.setFromUser(cursor.getString(cursor.getColumnIndex("msg_from")));
            msg.setToUser(cursor.getString(cursor.getColumnIndex("msg_to")));
            msg.setType(cursor.getString(cursor.getColumnIndex("msg_type")));
            msg.setContent(cursor.getString(cursor.getColumnIndex("msg_content")));
            msg.setIsComing(cursor.getInt(cursor.getColumnIndex("msg_iscoming")));
            msg.setDate(cursor.getString(cursor.getColumnIndex("msg_date")));
            msg.setIsReaded(cursor.getString(cursor.getColumnIndex("msg_isreaded")));
            msg.setDataID(cursor.getInt(cursor.getColumnIndex("msg_data_id")));
            msg.setSubject(cursor.getString(cursor.getColumnIndex("msg_subject")));
            msg.setSeconds(cursor.getInt(cursor.getColumnIndex("msg_seconds")));
            msg.setWho(who);
            msgList.add(0, msg);
        }
        cursor.close();
        return msgList;
    }

    /**
     * Reads the single newest message across all conversations, or returns null when the table is
     * empty.
     */
    public Msg queryTheLastMsg() {
        Msg msg = null;
        String[] args = new String[0];
        Cursor cursor = db.rawQuery("select * from table_msg order by" +
                " msg_id desc limit 1", args);
        while (cursor.moveToNext()) {
            msg = new Msg();
            msg.setMsgId(cursor.getInt(cursor.getColumnIndex("msg_id")));
            msg.setFromUser(cursor.getString(cursor.getColumnIndex("msg_from")));
            msg.setToUser(cursor.getString(cursor.getColumnIndex("msg_to")));
            msg.setType(cursor.getString(cursor.getColumnIndex("msg_type")));
            msg.setContent(cursor.getString(cursor.getColumnIndex("msg_content")));
            msg.setIsComing(cursor.getInt(cursor.getColumnIndex("msg_iscoming")));
            msg.setDate(cursor.getString(cursor.getColumnIndex("msg_date")));
            msg.setIsReaded(cursor.getString(cursor.getColumnIndex("msg_isreaded")));
            msg.setDataID(cursor.getInt(cursor.getColumnIndex("msg_data_id")));
            msg.setSubject(cursor.getString(cursor.getColumnIndex("msg_subject")));
            msg.setSeconds(cursor.getInt(cursor.getColumnIndex("msg_seconds")));
        }
        cursor.close();
        return msg;
    }

    public int queryTheLastMsgId() {
        int msgId = -1;
        String[] args = new String[0];
        Cursor cursor = db.rawQuery("select  msg_id from" +
                " table_msg order by  msg_id desc limit 1", args);
        while (cursor.moveToNext()) {
            msgId = cursor.getInt(cursor.getColumnIndex("msg_id"));
        }
        cursor.close();
        return msgId;
    }

    /**
     * Counts unread messages across every conversation, not one pair; count(*) always yields one
     * row, so moveToFirst succeeds.
     */
    public int queryAllNotReadCount() {
        Cursor cursor = db.rawQuery("select count(*) from table_msg where msg_isreaded = 0  ", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Marks only messages sent from fromUser to toUser as read, not the reverse direction, and
     * returns the number of rows changed.
     */
    public long updateAllMsgToRead(String fromUser, String toUser) {
        fromUser = XmppUtil.getJidString(fromUser) + "%";
        toUser = XmppUtil.getJidString(toUser) + "%";
        ContentValues values = new ContentValues();
        values.put("msg_isreaded", "1");
        long count = db.update("table_msg", values,
                "msg_from LIKE ? and msg_to LIKE ? and msg_isreaded=0 ",
                new String[]{fromUser, toUser});
        return count;
    }

    /**
     * Deletes only the fromUser-to-toUser direction; replies stored with the JIDs swapped remain.
     */
    public long deleteAllMsg(String fromUser, String toUser) {
        fromUser = XmppUtil.getJidString(fromUser)+"%";
        toUser = XmppUtil.getJidString(toUser)+"%";
        return db.delete("table_msg", "msg_from LIKE ? AND msg_to LIKE ?",
                new String[]{fromUser, toUser});

    }
}
