/*
 * Lazily builds one shared Picasso instance that uses HootPicassoDownloader and a memory cache
 * whose size comes from Utils.calculateMemoryCacheSize, given a 20 MiB (20971520 bytes) value.
 * Later calls return the same instance and ignore their context.
 */
package com.eldevan.genesis.app.utils.picasso;

import android.content.Context;

import com.eldevan.genesis.app.utils.Utils;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

public final class HootPicasso {
    private static final int MAX_MEM_CACHE_SIZE = 1024 * 1024 * 20;
    private static Picasso singleton = null;

    private HootPicasso() {}

    public static Picasso with(Context context){
        if(singleton == null){
            singleton = new Picasso.Builder(context)
                    .downloader(new HootPicassoDownloader(context))
                    .memoryCache(new LruCache(Utils.calculateMemoryCacheSize(context, MAX_MEM_CACHE_SIZE)))
                    .build();
        }
        return singleton;
    }
}
