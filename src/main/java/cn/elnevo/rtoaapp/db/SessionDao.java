/*
 * SQLite access for conversation sessions in table_session. Most lookups and updates match the
 * from and to JIDs by prefix with a trailing '%'. queryAllSessions lists one user's incoming
 * sessions. For each session it runs a second query on table_msg to count unread messages and
 * resolves a display name through DBUser.
 */
package cn.elnevo.rtoaapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.elnevo.rtoaapp.bean.Session;
import cn.elnevo.rtoaapp.model.Const;
import cn.elnevo.rtoaapp.utils.XmppUtil;

import java.util.ArrayList;
import java.util.List;

public class SessionDao {
	private Context context;
	private SQLiteDatabase db;

	public SessionDao(Context context) {
		this.db = DBHelper.getInstance(context).getWritableDatabase();
		this.context = context;
	}

	/**
	 * True when at least one session matches the from/to pair by prefix.
	 */
	public boolean hasSession(String from, String to) {
        boolean exists = false;
		from = XmppUtil.getJidString(from) + "%";
        to = XmppUtil.getJidString(to) + "%";
		String[] columns = {"*"};
		String[] args = {from, to};
        String selection = "session_from LIKE ? and session_to LIKE ?";
		Cursor cursor = this.db.query("table_session",columns,
				selection, args, null, null, null);
		while (cursor.moveToNext()) {
            exists = true;
        }
		cursor.close();
		return exists;
	}

	public long insertSession(Session session) {
		// A session with itself is never stored, and 0 is returned instead of a row id. Otherwise
		// the new row id is returned, or -1 if the insert fails.
		if (session.getTo().equals(session.getFrom())) {
			return 0;
		} else {
			ContentValues contentValues = new ContentValues();
			contentValues.put("session_from", session.getFrom());
			contentValues.put("session_time", session.getTime());
			contentValues.put("session_content", session.getContent());
			contentValues.put("session_to", session.getTo());
			contentValues.put("session_type", session.getType());
			contentValues.put("session_isdispose", session.getIsdispose());
            return db.insert("table_session", null, contentValues);
		}
	}

	public List<Session> queryAllSessions(
			String user) {
		// Only sessions where the user is the recipient are listed. session_time is text, so the
		// "desc" order is lexical.
		user = XmppUtil.getJidString(user) + "%";
		List<Session> sessionList = new ArrayList<>();
		Cursor cursor = this.db.query("table_session",
				new String[]{"*"},
				"session_to LIKE ? ", new String[]{user},
				null, null, " session_time desc");
		while (cursor.moveToNext()) {
			Session session = new Session();
			String sessionId = cursor.getInt(cursor.getColumnIndex("session_id")) + "";
			String from = cursor.getString(cursor.getColumnIndex("session_from"));
			String time = cursor.getString(cursor.getColumnIndex("session_time"));
			String content = cursor.getString(cursor.getColumnIndex("session_content"));
			String type = cursor.getString(cursor.getColumnIndex("session_type"));
			String to = cursor.getString(cursor.getColumnIndex("session_to"));
			String isDispose = cursor.getString(cursor.getColumnIndex("session_isdispose"));
			String fromLike = XmppUtil.getJidString(from) + "%";
			// The unread count covers only messages from this session's sender to the user; this
			// extra query runs once for each session row.
			Cursor countCursor = this.db.rawQuery("select count(*) from table_msg where msg_from LIKE ? and msg_isreaded = 0 AND msg_to LIKE ? "
					, new String[]{fromLike, user});
			int count = 0;
			if (countCursor.moveToFirst()) {
				count = countCursor.getInt(0);
			}
			countCursor.close();
			session.setId(sessionId);
			session.setNotReadCount(count+"");
			session.setFrom(from);
			session.setTime(time);
			session.setContent(content);
			session.setTo(to);
			session.setType(type);
			session.setIsdispose(isDispose);
			String who = "";
			// The push service sender gets a fixed label. Any other sender is looked up by user
			// name, giving "" when unknown.
			if (from.equals("x@push."+ Const.SERVER_NAME)) {
				who = "工作通知";
			} else {
				String userName = XmppUtil.getUserName(from);
				who = new DBUser(this.context).getName(userName);
			}
			session.setWho(who);
			sessionList.add(session);
		}
		cursor.close();
		return sessionList;
	}

	/**
	 * Rewrites type, time and content of the session matching the pair by prefix, and leaves
	 * session_isdispose alone. Returns the number of rows changed, so 0 means no session exists
	 * yet.
	 */
	public long updateSession(Session session) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("session_type", session.getType());
		contentValues.put("session_time", session.getTime());
		contentValues.put("session_content", session.getContent());
		String oldFrom = XmppUtil.getJidString(session.getFrom()) + "%";
		String oldTo = XmppUtil.getJidString(session.getTo())+"%";
		return this.db.update("table_session", contentValues,
				"session_from LIKE ? and session_to LIKE ?", new String[]{oldFrom, oldTo});
	}

	public void updateSessionToDispose(String sessionId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("session_isdispose", "1");
		this.db.update("table_session", contentValues,
                "session_id = ? ", new String[]{sessionId});
	}

	/**
	 * Unlike the other lookups, this one matches from and to exactly, so the JIDs must equal the
	 * stored values, resource included.
	 */
	public long deleteSession(Session session) {
		String[] args = new String[]{session.getFrom(), session.getTo()};
		return this.db.delete("table_session", "session_from=? and session_to=?", args);
	}

	public void deleteTableData() {
		this.db.delete("table_session", null, null);
	}

}
