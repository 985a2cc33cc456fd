package com.gr.offerdose.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from the web on background threads, keeps them in memory, and sets them on their
 * ImageViews on the main thread.
 */
public class ImageLoader {

    private static Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    // The last url asked for each view, so a recycled row does not get an older row's image.
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    // One pool for every loader: the lists make a new adapter, and so a new loader, for each page.
    private static ExecutorService executorService = Executors.newFixedThreadPool(3);

    private static Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        imageViews.put(imageView, url);
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        executorService.submit(new Runnable() {
            public void run() {
                final Bitmap bmp = download(url);
                if (bmp == null) {
                    return;
                }
                cache.put(url, bmp);
                handler.post(new Runnable() {
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bmp);
                        }
                    }
                });
            }
        });
    }

    private Bitmap download(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            InputStream is = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            Log.e("ImageLoader", "" + e.getMessage());
            return null;
        }
    }
}
