package com.obvorix.app;

import android.content.Intent;

import java.io.IOException;


/**
 * Records a download that ended after AudioCacheService switched away from the cache file it began
 * under: KEY gets PATH, its flag and status DOWNLOADED in that file's map, and the file is written.
 */
public class AudioCacheUpdater extends WorkerService {


    public AudioCacheUpdater ()
    {
        super("AudioCacheUpdater", true);
        }


    @Override
    protected void onHandleIntent (final Intent intent)
    {
        final String filename;
        final String key;
        AudioCacheMap map;

        if (!"com.obvorix.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        key = intent.getStringExtra(EXTRA + "KEY");
        map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (getFileStreamPath(filename).exists())
                    readMap(map, filename);
                }
            map.setItemPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            writeMap(map, filename);
            }
        catch (IOException ex)
        {
            broadcast("ERROR", intent);
            return;
            }
        broadcast(destroyed ? "CANCELLED" : "SAVED", intent);
        }


}
