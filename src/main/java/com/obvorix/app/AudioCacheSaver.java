package com.obvorix.app;

import android.content.Intent;

import java.io.IOException;


/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache file. Started as
 * a foreground service, so the save ends even when the user leaves the app.
 */
public class AudioCacheSaver extends WorkerService {


    public AudioCacheSaver ()
    {
        super("AudioCacheSaver", true);
        }


    @Override
    protected void onHandleIntent (final Intent intent)
    {
        final String filename;
        final AudioCacheMap map;

        filename = intent.getStringExtra(EXTRA + "FILENAME");
        map = AudioCacheService.getCacheMap(filename);
        if (map == null)
        {
            broadcast("ERROR", intent);
            return;
            }
        try {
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
