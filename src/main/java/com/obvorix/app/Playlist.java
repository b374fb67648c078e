package com.obvorix.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its settings and its tracks. A playlist file holds one as a JSON object (README).
 */
public class Playlist
{
   public final String id;
   public final String title;
   public final String description;
   public final String author;
   public final String artwork;
   public final List<Track> tracks;

   Playlist(String id,
            String title,
            String description,
            String author,
            String artwork,
            List<Track> tracks)
   {
      this.id = id;
      this.title = title;
      this.description = description;
      this.author = author;
      this.artwork = artwork;
      this.tracks = tracks;
   }

   /**
    * Construct the playlist that the loader read
    *
    * @param loader  a loader whose load() has finished
    * @param context the context it was loaded in
    */
   public Playlist(PlaylistLoader loader,
                   Context context)
   {
      this(loader.playlist.id,
           loader.playlist.title,
           loader.playlist.description,
           loader.playlist.author,
           loader.playlist.artwork,
           loader.playlist.tracks);
   }

   /**
    * One track of a playlist
    */
   public static class Track
   {
      public final String file;
      public final String title;
      public final String description;
      public final String type;

      public Track(String file,
                   String title,
                   String description,
                   String type)
      {
         this.file = file;
         this.title = title;
         this.description = description;
         this.type = type;
      }
   }

   /**
    * Reads a playlist file, or writes one. The playlist manager cancels a load by setting state.
    */
   public static class PlaylistLoader
   {
      public enum LoaderState
      {
         STARTING,
         RUNNING,
         FINISHED,
         CANCELLED,
         FAILED
      }

      public volatile LoaderState state = LoaderState.STARTING;

      /**
       * The time the loaded file was last modified, in milliseconds since the epoch
       */
      public long lastModified;

      private Playlist playlist;

      public PlaylistLoader()
      {
      }

      public PlaylistLoader(Playlist playlist)
      {
         this.playlist = playlist;
      }

      public boolean isCancelled()
      {
         return state == LoaderState.CANCELLED;
      }

      /**
       * Read the app file of the given name. Content that can't be parsed ends the loader FAILED.
       *
       * @throws java.io.FileNotFoundException if there is no such file
       */
      public void load(Context context,
                       String name) throws IOException
      {
         InputStream in = context.openFileInput(name);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try
         {
            if (!isCancelled())
            {
               state = LoaderState.RUNNING;
            }
            lastModified = context.getFileStreamPath(name).lastModified();
            byte[] buffer = new byte[8192];
            for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
            {
               bytes.write(buffer, 0, n);
            }
         }
         finally
         {
            in.close();
         }
         if (isCancelled())
         {
            return;
         }

         try
         {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            JSONArray tracksJson = json.optJSONArray("tracks");
            List<Track> tracks = new ArrayList<>();
            for (int i = 0; tracksJson != null && i < tracksJson.length() && !isCancelled(); i++)
            {
               JSONObject track = tracksJson.getJSONObject(i);
               tracks.add(new Track(track.optString("file"),
                                    track.optString("title"),
                                    track.optString("description"),
                                    track.optString("type")));
            }
            if (!isCancelled())
            {
               playlist = new Playlist(json.optString("id"),
                                       json.optString("title"),
                                       json.optString("description"),
                                       json.optString("author"),
                                       json.optString("artwork"),
                                       tracks);
               state = LoaderState.FINISHED;
            }
         }
         catch (JSONException e)
         {
            state = LoaderState.FAILED;
         }
      }

      /**
       * Write the playlist to the app file of the given name
       */
      public void save(Context context,
                       String name) throws IOException
      {
         state = LoaderState.RUNNING;
         String text;
         try
         {
            JSONArray tracksJson = new JSONArray();
            for (Track track : playlist.tracks)
            {
               tracksJson.put(new JSONObject().put("file", track.file)
                                              .put("title", track.title)
                                              .put("description", track.description)
                                              .put("type", track.type));
            }
            text = new JSONObject().put("id", playlist.id)
                                   .put("title", playlist.title)
                                   .put("description", playlist.description)
                                   .put("author", playlist.author)
                                   .put("artwork", playlist.artwork)
                                   .put("tracks", tracksJson)
                                   .toString(2);
         }
         catch (JSONException e)
         {
            throw new IOException(e);
         }
         OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
         try
         {
            out.write(text.getBytes("UTF-8"));
         }
         finally
         {
            out.close();
         }
         state = LoaderState.FINISHED;
      }
   }

   /**
    * Rewrites a playlist's tracks from rows of patterns, one row per track type
    */
   public static class PlaylistExpander
   {
      public enum ExpanderState
      {
         STARTING,
         RUNNING,
         FINISHED,
         CANCELLED
      }

      public volatile ExpanderState state = ExpanderState.STARTING;
      public String title;
      public String description;
      public String author;
      public String artwork;

      private final String id;
      private final List<Track> tracks;
      private Playlist playlist;

      public PlaylistExpander(String id,
                              List<Track> tracks)
      {
         this.id = id;
         this.tracks = tracks;
      }

      public void cancel()
      {
         state = ExpanderState.CANCELLED;
      }

      public boolean isCancelled()
      {
         return state == ExpanderState.CANCELLED;
      }

      /**
       * The four arrays are parallel rows. Each track takes the first row whose track type, a
       * regular expression, matches its type; its file, title and description become that row's
       * patterns formatted with its own file, title and description. Other tracks stay as they are.
       *
       * @return this expander, whose getPlaylist() gives the result unless it was cancelled
       */
      public PlaylistExpander expand(String[] files,
                                     String[] titles,
                                     String[] descriptions,
                                     String[] trackTypes)
      {
         if (isCancelled())
         {
            return this;
         }
         state = ExpanderState.RUNNING;
         List<Track> expanded = new ArrayList<>();
         for (Track track : tracks)
         {
            if (isCancelled())
            {
               return this;
            }
            Track result = track;
            for (int i = 0; i < trackTypes.length && result == track; i++)
            {
               if (track.type != null && track.type.matches(trackTypes[i]))
               {
                  result = new Track(String.format(files[i], track.file, track.title, track.description),
                                     String.format(titles[i], track.file, track.title, track.description),
                                     String.format(descriptions[i], track.file, track.title, track.description),
                                     track.type);
               }
            }
            expanded.add(result);
         }
         playlist = new Playlist(id, title, description, author, artwork, expanded);
         state = ExpanderState.FINISHED;
         return this;
      }

      public Playlist getPlaylist()
      {
         return playlist;
      }
   }
}
