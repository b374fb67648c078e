/*
 * Tests downloading audio into the cache against a local HttpServer on a free port: a DOWNLOAD
 * intent makes AudioCacheService start FileDownloader, which fetches the file and broadcasts
 * DOWNLOADING and DOWNLOADED, or ERROR for an HTML answer. The service stays in the foreground
 * while a download runs and leaves it once the download ends. A second request for a cached URL is
 * answered with ALREADY_IN_CACHE without starting a downloader, and with no network nothing starts
 * at all.
 */
package com.obvorix.app;

import static com.obvorix.app.AudioCacheTest.ACTION;
import static com.obvorix.app.AudioCacheTest.BROADCAST;
import static com.obvorix.app.Host.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
   /**
    * Twenty thousand bytes of body, filled from a fixed seed so every run serves the same bytes
    * and the saved file can be compared with them.
    */
   private static final byte[] AUDIO = new byte[20000];

   static
   {
      new Random(7).nextBytes(AUDIO);
   }

   private final Host host = new Host(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                                      BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");
   private final ServiceController<AudioCacheService> controller =
      Robolectric.buildService(AudioCacheService.class).create();
   private final AudioCacheService service = controller.get();
   private HttpServer server;

   @Before
   public void serve() throws IOException
   {
      // Port 0 lets the system pick a free port; url() reads back the one it chose.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      serve("/audio/song.mp3", "audio/mpeg", AUDIO);
      serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
      server.start();
   }

   private void serve(String path, String type, byte[] body)
   {
      server.createContext(path, exchange -> {
         exchange.getResponseHeaders().set("Content-Type", type);
         // The length is sent up front, so the client gets a Content-Length equal to the body
         // size.
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream out = exchange.getResponseBody())
         {
            out.write(body);
         }
      });
   }

   @After
   public void stop()
   {
      server.stop(0);
   }

   private String url(String path)
   {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   @Test
   public void downloadFetchesIntoTheCacheAndASecondFindsItThere() throws IOException
   {
      String url = url("/audio/song.mp3");
      PendingIntent autoplay =
         PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
      // AUTOPLAY with its PendingIntent asks for the autoplay broadcast once the file is in.
      Intent download = new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
         .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);

      controller.withIntent(download).startCommand(0, 1);
      // The service went into the foreground for the download and stays there until it ends.
      assertFalse(shadowOf(service).isForegroundStopped());
      host.runNext(FileDownloader.class);

      assertEquals(url, host.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
      String path = host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
      // The file on disk must match the served bytes exactly.
      assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
      assertTrue(service.isCached(url));
      assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
      assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
      assertTrue(shadowOf(service).isForegroundStopped());

      // Same intent with start id 2: the URL is cached now, so the service answers at once and
      // starts no downloader.
      controller.withIntent(download).startCommand(0, 2);
      assertEquals(path, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
      assertNull(shadowOf(host.app).peekNextStartedService());
      assertTrue(shadowOf(service).isForegroundStopped());
   }

   @Test
   public void anHtmlAnswerIsAnError()
   {
      String url = url("/page.html");
      assertTrue(service.download(url));
      host.runNext(FileDownloader.class);

      Intent error = host.await(BROADCAST + "ERROR");
      assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
      // The error message names the Content-Type the server sent.
      assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
      // Nothing is kept at the item's path after the rejected answer.
      assertFalse(new File(service.getItemPath(url)).exists());
      assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
      assertTrue(shadowOf(service).isForegroundStopped());
   }

   @Test
   public void offlineNothingStarts()
   {
      ConnectivityManager connectivity =
         (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
      // With no active network the service treats the device as offline.
      shadowOf(connectivity).setActiveNetworkInfo(null);

      // startDownload returns false and neither starts a downloader nor goes into the foreground.
      assertFalse(service.startDownload(url("/audio/song.mp3"), false, false, null));
      assertNull(shadowOf(host.app).peekNextStartedService());
      assertNull(shadowOf(service).getLastForegroundNotification());
   }
}
