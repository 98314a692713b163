/*
 * Local lookup table mapping a user name to a display name, stored in table_user of the shared
 * DBHelper database. DBUser and SessionDao use getName to label messages and sessions.
 */
package cn.elnevo.rtoaapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.elnevo.rtoaapp.bean.User;

public class DBUser {
    private Context context;
    private SQLiteDatabase db;

    public DBUser(Context context) {
        this.db = DBHelper.getInstance(context).getWritableDatabase();
        this.context = context;
    }

    /**
     * Does no existence check, so calling it twice for one user name stores two rows.
     */
    public void insert(User user) {
        ContentValues values = new ContentValues();
        values.put("user_name", user.getUsername());
        values.put("name", user.getName());
        this.db.insert("table_user", null, values);
    }

    /**
     * Changes only the display name of rows whose user_name matches exactly; no row is created if
     * none matches.
     */
    public void update(User user) {
        String username = user.getUsername();
        ContentValues values = new ContentValues();
        values.put("name", user.getName());
        this.db.update("table_user", values, "user_name =? ",
                new String[]{username});
    }

    public Boolean isExists(String userName) {
        Boolean exists = false;
        String[] args = {
                userName};
        Cursor cursor = this.db.rawQuery("select * from table_user where user_name=?", args);
        while (cursor.moveToNext())
            exists = true;
        cursor.close();
        return exists;
    }

    /**
     * Returns "" when no row matches. If duplicate rows exist, the name in the last row read wins.
     */
    public String getName(String userName) {
        String name = "";
        String[] args = {userName};
        Cursor cursor = this.db.rawQuery("select name from table_user " +
                "where user_name=?", args);
        while (cursor.moveToNext()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        return name;
    }

}
