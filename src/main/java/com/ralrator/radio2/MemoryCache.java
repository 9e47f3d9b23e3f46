package com.ralrator.radio2;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/*
*  Кэш картинок в памяти по их адресу. Может хранить null для адреса, который не удалось загрузить.
*
*/

public class MemoryCache {

    /**
     * HashMap allows null values. Every access is synchronized because the loader threads and the
     * UI thread share it.
     */
    private Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public synchronized Bitmap get(String url) {
        return cache.get(url);
    }

    public synchronized void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public synchronized void clear() {
        cache.clear();
    }
}
