/*
 * Writes one boolean, applied asynchronously, into the same "config" preferences that IOUtil uses.
 */
package cn.elnevo.rtoaapp.utils;

import android.content.Context;

/**
 * 保存开关类的设置
 */
public class PreferencesUtils {

    public static void putSharePre(Context context, String key, boolean value) {
        context.getSharedPreferences(IOUtil.PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
