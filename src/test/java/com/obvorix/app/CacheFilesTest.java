/*
 * Drives the audio cache's file work end to end under Robolectric: saving the cache through
 * AudioCacheSaver, switching to and loading a cache file through AudioCacheLoader, recording a
 * finished download through AudioCacheUpdater, and merging another file into the current cache.
 * Robolectric only records the services the code starts, so each test hands the recorded intent to
 * the next service itself, mostly with Host.runNext, then waits on the local broadcast that
 * service sends. Results are checked in the running AudioCacheService and also by reading the
 * written file back into a fresh AudioCacheMap.
 */
package com.obvorix.app;

import static com.obvorix.app.AudioCacheTest.ACTION;
import static com.obvorix.app.AudioCacheTest.BROADCAST;
import static com.obvorix.app.AudioCacheTest.KEY;
import static com.obvorix.app.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest
{
   /**
    * Declared ahead of the controller on purpose: field initializers run in order, so the Host
    * clears the shared LocalBroadcastManager and registers its receiver before AudioCacheService
    * is created.
    */
   private final Host host = new Host(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                                      BROADCAST + "DOWNLOADED");
   private final ServiceController<AudioCacheService> controller =
      Robolectric.buildService(AudioCacheService.class).create();
   private final AudioCacheService service = controller.get();

   /**
    * Reads a cache file from the app's private files directory into a new map, so assertions see
    * what reached the disk rather than what the service holds in memory.
    */
   private AudioCacheMap read(String filename) throws IOException
   {
      AudioCacheMap map = new AudioCacheMap(10, null);
      try (InputStream in = new FileInputStream(host.app.getFileStreamPath(filename)))
      {
         map.read(in);
      }
      return map;
   }

   private void save(String filename, boolean onlyIfChanged)
   {
      // Delivers SAVE_CACHE to the service; with ONLY_IF_CHANGED true the service may start no
      // saver at all, which the first test checks at its end.
      controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename)
         .putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged)).startCommand(0, 1);
   }

   @Test
   public void saveCacheWritesTheItemsAndAnUnchangedCacheIsNotSavedAgain() throws Exception
   {
      service.setItemFlag(KEY, true);
      service.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
      save("save.cache", false);
      Intent saving = shadowOf(host.app).getNextStartedService();
      // The saver is built by hand from the recorded intent, since Robolectric does not run
      // started services.
      AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, saving).create().get();
      // create() alone already puts the saver in the foreground, before any intent is handled.
      assertNotNull(shadowOf(saver).getLastForegroundNotification());

      // a change once the file is written, before its SAVED is handled and a clock tick after the
      // save started, is saved by the next save
      saver.onHandleIntent(saving);
      Thread.sleep(2);
      // A QUEUED item for a new URL, made while the SAVED broadcast is still unhandled, marks the
      // cache changed again.
      service.setItemStatus("http://127.0.0.1/later.mp3", CacheItem.Status.QUEUED);
      assertEquals("save.cache", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
      assertTrue(read("save.cache").isCached(KEY));
      // The written file holds no later.mp3, which shows the change came after the write and not
      // before it.
      assertFalse(read("save.cache").hasCacheItem("http://127.0.0.1/later.mp3"));
      // ONLY_IF_CHANGED is true, yet a saver still starts here because of the later.mp3 change.
      save("save.cache", true);
      host.runNext(AudioCacheSaver.class);
      host.await(BROADCAST + "SAVED");
      assertTrue(read("save.cache").hasCacheItem("http://127.0.0.1/later.mp3"));
      save("save.cache", true);
      // Nothing has changed since the last save, so this time no saver is started.
      assertNull(shadowOf(host.app).peekNextStartedService());
   }

   @Test
   public void switchCacheLoadsItsFileAndAMissingFileIsAnError() throws IOException
   {
      service.setItemFlag(KEY, true);
      save("load.cache", false);
      host.runNext(AudioCacheSaver.class);
      host.await(BROADCAST + "SAVED");
      // With null registered for load.cache, the switch below finds KEY only once AudioCacheLoader
      // has read the saved file, as the two asserts after it show.
      AudioCacheService.registerCacheMap("load.cache", null);

      service.switchCache("load.cache", false);
      assertFalse(service.isCached(KEY));
      host.runNext(AudioCacheLoader.class);
      assertEquals("load.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
      assertTrue(service.isCached(KEY));

      service.switchCache("missing.cache", true);
      host.runNext(AudioCacheLoader.class);
      // A missing file is reported in an ERROR broadcast whose FILE extra names it, not with the
      // FILENAME extra that LOADED carries.
      assertEquals("missing.cache", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
   }

   @Test
   public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws IOException
   {
      PendingIntent autoplay =
         PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
      service.switchCache("begun.cache", false);
      // Drops the loader the first switch started, so the next recorded service is the downloader.
      shadowOf(host.app).clearStartedServices();
      assertTrue(service.startDownload(KEY, false, true, autoplay));
      Intent download = shadowOf(host.app).getNextStartedService();
      String path = download.getStringExtra(EXTRA + "TO_PATH");
      // already at its path, so the downloader ends without fetching
      new File(path).createNewFile();
      // Switching while the download is under way: the item must still land in begun.cache, the
      // cache it was started in.
      service.switchCache("ended.cache", false);
      shadowOf(host.app).clearStartedServices();

      Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
      // FileDownloader finishes on its own thread; this polls, idling the main looper, until it
      // has started the updater.
      Host.await(() -> shadowOf(host.app).peekNextStartedService() != null);
      host.runNext(AudioCacheUpdater.class);

      assertEquals(path, host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
      AudioCacheMap begun = read("begun.cache");
      assertTrue(begun.isCached(KEY));
      assertEquals(path, begun.getItemPath(KEY));
      assertEquals(CacheItem.Status.DOWNLOADED, begun.getCacheItem(KEY).status);
      // The current cache is now ended.cache, which never got the item.
      assertFalse(service.hasCacheItem(KEY));
      // The autoplay PendingIntent fires once the download is recorded.
      assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
   }

   @Test
   public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() throws IOException
   {
      AudioCacheMap other = new AudioCacheMap(10, null);
      other.setItemFlag("http://127.0.0.1/other.mp3", true);
      try (OutputStream out = host.app.openFileOutput("other.cache", 0))
      {
         other.write(out);
      }
      service.setItemFlag(KEY, true);

      merge("other.cache");
      assertEquals("other.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
      assertTrue(service.isCached("http://127.0.0.1/other.mp3"));
      assertTrue(service.isCached(KEY));
      // Deletion may come after LOADED, so this polls until the file is gone.
      Host.await(() -> !host.app.getFileStreamPath("other.cache").exists());

      merge("gone.cache");
      // For a file that does not exist, the test waits for a notfound_ flag under that name in the
      // AudioCacheService preferences.
      Host.await(() -> host.app.getSharedPreferences("AudioCacheService", 0)
         .getBoolean("notfound_gone.cache", false));
   }

   /**
    * Starts AudioCacheLoader directly, not through AudioCacheService, with MERGE_AND_DELETE so the
    * file's items join the current cache and the file is then deleted.
    */
   private void merge(String filename)
   {
      Intent intent = new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", filename)
         .putExtra(EXTRA + "MERGE_AND_DELETE", true);
      Robolectric.buildService(AudioCacheLoader.class, intent).create().startCommand(0, 1);
   }
}
