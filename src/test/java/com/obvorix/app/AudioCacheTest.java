/*
 * Runs AudioCacheService under Robolectric and binds to it in the same process, so the tests call
 * its AudioCacheApi directly and send it DELETE start intents through the controller. A Host built
 * with the STATUS_CHANGE and DELETED broadcast names is used to await those broadcasts and check
 * their extras. The cachedFile helper creates a real empty file at a path the service's map makes
 * up, then records it as the key's cached file. The last two tests use AudioCacheMap on its own to
 * check eviction by access, the write and read round trip, merging, and new path names.
 */
package com.obvorix.app;

import static com.obvorix.app.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
   /**
    * Prefixes that action and broadcast names such as DELETE, STATUS_CHANGE and DELETED are joined
    * to.
    */
   static final String ACTION = "com.obvorix.app.AudioCache.action.";
   static final String BROADCAST = "com.obvorix.app.AudioCache.broadcast.";
   /**
    * A URI used as the cache key; its last path segment, song.mp3, is what getItemName is expected
    * to return.
    */
   static final String KEY = "http://127.0.0.1/audio/song.mp3";

   private final Host host = new Host(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED");
   /**
    * Each test gets a new instance, so each builds and creates its own service.
    */
   private final ServiceController<AudioCacheService> controller =
      Robolectric.buildService(AudioCacheService.class).create();
   /**
    * The cast works only because onBind returns a ServiceBinder to a client in the same process.
    */
   @SuppressWarnings("unchecked")
   private final AudioCacheApi api =
      ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();

   /** A file in the cache folder, recorded as the cached file of the key */
   private File cachedFile(String key) throws IOException
   {
      // The path comes from the service's own map, so the file lands in the cache folder under a
      // name it chose.
      File file = new File(controller.get().cache.createItemPath(key));
      // Parent folders are made first, or createNewFile would fail.
      file.getParentFile().mkdirs();
      file.createNewFile();
      controller.get().cache.setItemPath(key, file.getPath());
      // Both the recorded path and the flag are set, because the tests expect isCached to hold
      // after this.
      api.setItemFlag(key, true);
      return file;
   }

   private void delete(String key)
   {
      // Delivers the DELETE intent with flags 0 and start id 1, with the key in the FROM_URI
      // extra.
      controller.withIntent(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", key)).startCommand(0, 1);
   }

   @Test
   public void itemsAreSetAndReadThroughTheBoundApi() throws IOException
   {
      api.setItemProgressStatus(KEY, 40, CacheItem.Status.DOWNLOADING);
      Intent change = host.await(BROADCAST + "STATUS_CHANGE");
      assertEquals(KEY, change.getStringExtra(EXTRA + "FILE"));
      assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
      assertEquals(40, api.getCacheItem(KEY).progress);
      assertTrue(api.hasCacheItem(KEY));
      assertFalse(api.isCached(KEY));
      // An item that was never given a path reports an empty string.
      assertEquals("", api.getItemPath(KEY));

      File file = cachedFile(KEY);
      api.setItemProgress(KEY, 100);
      api.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
      assertEquals("DOWNLOADED", host.await(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
      assertTrue(api.isCached(KEY));
      assertEquals(file.getPath(), api.getItemPath(KEY));
      assertEquals("song.mp3", api.getItemName(KEY));
      assertEquals(file.getParent(), api.getCacheDirectory());
      assertTrue(file.getPath().startsWith(controller.get().getCacheDir().getPath()));
      assertFalse(api.hasCacheItem("http://127.0.0.1/other.mp3"));
      // getCacheItem still answers for an unknown key, with status READY, so it is no test of
      // presence.
      assertEquals(CacheItem.Status.READY, api.getCacheItem("http://127.0.0.1/other.mp3").status);
   }

   @Test
   public void deleteRemovesTheCachedFileEvenOffline() throws IOException
   {
      ConnectivityManager connectivity =
         (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A null active network leaves the device offline, so a delete must not need a connection.
      shadowOf(connectivity).setActiveNetworkInfo(null);
      File file = cachedFile(KEY);
      api.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);

      delete(KEY);

      Intent deleted = host.await(BROADCAST + "DELETED");
      assertEquals(KEY, deleted.getStringExtra(EXTRA + "FROM_URI"));
      assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
      assertFalse(file.exists());
      assertFalse(api.isCached(KEY));
      assertEquals(CacheItem.Status.READY, api.getCacheItem(KEY).status);
   }

   @Test
   public void deleteOfAKeyThatIsNotCachedChangesNothing() throws IOException
   {
      File file = cachedFile(KEY);
      // With the flag cleared and a DOWNLOADING status, KEY no longer counts as cached, so
      // deleting it should do nothing.
      api.setItemFlag(KEY, false);
      api.setItemStatus(KEY, CacheItem.Status.DOWNLOADING);
      String other = "http://127.0.0.1/audio/other.mp3";
      cachedFile(other);

      delete(KEY);
      delete(other);

      // deletions run in order, so the first would have ended before the second
      assertEquals(other, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
      // Nothing else came on DELETED, so the delete of KEY sent no broadcast.
      assertTrue(host.got(BROADCAST + "DELETED").isEmpty());
      assertTrue(file.exists());
      assertEquals(CacheItem.Status.DOWNLOADING, api.getCacheItem(KEY).status);
   }

   @Test
   public void anEntryPastTheCapacityEvictsTheLeastRecentlyUsedFile() throws IOException
   {
      File file = cachedFile(KEY);
      // KEY plus 1024 new entries makes 1025; the test expects KEY, the least recently used, to be
      // evicted while entry 0 stays.
      for (int i = 0; i < 1024; i++)
      {
         api.setItemStatus("http://127.0.0.1/" + i, CacheItem.Status.QUEUED);
      }

      Intent deleted = host.await(BROADCAST + "DELETED");
      assertEquals(KEY, deleted.getStringExtra(EXTRA + "FROM_URI"));
      assertFalse(file.exists());
      assertFalse(api.hasCacheItem(KEY));
      assertTrue(api.hasCacheItem("http://127.0.0.1/0"));
   }

   @Test
   public void mapEvictsByAccessAndReadsBackWhatItWrote() throws IOException
   {
      // Capacity 2: a and b go in, then reading a makes b the least recently used, so adding c
      // evicts b.
      AudioCacheMap map = new AudioCacheMap(2, null);
      map.setItemPath("a", "/cache/a.mp3");
      map.setItemProgressStatus("b", 70, CacheItem.Status.ERROR);
      map.setItemFlag("b", true);
      map.getCacheItem("a");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      map.write(out);
      map.setItemStatus("c", CacheItem.Status.READY);
      assertTrue(map.hasCacheItem("a"));
      assertFalse(map.hasCacheItem("b"));

      // The read map starts from the stream written before c was added, so it holds only a and b.
      AudioCacheMap read = new AudioCacheMap(2, null);
      read.read(new ByteArrayInputStream(out.toByteArray()));
      CacheItem b = read.getCacheItem("b");
      assertEquals(70, b.progress);
      assertEquals(CacheItem.Status.ERROR, b.status);
      assertTrue(b.cached);
      assertEquals("/cache/a.mp3", read.getItemPath("a"));
      // written least recently used first, so b is again the one to go
      read.setItemStatus("c", CacheItem.Status.READY);
      assertFalse(read.hasCacheItem("b"));
   }

   @Test
   public void mapMergeKeepsItsOwnEntriesAndNewPathsAvoidNamesInUse() throws IOException
   {
      AudioCacheMap map = new AudioCacheMap(10, null);
      AudioCacheMap other = new AudioCacheMap(10, null);
      map.setItemPath("a", "/mine.mp3");
      other.setItemPath("a", "/other.mp3");
      other.setItemPath("b", "/b.mp3");
      // On a clash the receiving map keeps its own path for a; b, which only the other map has, is
      // copied over.
      map.mergeFrom(other);
      assertEquals("/mine.mp3", map.getItemPath("a"));
      assertEquals("/b.mp3", map.getItemPath("b"));

      File existing = cachedFile(KEY);
      // The query string is dropped, and song.mp3 already exists in the folder because of
      // cachedFile, so the name gets the suffix _1.
      String taken = map.createItemPath("http://127.0.0.1/x/song.mp3?v=2");
      assertEquals(new File(existing.getParent(), "song_1.mp3").getPath(), taken);
      map.setItemPath("c", taken);
      // Once song_1.mp3 is recorded for c, the next free name is song_2.mp3.
      assertEquals(new File(existing.getParent(), "song_2.mp3").getPath(), map.createItemPath(KEY));
   }
}
