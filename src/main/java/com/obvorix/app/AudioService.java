package com.obvorix.app;

/**
 * Stand-in for the audio player's service, which is outside this part of the program: it keeps
 * the playlist the playlist manager hands it, for the player to take.
 */
public final class AudioService
{
   /**
    * The playlist last handed over by the playlist manager
    */
   static volatile Playlist playlist;

   /**
    * Called by the playlist manager when a playlist has been loaded
    *
    * @param loaded the loaded playlist
    */
   static void playlistLoaded(Playlist loaded)
   {
      playlist = loaded;
   }

   /**
    * Called by the playlist manager when a playlist has been expanded
    *
    * @param expanded the playlist that was expanded
    */
   static void playlistExpanded(Playlist expanded)
   {
      playlist = expanded;
   }
}
