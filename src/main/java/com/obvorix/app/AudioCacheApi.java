/*
 * Declares the calls for starting and deleting downloads and for reading or changing one cache
 * entry by key. The per-key getters and setters have the same names and signatures as
 * AudioCacheMap's methods.
 */
package com.obvorix.app;

import android.app.PendingIntent;


/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {


    interface StatusListener {
        /**
         * AudioCacheMap.setItemStatus calls this after storing the new status and passes the
         * entry's key, the audio URI, as file.
         */
        void onStatusChanged (String file, CacheItem.Status status);
        }


    boolean download (String fromURI);

    boolean startDownload (String fromURI, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);

    boolean deleteCache (String fromURI);

    String getCacheDirectory ();

    CacheItem getCacheItem (String key);

    boolean hasCacheItem (String key);

    boolean isCached (String key);

    void setItemFlag (String key, boolean value);

    void setItemProgress (String key, int value);

    void setItemStatus (String key, CacheItem.Status value);

    void setItemProgressStatus (String key, int progress, CacheItem.Status status);

    String getItemPath (String key);

    String getItemName (String key);


}
