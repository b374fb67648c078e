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
        AudioCacheMap map;

        filename = intent.getStringExtra(EXTRA + "FILENAME");
        if (!getFileStreamPath(filename).exists())
        {
            broadcast("FILE_NOT_FOUND", intent);
            return;
            }
        map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                readMap(map, filename);
                if (!destroyed)
                    AudioCacheService.registerCacheMap(filename, map);
                }
            else
                readMap(map, filename);
            }
        catch (IOException ex)
        {
            broadcast("ERROR", intent);
            return;
            }
        broadcast(destroyed ? "CANCELLED" : "LOADED", intent);
        }


}
