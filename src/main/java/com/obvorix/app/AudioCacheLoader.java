package com.obvorix.app;

import android.content.Intent;

import java.io.IOException;


/**
 * Reads the cache file FILENAME into the map registered under that name, or into a new map that
 * it registers. With MERGE_AND_DELETE, AudioCacheService then merges it into the current map.
 */
public class AudioCacheLoader extends WorkerService {


    public AudioCacheLoader ()
    {
        super("AudioCacheLoader", false);
        }


    @Override
    protected void onHandleIntent (final Intent intent)
    {
        final String filename;
        final AudioCacheMap registered;
        final AudioCacheMap map;

        filename = intent.getStringExtra(EXTRA + "FILENAME");
        if (!getFileStreamPath(filename).exists())
        {
            broadcast("FILE_NOT_FOUND", intent);
            return;
            }
        registered = AudioCacheService.getCacheMap(filename);
        map = registered != null ? registered : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            readMap(map, filename);
            }
        catch (IOException ex)
        {
            broadcast("ERROR", intent);
            return;
            }
        if (registered == null && !destroyed)
            AudioCacheService.registerCacheMap(filename, map);
        broadcast(destroyed ? "CANCELLED" : "LOADED", intent);
        }


}
