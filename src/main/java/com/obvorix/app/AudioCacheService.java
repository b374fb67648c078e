/*
 * Keeps a current audio cache map for the current cache file, downloads audio into it through
 * helper services, and reports every result as a local broadcast. Saving, loading and downloading
 * are started as intents to AudioCacheSaver, AudioCacheLoader, FileDownloader and
 * AudioCacheUpdater. Their broadcasts come back to the four inner receivers registered in
 * onCreate, which update the map, the set of followed downloads and the foreground counter. Map
 * status changes set lastChangeTime and a finished save sets lastSaveTime, and comparing the two
 * decides whether saveIfChanged writes again. Maps are kept in a static registry keyed by cache
 * file name, which every instance of the service shares.
 */
package com.obvorix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;


/**
 * Bound clients get a ServiceBinder wrapping this instance and call the AudioCacheApi methods
 * directly. Started clients send one of the AudioCache.action intents, which onStartCommand
 * dispatches.
 */
public class AudioCacheService extends Service implements AudioCacheApi {


    // local broadcastmanager
    LocalBroadcastManager broadcastManager;


    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy, so a non-null field means the receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    // the current cache filename
    String currentFile = "";


    /**
     * A cache file to load once the running save ends. Every save-ending branch of
     * AudioCacheSaverReceiver loads it and clears it, and startLoader clears it when it starts
     * that same file.
     */
    private String pendingFile = "";
    /**
     * Name of the file AudioCacheSaver is writing, or empty. Saver broadcasts for any other name
     * are ignored, and startSaver refuses a second save of this name while it is set.
     */
    private String savingFile;
    /**
     * Name of the file AudioCacheLoader is reading, or empty. The loader's CANCELLED,
     * FILE_NOT_FOUND and ERROR broadcasts act only when their file matches it, and startLoader
     * drops a request for this same name.
     */
    private String loadingFile;
    // keys whose downloads are currently being followed by this service;
    //   the foreground notification is kept while any of them runs.
    private Set<String> downloadingFiles;
    /**
     * Count of started downloads holding the foreground notification. showForeground raises it,
     * and each end of a followed download lowers it, clamping at zero. Example: two downloads give
     * 2; the first DOWNLOADED gives 1 and the notification stays; the second gives 0, saves if
     * needed and leaves the foreground.
     */
    private int foregroundCount;


    /**
     * Used by the PROGRESS handler to repost the foreground notification under the same id with
     * new progress.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so every notification of this service comes from one builder with
     * the same channel and icon.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Wall-clock milliseconds of the last change to the current map, set by the status listener
     * and by completed loads.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that ended with SAVED. Cancelled or failed saves leave it
     * unchanged, so their changes stay pending.
     */
    private long lastSaveTime;
    // when the running save started; it becomes lastSaveTime once that save ends, so changes
    //   made while it runs still count as unsaved.
    private long saveStartTime;


    /**
     * Optional outside listener; when it is not null it gets every status change after the local
     * broadcast has been sent.
     */
    private AudioCacheApi.StatusListener statusListener;


    // records the change time, broadcasts the new status and forwards it
    //   to the status listener, if there is one.
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            final Intent intent;

