/*
 * Keeps cache entries in a LinkedHashMap in access order, so reads through get() and every put
 * move a key to the most recent end. Each put, whether from a setter, mergeFrom or read, can evict
 * the least recently used entry and delete its file. Setters create missing entries through
 * item(), and status changes are passed to statusListener. write() and read() turn the entries
 * into a JSON array and back in iteration order, so reading a written map restores its recency
 * order.
 */
package com.obvorix.app;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * Audio URIs (keys) to their CacheItems, least recently used first. Past its capacity the least
 * recently used entry is dropped and its file deleted. Every method locks the map, so the
 * services' worker threads may use it too.
 */
public class AudioCacheMap {


    /**
     * Called from inside a put, on the thread that holds the map's lock, only for an evicted entry
     * whose path is non-empty and names an existing file. result is what File.delete returned.
     */
    public interface DeleteListener {
        void onDeleted (String key, String path, boolean result);
        }


    /**
     * With capacity 0 every put is evicted at once, so setters change only a detached item and
     * getters always return the empty defaults.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);


    // the folder of the cached files, set by AudioCacheService.onCreate
    static String cacheDirectory = "";


    /**
     * Called inside the lock by setItemStatus, which also serves setItemProgressStatus.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;


    private final LinkedHashMap<String, CacheItem> items;


    public AudioCacheMap (final int capacity, final DeleteListener listener)
    {
        deleteListener = listener;
        // The true argument selects access order, so iteration runs from least to most recently
        // used. containsKey does not count as a use, but get does. Example with capacity 2: put a,
        // put b, get a, put c evicts b, because a was used more recently.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry (final Map.Entry<String, CacheItem> eldest)
            {
                // The map calls this after each put, and one put removes at most one entry, so
                // size returns to capacity after each insert of a new key.
                if (size() <= capacity)
                    return false;
                final String path = eldest.getValue().path;
                // an entry that never got a file has nothing to delete
                if (path.length() > 0 && new File(path).exists())
                {
                    // The entry is removed whether or not the delete succeeded; the listener
                    // learns the outcome through deleted.
                    final boolean deleted = new File(path).delete();
                    if (deleteListener != null)
                        deleteListener.onDeleted(eldest.getKey(), path, deleted);
                    }
                return true;
                }
            };
        }


    // the entry of the key, created when absent
    private CacheItem item (final String key)
    {
        // The get counts as a use, so even a setter on an existing key moves that entry to the
        // most recent end.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
            }
        return item;
        }


    public synchronized boolean hasCacheItem (final String key)
    {
        return items.containsKey(key);
        }


    public synchronized CacheItem getCacheItem (final String key)
    {
        final CacheItem item = items.get(key);
        // An absent key yields a new CacheItem that is not stored, so changes made to it are lost.
        return item != null ? item : CacheItem.empty();
        }


    public synchronized boolean isCached (final String key)
    {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
        }


    public synchronized String getItemPath (final String key)
    {
        final CacheItem item = items.get(key);
        // An absent entry or a null path both give "", which getItemName takes as no file.
        return item != null && item.path != null ? item.path : "";
        }


    public synchronized String getItemName (final String key)
    {
        final String path = getItemPath(key);
        // Only the last path element is returned, for example song.mp3 for a path ending in
        // /song.mp3.
        return path.length() > 0 ? new File(path).getName() : "";
        }


    public synchronized void setItemPath (final String key, final String path)
    {
        // Creating the entry here may evict the least recently used one and delete its file.
        item(key).path = path;
        }


    public synchronized void setItemFlag (final String key, final boolean value)
    {
        item(key).cached = value;
        }


    public synchronized void setItemProgress (final String key, final int value)
    {
        item(key).progress = value;
        }


    public synchronized void setItemStatus (final String key, final CacheItem.Status status)
    {
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
        }


    public synchronized void setItemProgressStatus (final String key, final int progress, final CacheItem.Status status)
    {
        item(key).progress = progress;
        // The progress is stored first, so a listener that reads the item on notification sees the
        // new progress with the new status.
        setItemStatus(key, status);
        }


    public String getCacheDirectory ()
    {
        // The folder is a static field shared by every map and read without the lock.
        return cacheDirectory;
        }


    // a path in the cache folder, named after the URI's last path segment,
    //   that no entry and no existing file uses.
    public synchronized String createItemPath (final String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        // A URI with no path segments falls back to the name audio.
        if (name == null || name.length() == 0)
            name = "audio";
        final int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole. Example: a URI ending in
        // /song.mp3 gives base song and extension .mp3, so candidates run song.mp3, song_1.mp3,
        // song_2.mp3 until one is neither on disk nor held by an entry.
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(cacheDirectory, name).getAbsolutePath();
        for (int i = 1; new File(path).exists() || isPathUsed(path); i++)
            path = new File(cacheDirectory, base + "_" + i + extension).getAbsolutePath();
        return path;
        }


    private boolean isPathUsed (final String path)
    {
        // A linear scan over all entries; values() does not change the access order.
        for (CacheItem item : items.values())
            if (path.equals(item.path))
                return true;
        return false;
        }


    // adds the entries of the other map whose keys this map lacks.
    public void mergeFrom (final AudioCacheMap other)
    {
        final List<Map.Entry<String, CacheItem>> entries;

        // copied first, so the two maps are never locked together
        synchronized (other)
        {
            // Only the entry list is copied: both maps then hold the same CacheItem objects.
            entries = new ArrayList<>(other.items.entrySet());
            }
        synchronized (this)
        {
            // Entries are added in the other map's order; keys this map already has keep their
            // items, and each new put may evict an entry and delete its file.
            for (Map.Entry<String, CacheItem> entry : entries)
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }


    // writes every entry as a JSON array, least recently used first.
    public synchronized void write (final OutputStream out) throws IOException
    {
        final JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                final CacheItem item = entry.getValue();
                // The status is stored by name so that read() can turn it back with valueOf.
                array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.path)
                    .put("cached", item.cached)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
                }
            }
        catch (JSONException ex)
        {
            // Wrapping the exception lets callers handle one exception type for both JSON and
            // stream failures.
            throw new IOException(ex);
            }
        out.write(array.toString().getBytes("UTF-8"));
        out.flush();
        }


    // reads entries written by write() into this map, in their order.
    public void read (final InputStream in) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // The whole stream is buffered before parsing begins, because JSONArray needs the complete
        // text.
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        try {
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this)
            {
                // Putting entries in array order rebuilds the recency order. An existing key is
                // replaced and moved to the most recent end, and going past capacity evicts
                // entries and deletes their files.
                for (int i = 0; i < array.length(); i++)
                {
                    final JSONObject object = array.getJSONObject(i);
                    final CacheItem item = new CacheItem();
                    item.path = object.getString("path");
                    item.cached = object.getBoolean("cached");
                    // An unknown status name makes valueOf throw IllegalArgumentException, which
                    // is caught below with the JSON errors.
                    item.status = CacheItem.Status.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                    items.put(object.getString("key"), item);
                    }
                }
            }
        catch (JSONException | IllegalArgumentException ex)
        {
            // Entries put before the failing element stay in the map.
            throw new IOException(ex);
            }
        }


}
