/*
 * Shows a picture from a url in an ImageView. A cached bitmap is set at once; otherwise the
 * default resource is shown, and a new thread downloads and decodes the url, caches the result and
 * posts it to the main looper. imageViews records the last url asked for each view, and the posted
 * step sets the bitmap only if the view still wants that url.
 */
package com.ralrator.radio2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/*
*  Загрузка картинок для строк списка: сразу показывает картинку по умолчанию, загружает
* в отдельном потоке, кэширует и ставит картинку в потоке интерфейса.
*
*/

public class ImageLoader {

    private MemoryCache memoryCache = new MemoryCache();
    // The url each view shows last; a recycled row must not get an older row's picture.
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Bound to the main looper so the bitmap is set on the UI thread, not on the download thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int defaultResId) {
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(defaultResId);
        // A null or empty url keeps the default picture and starts no thread.
        if (url == null || url.isEmpty()) {
            return;
        }

        new Thread(){
            public void run() {
                Bitmap loaded = null;
                try (InputStream input = new URL(url).openStream()) {
                    loaded = BitmapFactory.decodeStream(input);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed download caches null, and a null from the cache counts as a miss, so a
                // later call downloads again.
                memoryCache.put(url, loaded);

                final Bitmap image = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips a failed decode and any view whose row has since asked for another
                        // url.
                        if (image != null && url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(image);
                        }
                    }
                });
            }
        }.start();
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
