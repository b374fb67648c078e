/*
 * Tests PlaylistManager's load, save, expand and cancel commands by sending intents to the service
 * and waiting on its local broadcasts through Host. Outcomes are read from broadcast extras,
 * chiefly STATUS and PLAYLIST_ID, and from the current playlist that the manager shares with
 * AudioService. Expansion builds new tracks by formatting each field with patterns picked by the
 * track's type; the last test drives Playlist.PlaylistExpander directly to show how a row is
 * picked and what cancelling does.
 */
package com.obvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
   private static final String PREFIX = PlaylistManager.ACTION_PREFIX;
   private static final String BROADCAST = PREFIX + "broadcast.";
   private static final String EXTRA = PlaylistManager.EXTRA_PREFIX;

   /**
    * Listens for every outcome the manager reports, so a test can also check that an unwanted
    * broadcast never arrived.
    */
   private final Host host = new Host(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                                      BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED",
                                      BROADCAST + "ERROR");
   private final ServiceController<PlaylistManager> manager =
      Robolectric.buildService(PlaylistManager.class).create();
   /**
    * Counts commands, so each start gets its own id as the system would give.
    */
   private int startId;

   private void start(Intent intent)
   {
      manager.withIntent(intent).startCommand(0, ++startId);
   }

   private Intent load(String name)
   {
      return PlaylistManager.createLoadIntent(host.app, name);
   }

   private String status(Intent broadcast)
   {
      return broadcast.getStringExtra(EXTRA + "STATUS");
   }

   private void write(String name, String text) throws IOException
   {
      try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE))
      {
         out.write(text.getBytes("UTF-8"));
      }
   }

   /**
    * Two tracks of different types, audio and text, so expansion can treat them differently.
    */
   private static Playlist playlist()
   {
      return new Playlist("list-1", "Morning", "Songs for the morning", "Ann", "art.png", Arrays.asList(
         new Playlist.Track("a.mp3", "Sun", "bright", "audio/mpeg"),
         new Playlist.Track("b.txt", "Notes", "words", "text/plain")));
   }

   @Test
   public void loadReadsAPlaylistFile() throws IOException
   {
      // Only id, title and tracks are given, and the loaded playlist is checked on these.
      write("list.json", "{\"id\": \"list-1\", \"title\": \"Morning\", \"tracks\": "
         + "[{\"file\": \"a.mp3\", \"title\": \"Sun\", \"description\": \"bright\", \"type\": \"audio/mpeg\"}]}");
      start(load("list.json"));

      assertEquals("list-1", host.await(BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
      Playlist loaded = PlaylistManager.getCurrentPlaylist();
      // The manager hands the loaded playlist to AudioService as the same object.
      assertSame(loaded, AudioService.playlist);
      assertEquals("Morning", loaded.title);
      assertEquals("bright", loaded.tracks.get(0).description);
      assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(host.app));
   }

   @Test
   public void loadReportsMissingStaleUnnamedAndUnreadableFiles() throws IOException
   {
      start(load("missing.json"));
      assertEquals("NOT_FOUND", status(host.await(BROADCAST + "PLAYLIST_NOT_LOADED")));

      write("old.json", "{\"id\": \"old\"}");
      // Aged 60 s against the 1 s limit below: 60000 > 1000, so the load is refused as STALE.
      new File(host.app.getFilesDir(), "old.json").setLastModified(System.currentTimeMillis() - 60000);
      start(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json")
         .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L));
      assertEquals("STALE", status(host.await(BROADCAST + "PLAYLIST_NOT_LOADED")));

      // An empty name is reported through ERROR, unlike the other failures here, which come as
      // PLAYLIST_NOT_LOADED.
      start(load(""));
      assertEquals("ERROR_LOADING", status(host.await(BROADCAST + "ERROR")));

      write("bad.json", "not a playlist");
      start(load("bad.json"));
      // Unparsable text is reported as ERROR_LOADING in PLAYLIST_NOT_LOADED, and the loading state
      // is cleared afterwards.
      assertEquals("ERROR_LOADING", status(host.await(BROADCAST + "PLAYLIST_NOT_LOADED")));
      assertFalse(PlaylistManager.isLoading(host.app));
      assertTrue(host.got(BROADCAST + "PLAYLIST_LOADED").isEmpty());
   }

   @Test
   public void aSavedPlaylistLoadsBackWhole()
   {
      PlaylistManager.setCurrentPlaylist(playlist());
      start(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
      assertEquals("saved.json", host.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
      // Clearing the current playlist means what is checked next can only have come from the file.
      PlaylistManager.setCurrentPlaylist(null);

      start(load("saved.json"));
      host.await(BROADCAST + "PLAYLIST_LOADED");
      Playlist loaded = PlaylistManager.getCurrentPlaylist();
      assertEquals(Arrays.asList("list-1", "Morning", "Songs for the morning", "Ann", "art.png"),
                   Arrays.asList(loaded.id, loaded.title, loaded.description, loaded.author, loaded.artwork));
      assertEquals(2, loaded.tracks.size());
      Playlist.Track track = loaded.tracks.get(1);
      assertEquals(Arrays.asList("b.txt", "Notes", "words", "text/plain"),
                   Arrays.asList(track.file, track.title, track.description, track.type));
   }

   @Test
   public void expandFormatsEachTrackByItsTypeAndSaves() throws IOException
   {
      PlaylistManager.setCurrentPlaylist(playlist());
      // Each *_RES_ID names a string-array resource; the arrays give the patterns and the track
      // types they apply to.
      start(new Intent(PREFIX + "action.EXPAND")
         .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
         .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
         .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
         .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
         .putExtra(EXTRA + "FILENAME", "expanded.json")
         .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

      assertEquals("list-1", host.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
      host.await(BROADCAST + "PLAYLIST_SAVED");
      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      loader.load(host.app, "expanded.json");
      // The same checks run on the expanded playlist in memory and on the one read back from
      // expanded.json.
      for (Playlist expanded : Arrays.asList(PlaylistManager.getCurrentPlaylist(),
                                             new Playlist(loader, host.app)))
      {
         assertEquals("Morning", expanded.title);
         Playlist.Track track = expanded.tracks.get(0);
         // The audio track gets a new file path and a description built from its title and old
         // description, while the text track below keeps its file and description.
         assertEquals(Arrays.asList("tracks/a.mp3", "Sun", "Sun: bright"),
                      Arrays.asList(track.file, track.title, track.description));
         assertEquals("b.txt", expanded.tracks.get(1).file);
         assertEquals("words", expanded.tracks.get(1).description);
      }
      // Once expansion and saving are over, the status is SAVED and both busy flags are clear.
      assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(host.app));
      assertFalse(PlaylistManager.isExpanding(host.app));
      assertFalse(PlaylistManager.isSaving(host.app));
   }

   @Test
   public void cancelStopsALoadAndAnExpansionWithOneErrorEach()
   {
      PlaylistManager.setCurrentPlaylist(playlist());
      // CANCEL comes first, yet the load and expansion sent after it are still cancelled, each
      // with its own ERROR.
      start(new Intent(PREFIX + "action.CANCEL"));
      start(load("missing.json"));
      start(new Intent(PREFIX + "action.EXPAND"));
      start(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "after.json"));

      // The missing file would otherwise end the load as NOT_FOUND; cancellation takes its place,
      // so no PLAYLIST_NOT_LOADED arrives.
      assertEquals("CANCELLED_LOADING", status(host.await(BROADCAST + "ERROR")));
      assertEquals("CANCELLED_EXPANDING", status(host.await(BROADCAST + "ERROR")));
      // A save sent after the cancelled work still runs.
      host.await(BROADCAST + "PLAYLIST_SAVED");
      assertTrue(host.got(BROADCAST + "ERROR").isEmpty());
      assertTrue(host.got(BROADCAST + "PLAYLIST_NOT_LOADED").isEmpty());
   }

   @Test
   public void expanderTakesTheFirstMatchingRowAndStopsOnceCancelled()
   {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", playlist().tracks);
      // Rows are tried in order: audio/mpeg matches both audio rows and takes the first, while
      // text/plain matches only the third.
      String[] types = {"audio/m.*", "audio/.*", "text/.*"};
      String[] patterns = {"first %1$s", "second %1$s", "third %1$s"};
      // One pattern array serves for files, titles and descriptions; %1$s is filled with the
      // track's file even in the title, giving third b.txt rather than third Notes.
      Playlist expanded = expander.expand(patterns, patterns, patterns, types).getPlaylist();
      assertEquals("first a.mp3", expanded.tracks.get(0).file);
      assertEquals("third b.txt", expanded.tracks.get(1).title);

      Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", playlist().tracks);
      cancelled.cancel();
      // A cancelled expander yields no playlist.
      assertNull(cancelled.expand(patterns, patterns, patterns, types).getPlaylist());
   }
}
