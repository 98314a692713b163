/*
 * Bitmap helpers: decoding bytes or Base64, encoding to JPEG, loading a content Uri with
 * power-of-two downsampling, and writing a size-capped JPEG into the cache directory. showImage
 * and compressImage both build on getSmallBitmap.
 */
package cn.elnevo.rtoaapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import cn.elnevo.rtoaapp.model.Const;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    /**
     * 字节数组转Bitmap，数据为空或无效时返回null
     */
    public static Bitmap byteToBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap base64ToBitmap(String base64) {
        if (base64 == null)
            return null;
        return byteToBitmap(Base64.decode(base64, Base64.DEFAULT));
    }

    public static byte[] BitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail but gives the largest output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * 按需要的宽高采样读取图片，失败时返回null
     */
    public static Bitmap getSmallBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size into outWidth and outHeight, without allocating
            // pixels. That stream is used up, so a second one is opened for the real decode.
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sampleSize = 1;
            // Doubles the sample size while halving once more still leaves both sides at or above
            // the request. Example: 4000x3000 with 320x320 goes 1, 2, 4, 8 (500x375); 16 would
            // give 250x187, so 8 is kept.
            while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
                sampleSize *= 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            Log.e(TAG, "getSmallBitmap: " + e);
            return null;
        }
    }

    public static void showImage(Context context, ImageView imageView, Uri uri) {
        imageView.setImageBitmap(getSmallBitmap(context, uri, 320, 320));
    }

    /**
     * 压缩图片到缓存目录的临时jpg文件，上传后删除。level为Const.PHOTO_PIXEL_HIGH/MIDDLE/LOW
     */
    public static File compressImage(Context context, Uri uri, int level) {
        // Target for the longest side: 1920 for high, 1280 for middle, 800 for any other level.
        int size = level == Const.PHOTO_PIXEL_HIGH ? 1920 : level == Const.PHOTO_PIXEL_MIDDLE ? 1280 : 800;
        Bitmap bitmap = getSmallBitmap(context, uri, size, size);
        if (bitmap == null)
            return null;
        // Sampling can leave the image larger than size, so it is scaled down exactly and never
        // up. Example: 2000x1500 for 1280 samples at 1, gives scale 0.64 and ends as 1280x960.
        float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f)
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        try {
            File dir = new File(context.getCacheDir(), "compress");
            dir.mkdirs();
            // createTempFile makes a unique name, so repeated calls do not overwrite earlier
            // files; deleting them is up to the caller.
            File file = File.createTempFile("img_", ".jpg", dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            return file;
        } catch (Exception e) {
            Log.e(TAG, "compressImage: " + e);
            return null;
        }
    }

    public static boolean isImage(String path) {
        String name = path.toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp");
    }
}