            // Any status change counts as an unsaved change, because hasPendingChanges compares
            // this time with lastSaveTime.
            lastChangeTime = System.currentTimeMillis();
            intent = new Intent();
            intent.setAction("com.obvorix.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers can turn it back with
            // CacheItem.Status.valueOf.
            intent.putExtra("com.obvorix.app.extra.STATUS", status.name());
            intent.putExtra("com.obvorix.app.extra.FILE", file);
            // LocalBroadcastManager delivers only inside this app's process.
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(file, status);
            }
        };


    // when items are deleted from the map, this broadcasts the deleted
    //   key/path, or an error if the file could not be deleted.
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String key, final String path, final boolean result) {
            // A false result means the file stayed on disk. The error carries the path in its
            // message and the key in FILE, matching the DELETED broadcast's key.
            if (result)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        };


    // the current cache
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);


    // cache maps registered by their cache filename, so that older maps
    //   remain instantly accessible.
    private static Map<String, AudioCacheMap> cacheMaps;


    /**
     * True when the map changed after the start of the last completed save. Example:
     * lastChangeTime 5000 and lastSaveTime 4000 give true. After a save that started at 6000 ends
     * with SAVED, lastSaveTime is 6000 and this gives false until the next change.
     */
    private boolean hasPendingChanges ()
    {
        return lastChangeTime > lastSaveTime;
        }


    // saves the current map only if it has changed since it was last saved.
    private void saveIfChanged ()
    {
        if (hasPendingChanges())
        {
            // Saves to currentFile, so while currentFile is empty startSaver returns and nothing
            // is written.
            startSaver(currentFile, cache);
            }
        }


    // saves the currently active cache to the given cache file.
    final void saveCache (final String filename)
    {
        // Saves whether or not anything changed. startSaver still drops an empty name and a name
        // that is already being saved.
        startSaver(filename, cache);
        }


    // saves the map in a foreground service, so it is completely saved
    //   even if the user leaves the app.
    private void startSaver (final String filename, final AudioCacheMap saveMap)
    {
        final Intent serviceIntent;

        // Without a name or a map there is nothing to hand to the saver.
        if (filename == null || filename.length() == 0 || saveMap == null)
            return;
        // ignore if we're already saving the same exact file...
        if (filename.equals(savingFile))
            return;
        serviceIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is first placed in the static
        // registry, where getCacheMap returns it for that name.
        registerCacheMap(filename, saveMap);
        serviceIntent.putExtra("com.obvorix.app.extra.FILENAME", filename);
        savingFile = filename;
        // The start time is taken here, not when the save ends, so a change made during the save
        // stays newer than lastSaveTime. Example: the save starts at 2000, a status change comes
        // at 2500 and the save ends; lastSaveTime becomes 2000 and hasPendingChanges stays true.
        saveStartTime = System.currentTimeMillis();
        // On Android O and later the saver must call startForeground soon after it starts. On
        // older versions ContextCompat falls back to startService.
        ContextCompat.startForegroundService(this, serviceIntent);
        }


    // switches to the cache map registered for the given filename, or
    //   creates a new one and loads it from disk if none is registered.
    final void switchCache (final String filename, final boolean allowMerge)
    {
        // With no registered map for the name, a new empty map becomes current at once and its
        // content arrives later through the loader's LOADED broadcast. A registered map is reused
        // instead, its listeners pointed at this service, and with allowMerge the outgoing map's
        // entries are merged into it. In both cases currentFile is updated last.
        AudioCacheMap map;

        map = filename != null && filename.length() > 0 ? getCacheMap(filename) : null;
        if (map == null)
        {
            // With an empty filename, registerCacheMap and startLoader both return early, so this
            // new map stays unregistered and nothing is loaded.
            cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            cache.statusListener = cacheStatusListener;
            registerCacheMap(filename, cache);
            // the new file may be large to load, do it as a service
            startLoader(filename);
            }
        else
        {
            // A map taken from the public static registry may lack this service's listeners, so
            // both are set before it becomes current.
            map.deleteListener = mapDeleteListener;
            map.statusListener = cacheStatusListener;
            // merge the previous cache map into the new cache map.
            if (allowMerge && cache != null && map != cache)
                map.mergeFrom(cache);
            cache = map;
            }
        // record the new cache filename
        currentFile = filename;
        }


    /**
     * Handles the four AudioCacheLoader results. A plain load concerns the current file. A load
     * flagged with MERGE_AND_DELETE folds a registered map into the current one and then removes
     * that other cache file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent)
        {
            final String action;

            action = intent.getAction();
            if ("com.obvorix.app.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename;
                final boolean mergeAndDelete;

                filename = intent.getStringExtra("com.obvorix.app.extra.FILENAME");
                // A result without a file name cannot be matched to any load and is dropped.
                if (filename == null || filename.length() == 0)
                    return;
                mergeAndDelete = intent.getBooleanExtra("com.obvorix.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    AudioCacheMap map;

                    // merge a registered map of another cache file into the
                    //   current one, then delete that cache file.
                    if (filename == null || filename.length() == 0 || filename.equals(currentFile) || (map = getCacheMap(filename)) == null)
                        return;
                    if (map != null)
                    {
                        map.deleteListener = mapDeleteListener;
                        map.statusListener = cacheStatusListener;
                        // The current map's entries go into the registered map, and that map then
                        // becomes current, so the merged result lives in the map loaded for the
                        // other file.
                        if (map != cache && cache != null)
                            map.mergeFrom(cache);
                        cache = map;
                        // Registered under currentFile, so the current file name now resolves to
                        // the merged map; the entry under the merged file's own name is removed
                        // below.
                        registerCacheMap(currentFile, cache);
                        }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The file is deleted through FileDeleter, whose callback ignores
                    // the result.
                    final File f = getFileStreamPath(filename);
                    final String path = f.getAbsolutePath();
                    if (f.exists())
                    {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onComplete (boolean result)
                            {
                                }
                            });
                        deleter.execute(path);
                        }
                    // The merged-away file is flagged in shared preferences as not found.
                    markNotFound(AudioCacheService.this, filename);
                    // After this, getCacheMap(filename) returns null for the merged file.
                    if (filename != null && filename.length() > 0 && cacheMaps != null)
                        cacheMaps.remove(filename);
                    // record the time in which the changes occurred...
                    lastChangeTime = System.currentTimeMillis();
                    // Listeners learn the merged file's name, not the current file's.
                    broadcastLoaded(filename);
                    }
                else
                {
                    // A plain load for a file that is no longer current causes no switch and no
                    // broadcast here.
                    if (filename.equals(currentFile))
                    {
                        // If the registry now holds a different map for this name, the map shown
                        // until now, with any changes made during the load, is merged into it
                        // before it becomes current. If the registry still holds that same map,
                        // nothing is merged.
                        switchCache(filename, true);
                        // if the file was pending as the next cached file, then clear it...
                        if (filename.equals(pendingFile))
                            pendingFile = "";
                        // A finished load counts as a change, so the next saveIfChanged writes the
                        // merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // done loading
                        loadingFile = "";
                        }
                    }
                }
            else if ("com.obvorix.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename;

                filename = intent.getStringExtra("com.obvorix.app.extra.FILENAME");
                // Cancellation of a load other than the one in loadingFile is ignored.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                    }
                }
            else if ("com.obvorix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename;
                final boolean mergeAndDelete;

                filename = intent.getStringExtra("com.obvorix.app.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.obvorix.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // A missing file in a merge-and-delete load is only flagged in preferences; no
                    // error is broadcast and loadingFile is untouched.
                    markNotFound(AudioCacheService.this, filename);
                    }
                else
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError(filename);
                        loadingFile = "";
                        }
                    }
                }
            else if ("com.obvorix.app.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename;
                final boolean mergeAndDelete;

                filename = intent.getStringExtra("com.obvorix.app.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.obvorix.app.extra.MERGE_AND_DELETE", false);
                // Errors of merge-and-delete loads are dropped without a broadcast.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError(filename);
                        loadingFile = "";
                        }
                    }
                }
            }
        } // AudioCacheLoaderReceiver


    /**
     * Handles results from AudioCacheUpdater, which records downloads whose cache file was not
     * current when they finished. For keys this service still follows, each ending removes the key
     * and lowers foregroundCount in the same way the FileDownloaderReceiver endings do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent)
        {
            final String action;

            action = intent.getAction();
            if ("com.obvorix.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key;
                final String path;
                PendingIntent pendingIntent;

                key = intent.getStringExtra("com.obvorix.app.extra.KEY");
                if (key == null || key.length() == 0)
                    return;
                path = intent.getStringExtra("com.obvorix.app.extra.PATH");
                // look for the PendingIntent, that is to be resumed
                if (intent.getBooleanExtra("com.obvorix.app.extra.AUTOPLAY", false))
                {
                    // A PendingIntent carried with AUTOPLAY is sent to resume playback. A
                    // cancelled one raises CanceledException, which only means nothing is resumed.
                    pendingIntent = intent.getParcelableExtra("com.obvorix.app.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null)
                    {
                        try {
                            pendingIntent.send();
                            }
                        catch (PendingIntent.CanceledException ex)
                        {
                            }
                        }
                    }
                // Only keys still in downloadingFiles lower the counter. FileDownloaderReceiver
                // removes the key before it starts the updater, so the updater's SAVED for that
                // key does not lower the count a second time.
                if (isDownloading(key))
                {
                    if (downloadingFiles != null)
                    {
                        downloadingFiles.remove(key);
                        // The set is dropped when empty; isDownloading treats null as empty and
                        // markDownloading recreates it.
                        if (downloadingFiles.isEmpty())
                            downloadingFiles = null;
                        }
                    broadcastDownloaded(key, path);
                    // decrement the foreground notification counter...
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        // Clamped at zero so an extra ending cannot leave a negative count.
                        // Unsaved changes are then saved and the notification removed, because
                        // stopForeground(true) also removes it.
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                        }
                    }
                else
                {
                    // The path is still relayed for keys not followed here, so listeners always
                    // learn where the file went.
                    broadcastDownloaded(key, path);
                    }
                }
            else if ("com.obvorix.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key;

                key = intent.getStringExtra("com.obvorix.app.extra.KEY");
                if (key == null || key.length() == 0)
                    return;
                // A cancelled update for a key not followed here has no effect on the counter and
                // sends no broadcast.
                if (isDownloading(key))
                {
                    if (downloadingFiles != null)
                    {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty())
                            downloadingFiles = null;
                        }
                    // decrement the foreground notification counter...
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                        }
                    }
                }
            else if ("com.obvorix.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key;

                key = intent.getStringExtra("com.obvorix.app.extra.KEY");
                if (key == null || key.length() == 0)
                    return;
                // An error for a key not followed here is dropped; no error broadcast is sent from
                // this branch.
                if (isDownloading(key))
                {
                    if (downloadingFiles != null)
                    {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty())
                            downloadingFiles = null;
                        }
                    // decrement the foreground notification counter...
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                        }
                    }
                }
            } // onReceive()
        } // AudioCacheUpdaterReceiver


    /**
     * Ends a save. Only the save named by savingFile is acted on, and each ending (saved,
     * cancelled or error) clears savingFile and then starts a queued pendingFile load, so a queued
     * load starts only after the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent)
        {
            final String action;

            action = intent.getAction();
            if ("com.obvorix.app.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename;
                final Intent savedIntent;

                filename = intent.getStringExtra("com.obvorix.app.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                // indicate that this file was actually saved
                lastSaveTime = saveStartTime;
                // Relays the saver's success as the service's own SAVED broadcast with the same
                // file name.
                savedIntent = new Intent();
                savedIntent.setAction("com.obvorix.app.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.obvorix.app.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                // indicate that we're done saving this file...
                savingFile = "";
                // A load queued while saving starts now and is cleared from the queue.
                if (pendingFile != null && pendingFile.length() > 0)
                {
                    startLoader(pendingFile);
                    pendingFile = "";
                    }
                }
            else if ("com.obvorix.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename;

                filename = intent.getStringExtra("com.obvorix.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // lastSaveTime is not updated on cancel, so the changes remain pending for the
                    // next saveIfChanged.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                        }
                    }
                }
            else if ("com.obvorix.app.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename;

                filename = intent.getStringExtra("com.obvorix.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // As with cancel, a failed save leaves lastSaveTime unchanged, so the changes
                    // stay pending.
                    broadcastError(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                        }
                    }
                }
            }
        } // AudioCacheSaverReceiver


    /**
     * Dispatches on the intent action. Each branch only starts work and returns; results arrive
     * later as broadcasts to the receivers.
     */
    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId)
    {
        final String action;

        action = intent.getAction();
        if (action.equals("com.obvorix.app.AudioCache.action.START"))
        {
            // nothing to do, the service is set up in onCreate()
            }
        else if (action.equals("com.obvorix.app.AudioCache.action.SAVE_CACHE"))
        {
            String filename;
            boolean onlyIfChanged;

            // An empty FILENAME falls back to currentFile, and when both are empty saveCache gets
            // an empty name and saves nothing.
            filename = intent.getStringExtra("com.obvorix.app.extra.FILENAME");
            // fall back to the current file
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // only save if the cache has changed since it was last saved, if requested
            onlyIfChanged = intent.getBooleanExtra("com.obvorix.app.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED true, lastChangeTime 3000 and lastSaveTime 3000 skip
            // the save. With the flag false, saveCache is always called.
            if (!onlyIfChanged || hasPendingChanges())
                saveCache(filename);
            }
        else if (action.equals("com.obvorix.app.AudioCache.action.LOAD_CACHE"))
        {
            String filename;

            filename = intent.getStringExtra("com.obvorix.app.extra.FILENAME");
            // fall back to the current file
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // Loading the current file again goes through the loader, and the LOADED handler then
            // merges the map shown until now into the loaded one.
            startLoader(filename);
            }
        else if (action.equals("com.obvorix.app.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
            }
        else if (action.equals("com.obvorix.app.AudioCache.action.DOWNLOAD"))
        {
            final String from;
            final boolean overwrite;
            final boolean autoPlay;
            final PendingIntent pIntent;

            from = intent.getStringExtra("com.obvorix.app.extra.FROM_URI");
            overwrite = intent.getBooleanExtra("com.obvorix.app.extra.OVERWRITE", false);
            autoPlay = intent.getBooleanExtra("com.obvorix.app.extra.AUTOPLAY", false);
            pIntent = intent.getParcelableExtra("com.obvorix.app.extra.AUTOPLAY_INTENT");
            // The result of startDownload is not returned to the sender; failures show only
            // through the broadcasts it sends or does not send.
            startDownload(from, overwrite, autoPlay, pIntent);
            }
        else if (action.equals("com.obvorix.app.AudioCache.action.DELETE"))
        {
            // The URI extra is the cache key, the same one used for downloads.
            deleteCache(intent.getStringExtra("com.obvorix.app.extra.FROM_URI"));
            }
        // don't recreate the service if it is killed
        return START_NOT_STICKY;
        } // onStartCommand()


    /**
     * Starts AudioCacheLoader for the file and records it in loadingFile. Unlike the saver, the
     * loader is started with startService, not as a foreground service.
     */
    final void startLoader (final String filename)
    {
        final Intent serviceIntent;

        // ignore if the filename is invalid or is already being loaded
        if (filename == null || filename.length() == 0 || filename.equals(loadingFile))
            return;
        serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.obvorix.app.extra.FILENAME", filename);
        loadingFile = filename;
        startService(serviceIntent);
        // A file that starts loading now is no longer queued.
        if (filename.equals(pendingFile))
        {
            pendingFile = "";
            }
        }


    // registers the given map under the given filename, or unregisters
    //   the filename if the map is null.
    public static void registerCacheMap (final String filename, final AudioCacheMap map)
    {
        // Empty names are never registered, so an unnamed map cannot be looked up later.
        if (filename == null || filename.length() == 0)
            return;
        // create the registry lazily
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        // ConcurrentHashMap rejects null keys and values; the name check above and the map null
        // check keep both out.
        if (cacheMaps == null)
            return;
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
        }


    // returns the cache map registered for the given filename, or null.
    public static AudioCacheMap getCacheMap (final String filename)
    {
        // Returns null for an empty name or before any map has been registered.
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(filename);
            }
        return null;
        }


    final boolean isDownloading (final String key)
    {
        // A null key is reported as not downloading, without calling contains on the set.
        return downloadingFiles != null && key != null && downloadingFiles.contains(key);
        }


    public final boolean download (final String fromURI)
    {
        // A plain download: no overwrite, no autoplay and no PendingIntent.
        return startDownload(fromURI, false, false, null);
        }


    private NotificationCompat.Builder getNotificationBuilder ()
    {
        // The channel id "audio_cache" must match the channel created in onCreate for Android O
        // and later. Content text and progress are set later on this shared builder, so a value
        // stays until a caller overwrites it.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
            }
        return notificationBuilder;
        }


    // attempts to start downloading this URI.
    public final boolean startDownload (final String fromURI, final boolean overwrite, final boolean autoPlay, final PendingIntent pendingIntent)
    {
        // Returns true when the key is already downloading, its file is already cached, or a
        // download was started. It returns false when there is no map or key, or when the network
        // is down.
        String fromPath;

        // already downloading
        if (isDownloading(fromURI))
            return true;
        if (cache == null || fromURI == null || fromURI.length() == 0)
            return false;
        // unless overwriting, use the already cached file if it exists.
        if (!overwrite && cache.isCached(fromURI))
        {
            fromPath = cache.getItemPath(fromURI);
            if (new File(fromPath).exists())
            {
                // Setting READY goes through the status listener, so it also updates
                // lastChangeTime and broadcasts STATUS_CHANGE.
                cache.setItemStatus(fromURI, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromURI, fromPath);
                return true;
                }
            }
        // Checked before any status change, so being offline leaves the item unchanged.
        if (NetworkChecker.isConnected() == false)
            return false;
        // QUEUED is the first status of a new download; FileDownloaderReceiver moves it to
        // DOWNLOADING and then to DOWNLOADED, CANCELLED or ERROR.
        cache.setItemStatus(fromURI, CacheItem.Status.QUEUED);
        // create the cache directory
        new File(cache.getCacheDirectory()).mkdirs();
        fromPath = cache.createItemPath(fromURI);
        // The new path is stored in the map first, so the intent below reads it back through
        // getItemPath.
        cache.setItemPath(fromURI, fromPath);
        final Intent serviceIntent;
        serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.obvorix.app.extra.FROM_URI", fromURI);
        serviceIntent.putExtra("com.obvorix.app.extra.TO_PATH", cache.getItemPath(fromURI));
        serviceIntent.putExtra("com.obvorix.app.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.obvorix.app.extra.AUTOPLAY", autoPlay);
        // The cache file current at start travels with the download; FileDownloaderReceiver
        // compares it with currentFile at the end to decide whether the download still belongs to
        // the current map.
        serviceIntent.putExtra("com.obvorix.app.extra.AUDIO_CACHE_FILENAME", currentFile);
        serviceIntent.putExtra("com.obvorix.app.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null)
            serviceIntent.putExtra("com.obvorix.app.extra.AUTOPLAY_INTENT", pendingIntent);
        serviceIntent.putExtra("com.obvorix.app.extra.OVERWRITE", false);
        // reject html pages instead of audio
        final ArrayList<String> mimeTypes;
        mimeTypes = new ArrayList<String>();
        // The list holds one type, text/html, which is passed to the downloader as unacceptable.
        mimeTypes.add("text/html");
        serviceIntent.putStringArrayListExtra("com.obvorix.app.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // The downloader is started before the notification, and then the foreground count is
        // raised once for this download.
        startService(serviceIntent);
        // The notification is shown and the foreground count raised only here, where the download
        // is really started; its end lowers the count again.
        showForeground(getNotificationBuilder()
            .setContentText("")
            .build());
        // indicate that the download of this key has started.
        markDownloading(fromURI);
        return true;
        }


    // registers the downloading state of the given key
    private void markDownloading (final String key)
    {
        // The set is created on first use. Adding a key that is already present changes nothing,
        // so the DOWNLOADING broadcast that follows startDownload does not count it twice.
        if (downloadingFiles == null)
            downloadingFiles = new ArraySet<String>();
        downloadingFiles.add(key);
        }


    // deletes the cached file of the given URI.
    // returns whether the deletion was started.
    public final boolean deleteCache (final String fromURI)
    {
        String fromPath;

        // Returns false for no map, no key, or a key that isn't cached, and true once deletion is
        // under way or no file is on disk.
        if (cache == null || fromURI == null || fromURI.length() == 0)
            return false;
        // or if the key isn't cached
        if (cache.isCached(fromURI) == false)
            return false;
        fromPath = cache.getItemPath(fromURI);
        // An item with no recorded path has nothing to delete and is left unchanged.
        if (fromPath == null || fromPath.length() == 0)
            return true;
        // When the file exists, the item changes only after FileDeleter reports back. A missing
        // file resets the item at once and sends no DELETED broadcast.
        if (new File(fromPath).exists())
        {
            // delete the file, then unregister the path
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public final void onComplete (final boolean result)
                {
                    if (result)
                    {
                        // Clears the flag that a finished download set to true, so the item goes
                        // back to how it stood before downloading.
                        cache.setItemFlag(fromURI, false);
                        // this is back to the initial state, essentially
                        cache.setItemStatus(fromURI, CacheItem.Status.READY);
                        broadcastDeleted(fromURI, fromPath);
                        }
                    else
                    {
                        // On failure the item keeps its flag and status; only the error with the
                        // path is broadcast.
                        broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, fromPath));
                        }
                    }
                });
            deleter.execute(fromPath);
            }
        else
        {
            // indicate that it is no longer valid
            cache.setItemFlag(fromURI, false);
            // this is back to the initial state, essentially
            cache.setItemStatus(fromURI, CacheItem.Status.READY);
            }
        return true;
        }


    // pass through methods for AudioCacheMap
    public final String getCacheDirectory ()
    {
        // Each pass-through returns a neutral value ("", false or CacheItem.empty()) or does
        // nothing while cache is null, which it becomes in onDestroy.
        if (cache != null)
            return cache.getCacheDirectory();
        return "";
        }


    public final CacheItem getCacheItem (final String key)
    {
        if (cache != null)
            return cache.getCacheItem(key);
        // An empty item instead of null, so callers need no null check.
        return CacheItem.empty();
        }


    public final boolean hasCacheItem (final String key)
    {
        if (cache != null)
            return cache.hasCacheItem(key);
        return false;
        }


    public final boolean isCached (final String key)
    {
        if (cache != null)
            return cache.isCached(key);
        return false;
        }


    /**
     * Setters do nothing when there is no current map; changes made through them reach
     * lastChangeTime only if the map reports them to its status listener.
     */
    public final void setItemFlag (final String key, final boolean value)
    {
        if (cache != null)
            cache.setItemFlag(key, value);
        }


    public final void setItemProgress (final String key, final int value)
    {
        if (cache != null)
            cache.setItemProgress(key, value);
        }


    public final void setItemStatus (final String key, final CacheItem.Status value)
    {
        if (cache != null)
            cache.setItemStatus(key, value);
        }


    public final void setItemProgressStatus (final String key, final int progress, final CacheItem.Status status)
    {
        if (cache != null)
            cache.setItemProgressStatus(key, progress, status);
        }


    public final String getItemPath (final String key)
    {
        if (cache != null)
            return cache.getItemPath(key);
        return "";
        }


    public final String getItemName (final String key)
    {
        if (cache != null)
            return cache.getItemName(key);
        return "";
        }


    /**
     * Each call raises the count and reposts the notification under the same id, so parallel
     * downloads share one notification while the count tracks each of them.
     */
    private void showForeground (final Notification notification)
    {
        // up the foreground count...
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
        }


    @Override
    public void onCreate ()
    {
        IntentFilter filter;

        // The broadcast manager is set before anything else, since every listener and receiver
        // here sends through it.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The application context is stored in this static field, not the service itself.
        NetworkChecker.context = getApplicationContext();
        // The cache directory is static, so every map, old or new, uses the "audio" folder under
        // the app's cache directory.
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getAbsolutePath();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. The id matches the builder's
        // "audio_cache", and low importance posts the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel notificationChannel;
            notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
            }
        // The field initializer has already built a map with the delete listener, so this replaces
        // it only when it is null or EMPTY. The status listener, which the initializer does not
        // attach, is always set here.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        cache.statusListener = cacheStatusListener;
        // setup broadcast receiver to receive messages from FileDownloader
        if (downloaderReceiver == null)
        {
            // Each filter adds CATEGORY_DEFAULT, which every broadcast in this app also carries,
            // so the category matches.
            filter = new IntentFilter("com.obvorix.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obvorix.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obvorix.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obvorix.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obvorix.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        // setup broadcast receiver to receive messages from AudioCacheSaver
        if (saverReceiver == null)
        {
            filter = new IntentFilter("com.obvorix.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obvorix.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obvorix.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                // Once the receiver is registered, no save is known to be running, so savingFile
                // is reset.
                broadcastManager.registerReceiver(saverReceiver, filter);
                // indicate that no files are being saved...
                savingFile = "";
                }
            }
        // setup broadcast receiver to receive messages from AudioCacheLoader
        if (loaderReceiver == null)
        {
            filter = new IntentFilter("com.obvorix.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obvorix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obvorix.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obvorix.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                // Likewise no load is known to be running, so loadingFile is reset.
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // indicate that no files are being loaded...
                loadingFile = "";
                }
            }
        // setup broadcast receiver to receive messages from AudioCacheUpdater
        if (updaterReceiver == null)
        {
            filter = new IntentFilter("com.obvorix.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obvorix.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obvorix.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }


    @Override
    public IBinder onBind (final Intent intent)
    {
        // The binder hands clients this service instance.
        return new ServiceBinder<>(this);
        }


    @Override
    public boolean onUnbind (final Intent intent)
    {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
        }


    @Override
    public void onTaskRemoved (final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        }


    @Override
    public void onLowMemory ()
    {
        super.onLowMemory();
        }


    /**
     * Receivers are unregistered first, so no helper broadcast can reach the service while it
     * shuts down.
     */
    @Override
    public void onDestroy ()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
            }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared here, so the final saveIfChanged below is not skipped as a
            // duplicate of a save still running.
            savingFile = "";
            }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
            }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
            }
        // save unsaved changes before destruction
        saveIfChanged();
        // The map may stay in the static registry after this service is gone, so its listeners are
        // detached and it no longer calls back into this instance.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
            }
        cache = null;
        super.onDestroy();
        }


    static int getDefaultCacheSize ()
    {
        // Every map this service creates gets this same size.
        return 1024;
        }


    /**
     * Every broadcast built by these helpers carries CATEGORY_DEFAULT. Downloads put the key in
     * FROM_URI and the path in TO_PATH, while cache files use FILENAME.
     */
    final void broadcastDownloaded (final String key, final String path)
    {
        Intent downloadedIntent;

        downloadedIntent = new Intent();
        downloadedIntent.setAction("com.obvorix.app.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.obvorix.app.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.obvorix.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
        }


    private void broadcastAlreadyInCache (final String key, final String path)
    {
        Intent alreadyInCacheIntent;

        alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.obvorix.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.obvorix.app.extra.FROM_URI", key);
        alreadyInCacheIntent.putExtra("com.obvorix.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(alreadyInCacheIntent);
        }


    final void broadcastLoaded (final String filename)
    {
        final Intent loadedIntent;
        loadedIntent = new Intent();
        loadedIntent.setAction("com.obvorix.app.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.obvorix.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
        }


    final void broadcastCancelled (final String filename)
    {
        final Intent cancelledIntent;
        cancelledIntent = new Intent();
        cancelledIntent.setAction("com.obvorix.app.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.obvorix.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
        }


    final void broadcastDeleted (final String key, final String path)
    {
        Intent deletedIntent;

        deletedIntent = new Intent();
        deletedIntent.setAction("com.obvorix.app.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.obvorix.app.extra.FROM_URI", key);
        deletedIntent.putExtra("com.obvorix.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
        }


    /**
     * Shares the ERROR action with broadcastErrorMessage; only the presence of ERROR_MESSAGE tells
     * the two apart.
     */
    final void broadcastError (final String file)
    {
        Intent errorIntent;

        errorIntent = new Intent();
        errorIntent.setAction("com.obvorix.app.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.obvorix.app.extra.FILE", file);
        broadcastManager.sendBroadcast(errorIntent);
        }


    /**
     * Used for delete failures and downloader errors that carry text; the key or file goes in FILE
     * as in broadcastError.
     */
    final void broadcastErrorMessage (final String key, final String error)
    {
        Intent errorIntent;

        errorIntent = new Intent();
        errorIntent.setAction("com.obvorix.app.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.obvorix.app.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.obvorix.app.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
        }


    /**
     * Follows FileDownloader broadcasts. A download counts as valid when it was started while its
     * cache file was current; otherwise it is still handled if the current map has the key. When
     * its cache file is no longer current, the finished download is passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent)
        {
            final String action;
            final String cacheFilename;
            final boolean validFile;

            action = intent.getAction();
            // whether the download belongs to the current audio cache file;
            //   downloads of other cache files are handed to AudioCacheUpdater.
            cacheFilename = intent.getStringExtra("com.obvorix.app.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFile was "a" and the user then switched to
            // "b". The extra holds "a", which differs from "b", so validFile is false.
            validFile = cacheFilename != null && cacheFilename.equals(currentFile);
            if ("com.obvorix.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String key;
                final String path;
                final Intent downloadingIntent;

                key = intent.getStringExtra("com.obvorix.app.extra.FROM_URI");
                if (key == null || key.length() == 0)
                    return;
                // A download for another cache file whose key the current map lacks is ignored.
                if (!validFile && !cache.hasCacheItem(key))
                    return;
                path = intent.getStringExtra("com.obvorix.app.extra.TO_PATH");
                cache.setItemStatus(key, CacheItem.Status.DOWNLOADING);
                // This also follows downloads that this service did not start through
                // startDownload.
                markDownloading(key);
                downloadingIntent = new Intent();
                downloadingIntent.setAction("com.obvorix.app.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.obvorix.app.extra.FROM_URI", key);
                downloadingIntent.putExtra("com.obvorix.app.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(downloadingIntent);
                }
            if ("com.obvorix.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String key;

                key = intent.getStringExtra("com.obvorix.app.extra.FROM_URI");
                if (key == null || key.length() == 0)
                    return;
                if (validFile || cache.hasCacheItem(key))
                {
                    final String path;
                    final boolean endForeground;

                    path = intent.getStringExtra("com.obvorix.app.extra.TO_PATH");
                    // The flag marks the file as present; deleteCache clears it again.
                    cache.setItemFlag(key, true);
                    cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.obvorix.app.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent;

                        // look for the PendingIntent, that is to be resumed
                        pendingIntent = intent.getParcelableExtra("com.obvorix.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try {
                                pendingIntent.send();
                                }
                            catch (PendingIntent.CanceledException ex)
                            {
                                }
                            }
                        }
                    // Computed before the key is removed below, because after the removal
                    // isDownloading would return false.
                    endForeground = validFile || isDownloading(key);
                    if (downloadingFiles != null)
                    {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty())
                            downloadingFiles = null;
                        }
                    // Sent even when the key was not followed, so listeners always get the final
                    // path.
                    broadcastDownloaded(key, path);
                    if (endForeground)
                    {
                        // decrement the foreground notification counter...
                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                            }
                        }
                    }
                // Runs even when the current map has already taken the result above;
                // AudioCacheUpdater writes it into the cache file named by cacheFilename.
                if (!validFile)
                {
                    // let AudioCacheUpdater record the download in the cache
                    //   file it belongs to.
                    final String path;
                    final Intent updaterIntent;

                    path = intent.getStringExtra("com.obvorix.app.extra.TO_PATH");
                    // Without both the cache file name and the path, the updater has nothing to
                    // record.
                    if (cacheFilename == null || cacheFilename.length() == 0 || path == null || path.length() == 0)
                        return;
                    updaterIntent = new Intent("com.obvorix.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null,
                        getApplicationContext(),
                        AudioCacheUpdater.class);
                    // All downloader extras are copied, including AUTOPLAY and AUTOPLAY_INTENT,
                    // the same names that AudioCacheUpdaterReceiver reads from its SAVED
                    // broadcast.
                    updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.obvorix.app.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updaterIntent.putExtra("com.obvorix.app.extra.KEY", key);
                    updaterIntent.putExtra("com.obvorix.app.extra.PATH", path);
                    // Started as a foreground service, so on Android O and later the updater must
                    // call startForeground soon.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            else if ("com.obvorix.app.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String key;
                final String fromPath;
                final long progressBytes;
                final long totalBytes;

                key = intent.getStringExtra("com.obvorix.app.extra.FROM_URI");
                if (key == null || key.length() == 0)
                    return;
                // Progress for another cache file's download is shown only if the current map has
                // the key.
                if (!validFile && cache.hasCacheItem(key) == false)
                    return;
                progressBytes = intent.getLongExtra("com.obvorix.app.extra.PROGRESS_BYTES", 0L);
                totalBytes = intent.getLongExtra("com.obvorix.app.extra.TOTAL_BYTES", 0L);
                fromPath = intent.getStringExtra("com.obvorix.app.extra.TO_PATH");
                // use the last path segment as the download title
                String downloadingTitle = "";
                if (fromPath != null)
                {
                    // Example: "/data/cache/audio/track.mp3" gives "track.mp3". A path with only
                    // backslashes, like "a\b.mp3", falls back to '\\' and gives "b.mp3", and a
                    // path with neither separator is used whole.
                    int start = fromPath.lastIndexOf('/');
                    if (start < 0)
                        start = fromPath.lastIndexOf('\\');
                    if (start >= 0)
                        downloadingTitle = fromPath.substring(1 + start);
                    else
                        downloadingTitle = fromPath;
                    }
                // Uses the same id as startForeground, so this updates the foreground notification
                // in place instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification,
                    getNotificationBuilder()
                        .setContentText(downloadingTitle)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build());
                } // PROGRESS
            else if ("com.obvorix.app.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String key;

                key = intent.getStringExtra("com.obvorix.app.extra.FROM_URI");
                if (key == null || key.length() == 0)
                    return;
                if (!validFile && cache.hasCacheItem(key) == false)
                    return;
                // The status is set even when the counter is not touched, for any key the current
                // map holds.
                cache.setItemStatus(key, CacheItem.Status.CANCELLED);
                // A valid download lowers the count even if its key had already left
                // downloadingFiles.
                if (validFile || isDownloading(key))
                {
                    if (downloadingFiles != null)
                    {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty())
                            downloadingFiles = null;
                        }
                    // decrement the foreground notification counter...
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                        return;
                        }
                    }
                }
            else if ("com.obvorix.app.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromURI;

                fromURI = intent.getStringExtra("com.obvorix.app.extra.FROM_URI");
                if (fromURI == null || fromURI.length() == 0)
                    return;
                if (!validFile && cache.hasCacheItem(fromURI) == false)
                    return;
                // ERROR is set before broadcasting, so listeners see the status change first.
                cache.setItemStatus(fromURI, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.obvorix.app.extra.ERROR_MESSAGE");
                // The downloader's own message is preferred; without one, only the key is sent.
                if (errorMessage != null && errorMessage.length() > 0)
                    broadcastErrorMessage(fromURI, errorMessage);
                else
                    broadcastError(fromURI);
                if (validFile || isDownloading(fromURI))
                {
                    if (downloadingFiles != null)
                    {
                        downloadingFiles.remove(fromURI);
                        if (downloadingFiles.isEmpty())
                            downloadingFiles = null;
                        }
                    // decrement the foreground notification counter...
                    --foregroundCount;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                        return;
                        }
                    }
                }
            } // onReceive
        } // FileDownloaderReceiver


    // records that the given cache file was not found
    private static void markNotFound (final Context context, final String filename)
    {
        SharedPreferences prefs;

        if (filename == null || filename.length() == 0)
            return;
        // Stored in the private "AudioCacheService" preferences under "notfound_" plus the name.
        // Example: "main.cache" sets "notfound_main.cache" to true.
        prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + filename, true);
                // apply writes the change to disk asynchronously, so this method returns without
                // waiting for the write.
                editor.apply();
                }
            }
        }


}
