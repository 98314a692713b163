// Stand-in for afinal's FinalBitmap: loads an image from a url or a file on a background thread into an ImageView.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FinalBitmap {
    private static final OkHttpClient client = new OkHttpClient();
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Map<ImageView, String> pending = new WeakHashMap<>();
    private int loadingImage;

    /**
     * The context is ignored.
     */
    private FinalBitmap(Context context) {
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap(context);
    }

    public FinalBitmap configLoadingImage(int resId) {
        loadingImage = resId;
        return this;
    }

    public void display(final ImageView imageView, final String uri) {
        if (loadingImage != 0) imageView.setImageResource(loadingImage);
        synchronized (pending) {
            pending.put(imageView, uri);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Every display call loads the image again from the network or file, because
                // unlike afinal, which caches bitmaps, this keeps no memory or disk cache.
                final Bitmap bitmap = load(uri);
                if (bitmap == null) return;
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pending) {
                            // a recycled row may have been given another image meanwhile
                            if (!uri.equals(pending.get(imageView))) return;
                            pending.remove(imageView);
                        }
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap load(String uri) {
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                try (Response response = client.newCall(new Request.Builder().url(uri).build()).execute()) {
                    return response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                }
            }
            try (InputStream in = new FileInputStream(new File(uri))) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.e("FinalBitmap", "load " + uri, e);
            return null;
        }
    }
}
