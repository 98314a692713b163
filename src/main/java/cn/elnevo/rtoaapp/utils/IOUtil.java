/*
 * App-local storage helpers. String settings and cookies live in the shared "config" preferences.
 * Server settings are saved and also rebuild Const.host. Other helpers save files, resolve content
 * Uris to readable files, build share Uris through the FileProvider and check runtime permissions.
 * getFileByUri falls back to copying into the cache through saveFile, and getHeadImage finds its
 * file from the stored userJid.
 */
package cn.elnevo.rtoaapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.elnevo.rtoaapp.model.Const;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;

/**
 * 本地存储：配置信息、Cookie、文件、Uri与权限
 */
public class IOUtil {
    private static final String TAG = "IOUtil";
    /**
     * Package-visible so PreferencesUtils and SharedPreferencesUtil read and write this same
     * preferences file.
     */
    static final String PREFS = "config";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 读取配置，没有时返回""
     */
    public static String getData(Context context, String key) {
        // A missing key returns an empty string.
        return getPrefs(context).getString(key, "");
    }

    public static void saveData(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void deleteData(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }

    public static Set<String> getCookie(Context context) {
        // Copies the stored set, because the set returned by getStringSet must not be modified.
        return new HashSet<>(getPrefs(context).getStringSet("cookies", new HashSet<String>()));
    }

    /**
     * 把最近收到的Cookie设为当前Cookie并保存
     */
    public static void saveCookie(Context context) {
        // Const.cookieTemp, when set, replaces Const.cookieStore. Each cookie is then saved in its
        // toString form, replacing the whole stored set.
        if (Const.cookieTemp != null)
            Const.cookieStore = new ArrayList<>(Const.cookieTemp);
        if (Const.cookieStore == null)
            Const.cookieStore = new ArrayList<>();
        Set<String> cookies = new HashSet<>();
        for (Cookie cookie : Const.cookieStore) {
            cookies.add(cookie.toString());
        }
        getPrefs(context).edit().putStringSet("cookies", cookies).apply();
    }

    /**
     * 保存新的服务器信息，并重新得到Const.host（不检测https）
     */
    public static void saveNewServer(Context context, JSONObject json) {
        // optString gives "" for missing keys, so the port checks below treat an absent port like
        // the default one.
        Const.SERVER_PROTOCOL = json.optString("protocol");
        Const.SERVER_HOST = json.optString("host");
        Const.SERVER_NAME = json.optString("serverName");
        Const.SERVER_PORT = json.optString("port");
        Const.SERVER_PORT_SSL = json.optString("portSSL");
        Const.companyID = json.optString("companyID");
        getPrefs(context).edit()
                .putString("protocol", Const.SERVER_PROTOCOL)
                .putString("host", Const.SERVER_HOST)
                .putString("serverName", Const.SERVER_NAME)
                .putString("port", Const.SERVER_PORT)
                .putString("portSSL", Const.SERVER_PORT_SSL)
                .putString("companyID", Const.companyID)
                .apply();
        String host = Const.SERVER_PROTOCOL + Const.SERVER_HOST;
        if (Const.SERVER_PROTOCOL.startsWith("https://")) {
            if (!Const.SERVER_PORT_SSL.equals("") && !Const.SERVER_PORT_SSL.equals("443"))
                host += ":" + Const.SERVER_PORT_SSL;
        } else if (!Const.SERVER_PORT.equals("") && !Const.SERVER_PORT.equals("80")) {
            host += ":" + Const.SERVER_PORT;
        }
        Const.host = host;
    }

    /**
     * 应用文件目录
     */
    public static String getFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * 保存输入流到文件，自动创建目录
     */
    public static boolean saveFile(InputStream inputStream, File file) {
        File parent = file.getParentFile();
        // Missing parent folders are created. inputStream is read to its end but not closed; the
        // caller keeps it.
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[2048];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveFile: " + e);
            return false;
        }
    }

    /**
     * 我的头像，没有时返回null
     */
    public static Bitmap getHeadImage(Context context) {
        // The avatar is a jpg inside Const.HEAD_FOLDER under the files directory, named after the
        // userJid setting passed through XmppUtil.getJidString.
        String jid = XmppUtil.getJidString(getData(context, "userJid"));
        File file = new File(getFilePath(context), Const.HEAD_FOLDER + "/" + jid + ".jpg");
        if (!file.exists())
            return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * 下载的聊天图片、语音、视频的Uri
     */
    public static Uri getMediaUri(Context context, String path, String mediaType) {
        return getShareUri(context, new File(path));
    }

    /**
     * 可分享给其它应用的文件Uri
     */
    public static Uri getShareUri(Context context, File file) {
        // The authority is the package name plus .fileprovider, so it must match the app's
        // declared provider. The file must lie in a path that provider exposes, or getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Uri对应的文件路径，无法得到时返回null
     */
    public static String getPathByUri(Context context, Uri uri) {
        File file = getFileByUri(context, uri);
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * Uri对应的文件；内容不在可读文件中时复制到缓存目录。无法得到时返回null
     */
    public static File getFileByUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        // A file Uri maps straight to a File without checking that it exists.
        if ("file".equals(uri.getScheme()))
            return new File(uri.getPath());
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Tries, in order: the DATA column if it names a readable file, then a cache copy
                // named after DISPLAY_NAME, or after the Uri's last path segment when there is
                // none.
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0 && cursor.getString(index) != null) {
                    File file = new File(cursor.getString(index));
                    if (file.canRead())
                        return file;
                }
                index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0)
                    name = cursor.getString(index);
            }
        } catch (Exception e) {
            Log.e(TAG, "getFileByUri: " + e);
        }
        if (name == null)
            name = uri.getLastPathSegment();
        if (name == null)
            return null;
        // new File(name).getName() keeps only the last name part, so the copy lands directly in
        // cache/uri. A later Uri with the same name overwrites the earlier copy.
        File file = new File(context.getCacheDir(), "uri/" + new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in != null && saveFile(in, file))
                return file;
        } catch (Exception e) {
            Log.e(TAG, "getFileByUri: " + e);
        }
        return null;
    }

    /**
     * 检查权限，未授予的向用户申请；全部已授予时返回true
     */
    public static boolean checkPermission(Activity activity, String[] permissions, String tag) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                denied.add(permission);
        }
        if (denied.isEmpty())
            return true;
        // The request code is the low 8 bits of the tag's hash, so a result handler matches it by
        // computing tag.hashCode() & 0xff the same way; two tags may share a code.
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), tag.hashCode() & 0xff);
        return false;
    }

    /**
     * 权限是否全部已授予（不申请）
     */
    public static boolean queryPermission(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array counts as all granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
