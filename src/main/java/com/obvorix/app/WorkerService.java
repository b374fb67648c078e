package com.obvorix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


/**
 * The part that FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share:
 * each works off the main thread, one start intent at a time, notes whether it was destroyed
 * before its work ended, and sends its results as local broadcasts named after its class.
 */
abstract class WorkerService extends IntentService {


    static final String EXTRA = "com.obvorix.app.extra.";


    // set once the service is destroyed, so running work stops and reports CANCELLED
    volatile boolean destroyed;


    // whether it is started with startForegroundService
    private final boolean foreground;


    WorkerService (final String name, final boolean foreground)
    {
        super(name);
        this.foreground = foreground;
        }


    @Override
    public void onCreate ()
    {
        super.onCreate();
        // a service started with startForegroundService must call startForeground at once; the
        //   notification goes on AudioCacheService's channel.
        if (foreground)
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        }


    @Override
    public void onDestroy ()
    {
        destroyed = true;
        super.onDestroy();
        }


    // sends <class name>.broadcast.<name> with every extra of the given intent.
    final void broadcast (final String name, final Intent extras)
    {
        final Intent intent;

        intent = new Intent(getClass().getName() + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }


    // reads the cache file of this name, in the app's files folder, into the map.
    final void readMap (final AudioCacheMap map, final String filename) throws IOException
    {
        final InputStream in = openFileInput(filename);
        try {
            map.read(in);
            }
        finally
        {
            in.close();
            }
        }


    // writes the map to the cache file of this name, in the app's files folder.
    final void writeMap (final AudioCacheMap map, final String filename) throws IOException
    {
        final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
        try {
            map.write(out);
            }
        finally
        {
            out.close();
            }
        }


}
