/*
 * Starts the camera app writing to a new time-stamped file in cache/photo, shared through
 * IOUtil.getShareUri, and remembers that Uri for getImageUri.
 */
package cn.elnevo.rtoaapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 调用相机拍照，照片保存在应用缓存目录，结果中取getImageUri()
 */
public class PhotoUtil {
    /**
     * Holds the Uri of the latest takePhoto call only; each new call replaces it.
     */
    private static Uri imageUri;

    public static void takePhoto(Activity activity, int requestCode) {
        File file = new File(activity.getCacheDir(), "photo/" + System.currentTimeMillis() + ".jpg");
        file.getParentFile().mkdirs();
        imageUri = IOUtil.getShareUri(activity, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Uri getImageUri() {
        return imageUri;
    }
}
