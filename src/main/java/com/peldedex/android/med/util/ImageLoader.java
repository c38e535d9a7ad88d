package com.peldedex.android.med.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.peldedex.android.med.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.peldedex.android.med.util.LogUtils.LOGW;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Loads images given by URL into image views, off the main thread, keeping recent ones in memory.
 * The view shows the placeholder until its image arrives, and keeps it when the image cannot be
 * had.
 */
public class ImageLoader {
    private static final String TAG = makeLogTag(ImageLoader.class);

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
    private static final LruCache<String, Bitmap> sCache = new LruCache<>(40);

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mPlaceholderResId;

    public ImageLoader(Context context) {
        this(context, R.drawable.image_placeholder);
    }

    /**
     * @param placeholderResId the drawable shown while loading, or -1 for none
     */
    public ImageLoader(Context context, int placeholderResId) {
        mPlaceholderResId = placeholderResId;
    }

    public void loadImage(String url, ImageView imageView) {
        loadImage(url, imageView, false);
    }

    /**
     * @param crop scales the image to fill the view, cutting off what overflows
     */
    public void loadImage(final String url, final ImageView imageView, boolean crop) {
        if (crop) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // The tag marks the URL the view waits for: a recycled view drops older results.
        imageView.setTag(R.id.image_loader_url, url);
        Bitmap cached = url == null ? null : sCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (mPlaceholderResId != -1) {
            imageView.setImageResource(mPlaceholderResId);
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap == null) {
                    return;
                }
                sCache.put(url, bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageView.getTag(R.id.image_loader_url))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LOGW(TAG, "Could not load image " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
