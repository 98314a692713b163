/*
 * Single shared SQLite helper for database db_oa, which holds the message, session, system-notice
 * and user tables. All DAOs get their writable database from getInstance. onCreate builds every
 * table at the current schema. onUpgrade rebuilds table_msg by copying its rows into a freshly
 * created table so the newer columns exist.
 */
package cn.elnevo.rtoaapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "db_oa";
	/**
	 * Raising this number makes Android call onUpgrade on existing installs with their stored
	 * version.
	 */
	private static final int DB_VERSION = 3;
	private static DBHelper mInstance = null;
	/**
	 * The trailing numbers give each column's position in the table.
	 */
	private String sql_msg = "Create table IF NOT EXISTS table_msg(" +
			"msg_id integer primary key autoincrement," +//0
			"msg_from text," +//1
			"msg_to text," +//2
			"msg_type text," +//3
			"msg_content text," +//4
			"msg_iscoming integer," +//5
			"msg_date text," +//6
			"msg_isreaded text," +//7
			"msg_data_id integer," +//8
			"msg_subject text,"+//9
			"msg_seconds integer"+//10
			");";
	String sql_session = "Create table IF NOT EXISTS table_session(" +
			"session_id integer primary key AUTOINCREMENT," +
			"session_from text," +
			"session_type text," +
			"session_time text," +
			"session_to text," +
			"session_content text," +
			"session_isdispose text" +
			");";
	String sql_user = "Create table IF NOT EXISTS table_user(" +
			"id integer primary key AUTOINCREMENT," +
			"user_name text," +
			"name text" +
			");";
	String sql_notice = "Create table IF NOT EXISTS table_sys_notice(" +
			"sys_notice_id integer primary key AUTOINCREMENT," +
			"sys_notice_type text," +
			"sys_notice_from text," +
			"sys_notice_from_head text," +
			"sys_notice_content text," +
			"sys_notice_isdispose text" +
			");";


	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	private DBHelper(Context context,int version) {
		super(context, DB_NAME, null,version );
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; the context passed on later
	 * calls is ignored.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (mInstance == null)
			mInstance = new DBHelper(context);
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(sql_msg);
		database.execSQL(sql_session);
		database.execSQL(sql_notice);
		database.execSQL(sql_user);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// sql_msg already has the current schema, so a version-1 database goes straight to version
		// 3. msg_seconds is absent from this insert list, so copied rows get NULL there.
		if(oldVersion == 1){//由1升级
			//ALTER TABLE 表名 RENAME TO 备份表名;
			database.execSQL("ALTER TABLE table_msg RENAME TO table_msg_temp");
			database.execSQL(sql_msg);
			database.execSQL("insert into table_msg(msg_id,msg_from ,msg_to ,msg_type ,msg_content ,msg_iscoming ,msg_date ,msg_isreaded,msg_data_id ,msg_subject ) " +
					" select msg_id,msg_from ,msg_to ,msg_type ,msg_content ,msg_iscoming ,msg_date ,msg_isreaded,0, \"\"  from table_msg_temp");
			database.execSQL("DROP TABLE table_msg_temp");
		}else if(oldVersion == 2){//由2升级到3
			database.execSQL("ALTER TABLE table_msg RENAME TO table_msg_temp");
			database.execSQL(sql_msg);
			database.execSQL("insert into table_msg(msg_id,msg_from ,msg_to ,msg_type ,msg_content ,msg_iscoming ,msg_date ,msg_isreaded,msg_data_id ,msg_subject ,msg_seconds ) " +
					" select msg_id,msg_from ,msg_to ,msg_type ,msg_content ,msg_iscoming ,msg_date ,msg_isreaded,msg_data_id ,msg_subject ,0  from table_msg_temp");
			database.execSQL("DROP TABLE table_msg_temp");
		}
	}
}
