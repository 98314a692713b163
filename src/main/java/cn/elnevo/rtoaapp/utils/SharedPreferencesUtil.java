/*
 * Reads from the shared "config" preferences, choosing getInt, getBoolean or getString by the
 * runtime type of the default.
 */
package cn.elnevo.rtoaapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按默认值的类型读取设置
 */
public class SharedPreferencesUtil {
    private SharedPreferences sp;

    public SharedPreferencesUtil(Context context) {
        sp = context.getSharedPreferences(IOUtil.PREFS, Context.MODE_PRIVATE);
    }

    public Object getSharedPreference(String key, Object defaultObject) {
        if (defaultObject instanceof Integer)
            return sp.getInt(key, (Integer) defaultObject);
        if (defaultObject instanceof Boolean)
            return sp.getBoolean(key, (Boolean) defaultObject);
        // Any other default, including null, is cast to String; a non-String default such as a
        // Long throws ClassCastException.
        return sp.getString(key, (String) defaultObject);
    }
}
