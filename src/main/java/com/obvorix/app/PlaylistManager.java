package com.obvorix.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent() for one request at a time on a single worker thread, while
 * onStartCommand() and onDestroy() run on the main thread. The loader, expander, status and cancel
 * flag are volatile because both threads read and write them.
 */
public class PlaylistManager
   extends IntentService
{
   /**
    * The name of the shared preferences file used by the playlist manager
    */
   private static final String PREFERENCES_NAME =
      "com.obvorix.app.Audioplayer_1607194094_5e67aad89f.PlaylistManager";

   /**
    * The complete action string is the action prefix plus the string value of the particular action
    */
   protected static final String ACTION_PREFIX =
      "com.obvorix.app.Audioplayer_1607194094_5e67aad89f.PlaylistManager.";

   /**
    * Action string to start loading a playlist
    */
   protected static final String ACTION_LOAD = "action.LOAD";

   /**
    * Action string to start expanding a playlist
    */
   protected static final String ACTION_EXPAND = "action.EXPAND";

   /**
    * Action string to start saving a playlist
    */
   protected static final String ACTION_SAVE = "action.SAVE";

   /**
    * Action string to cancel loading, expanding, and/or saving a playlist
    */
   protected static final String ACTION_CANCEL = "action.CANCEL";

   /**
    * The complete broadcast string is the broadcast prefix plus the string value of the particular broadcast
    */
   protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

   /**
    * Success broadcast string to indicate that the playlist was loaded
    */
   protected static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";

   /**
    * Broadcast string to indicate that the playlist was not loaded
    */
   protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";

   /**
    * Success broadcast string to indicate that the playlist was expanded
    */
   protected static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";

   /**
    * Success broadcast string to indicate that the playlist was saved
    */
   protected static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";

   /**
    * Broadcast string to indicate that an error occurred in the playlist manager
    */
   protected static final String BROADCAST_ERROR = "ERROR";

   /**
    * The complete extra string is the extra prefix plus the string value of the particular extra
    */
   protected static final String EXTRA_PREFIX = "com.obvorix.app.PlaylistManager.extra.";

   /**
    * The playlist file name extra value
    */
   protected static final String EXTRA_FILENAME = "FILENAME";

   /**
    * An extra for a playlist that is loaded
    */
   protected static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";

   /**
    * Extra for the max age of a playlist that is loaded. An extra value of 0 indicates no limit on the max age.
    */
   protected static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";

   /**
    * Extra for a Boolean value indicating if a playlist that is expanded should also be saved
    */
   protected static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

   /**
    * The current status of the playlist manager
    */
   protected static final String EXTRA_STATUS = "STATUS";

   /**
    * The playlist manager's local broadcast manager
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * The audioplayer's active playlist
    */
   private static Playlist currentPlaylist;

   /**
    * The playlist manager's current status, which is also stored using shared preferences
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * A boolean flag that is set when the user cancels an active loading, expanding, or saving operation
    */
   private volatile boolean cancelled;

   /**
    * The playlist loader object created when a playlist file is loaded
    */
   private volatile Playlist.PlaylistLoader playlistLoader;

   /**
    * The playlist expander object created when a playlist is expanded
    */
   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * Constructor for the playlist manager
    */
   public PlaylistManager()
   {
      // Call the base class's constructor
      super("PlaylistManager");
   }

   /**
    * Package-private access method for setting the current playlist
    *
    * @param playlist the playlist to be set as the one the audioplayer is currently using
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      // Static, so the playlist is shared by every instance of this service and outlives a stopped
      // service while the process lives.
      PlaylistManager.currentPlaylist = playlist;
   }

   /**
    * Package-private access method for getting the current playlist
    *
    * @return the playlist the audioplayer is currently using
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Get local broadcast manager for one-to-one broadcasts
    */
   @Override
   public void onCreate()
   {
      // Call the base class's onCreate() method
      super.onCreate();

      // Get local broadcast manager for one-to-one broadcasts
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * On destroy, cancel any active loading or expanding operations
    */
   @Override
   public void onDestroy()
   {
      // If a load is in progress, cancel it
      if (status != PlaylistStatus.SAVING
         && playlistLoader != null
         && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.STARTING
             || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
      {
         // Skipped while SAVING because savePlaylist() reuses the playlistLoader field for the
         // save, and this branch only cancels loads.
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      // If playlist expansion is in progress, cancel it
      if (playlistExpander != null
          && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTING
              || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
      {
         playlistExpander.cancel();
      }

      // Call the base class's onDestroy() method
      super.onDestroy();
   }

   /**
    * Cancel any pending load or expand operations
    *
    * @see android.app.Service#onStartCommand
    */
   @Override
   public int onStartCommand(Intent intent,
                             int flags,
                             int startId)
   {
      // If the command is to cancel any pending load or expand operations
      if (intent != null)
      {
         String action = intent.getAction();
         // Cancel is handled here on the main thread because a queued intent would only reach
         // onHandleIntent() after the running load or expand had finished.
         if ((ACTION_PREFIX + ACTION_CANCEL).equals(action))
         {
            // Set the cancelled flag
            cancelled = true;

            // Cancel any pending load or expand operations
            if (playlistLoader != null)
            {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }

            // Stopping leads to onDestroy(), which repeats the cancellation for any loader or
            // expander still STARTING or RUNNING.
            stopSelf();
         }
      }

      // The base class queues every intent, cancel included, for onHandleIntent(), which ignores a
      // cancel.
      return super.onStartCommand(intent,
                                  flags,
                                  startId);
   }

   /**
    * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but
    * the processing happens on a worker thread that runs independently from other application logic. So, if this code
    * takes a long time, it will hold up other requests to the same IntentService, but it will not hold up anything else.
    * When all requests have been handled, the IntentService stops itself, so you should not call stopSelf().
    *
    * @param intent the value passed to startService(Intent)
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      // If the onHandleIntent() method is called to load a playlist file
      if (intent != null)
      {
         final String action = intent.getAction();
         if ((ACTION_PREFIX + ACTION_LOAD).equals(action))
         {
            // Handle the action in the provided background thread. The data included in the intent is not passed on the
            // UI thread.
            setStatus(PlaylistStatus.LOADING);

            // Get the playlist file name and maximum age of the file from the intent
            String playlistFileName = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
            // If the extra is absent the limit defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms. A
            // value of 0 or less disables the age check in loadPlaylist(), and createLoadIntent()
            // always sends 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours

            // Validate the playlist file name extra value
            if (playlistFileName == null || "".equals(playlistFileName))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               // A null file name is not put in the error broadcast, so receivers get no FILENAME
               // extra.
               sendErrorBroadcast(playlistFileName, null);
               return;
            }

            // Load the playlist file
            Playlist loadedPlaylist =
               loadPlaylist(playlistFileName, maxAgeMillisecs);

            // If the user chose to cancel the operation or the operation was otherwise cancelled, abort
            if (cancelled
                || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               // Cancellation goes out as an ERROR broadcast whose STATUS extra is
               // CANCELLED_LOADING.
               sendErrorBroadcast(playlistFileName, null);
               return;
            }

            // If the playlist loaded successfully, send the PLAYLIST_LOADED broadcast
            if (loadedPlaylist != null)
            {
               Intent broadcastIntent;
               if (loadedPlaylist != null)
               {
                  broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Assigned before the broadcast is sent, so receivers that call
                  // getCurrentPlaylist() see the new playlist.
                  currentPlaylist = loadedPlaylist;
                  broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, playlistFileName);
                  broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                  localBroadcastManager.sendBroadcast(broadcastIntent);
               }
               return;
            }

            // Otherwise send the PLAYLIST_NOT_LOADED broadcast with the current status
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Whatever status loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, playlistFileName);
            localBroadcastManager.sendBroadcast(broadcastIntent);
         }
         else if ((ACTION_PREFIX + ACTION_EXPAND).equals(action))
         {
            // Handle the action in the provided background thread. The data included in the intent is not passed on the
            // UI thread.
            setStatus(PlaylistStatus.EXPANDING);

            // Get a reference to the current playlist
            Playlist newPlaylist = null;
            // This local hides the static field of the same name. Below it always holds the
            // playlist as it was before expansion.
            Playlist currentPlaylist = getCurrentPlaylist();
            String playlistId;
            if (currentPlaylist != null)
            {
               playlistId = currentPlaylist.id;
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null, null);
               return;
            }

            // Get the resource ids of the string arrays used for expanding the playlist
            int filesResourceId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
            int descriptionsResourceId =
               intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
                                                          0);

            // Get the playlist file name and flag indicating if the playlist should be saved
            String playlistFileName = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
            // A null file name passes the empty-string test, so saving can be requested with no
            // name. savePlaylist() then rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(playlistFileName)
                                         && intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false);

            // If the user chose to cancel the operation, report it
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendErrorBroadcast(null,
                                  currentPlaylist.id);
               return;
            }
            // Expand the playlist
            else if (currentPlaylist != null)
            {
               Resources resources = getResources();

               if (resources != null)
               {
                  // Stored in the field rather than a local so onStartCommand() and onDestroy()
                  // can cancel it while expand() runs.
                  playlistExpander = new Playlist.PlaylistExpander(
                     currentPlaylist.id,
                     currentPlaylist.tracks);

                  if (playlistExpander != null)
                  {
                     // Load the string arrays used by the expander
                     String[] filesPatterns = resources.getStringArray(filesResourceId);
                     String[] titlesPatterns = resources.getStringArray(titlesResourceId);
                     String[] descriptionsPatterns = resources.getStringArray(descriptionsResourceId);
                     String[] trackTypesPatterns = resources.getStringArray(trackTypesResourceId);

                     // Copy the playlist's settings to the expander
                     playlistExpander.title = currentPlaylist.title;
                     playlistExpander.description = currentPlaylist.description;
                     playlistExpander.author = currentPlaylist.author;
                     playlistExpander.artwork = currentPlaylist.artwork;
                     // Blocks the worker thread until the expansion completes or is cancelled from
                     // the main thread.
                     newPlaylist = playlistExpander.expand(filesPatterns,
                                                           titlesPatterns,
                                                           descriptionsPatterns,
                                                           trackTypesPatterns).getPlaylist();
                  }
               }
            }

            // If the user chose to cancel the operation or the operation was otherwise cancelled, abort
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendErrorBroadcast(null,
                                  playlistId);
               return;
            }

            // If the playlist was expanded successfully, send the PLAYLIST_EXPANDED broadcast
            if (newPlaylist != null)
            {
               // Order: the status becomes EXPANDED, the audio service is told, the static
               // playlist is replaced, the broadcast goes out, and only then is the optional save
               // run, which moves the status on to SAVING and then SAVED or ERROR_SAVING.
               setStatus(PlaylistStatus.EXPANDED);
               // Notify the audio service, passing the playlist that was expanded
               AudioService.playlistExpanded(currentPlaylist);

               Intent broadcastIntent;
               if (newPlaylist != null)
               {
                  broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The class name is needed here because the local currentPlaylist hides the
                  // static field.
                  PlaylistManager.currentPlaylist = newPlaylist;
                  broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, newPlaylist.id);
                  localBroadcastManager.sendBroadcast(broadcastIntent);
               }

               // If indicated, save the expanded playlist to the given file name
               if (saveAfterExpanding)
               {
                  // Runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED before
                  // PLAYLIST_SAVED or ERROR.
                  savePlaylist(newPlaylist,
                               playlistFileName);
               }
               return;
            }

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null,
                               playlistId);
         }
         else if ((ACTION_PREFIX + ACTION_SAVE).equals(action))
         {
            // Handle the action in the provided background thread. The data included in the intent is not passed on the
            // UI thread.
            setStatus(PlaylistStatus.SAVING);

            String playlistFileName = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
            // Saves the static current playlist. A null playlist or a null or empty name produces
            // ERROR_SAVING.
            savePlaylist(currentPlaylist,
                         playlistFileName);
         }
         else if ((ACTION_PREFIX + ACTION_CANCEL).equals(action))
         {
            // Ignore this action if it gets here because it has already been handled in onStartCommand()
         }
      }
   }

   /**
    * Load the playlist file and return the resulting Playlist object
    *
    * @param playlistFileName the name of the playlist file
    * @param maxAgeMilliSecs  the maximum age of the file in millisecs
    * @return the loaded playlist, or null if it was not loaded
    */
   private Playlist
   loadPlaylist(final String playlistFileName,
                long maxAgeMilliSecs)
   {
      // Construct a playlist loader object
      playlistLoader = new Playlist.PlaylistLoader();

      Playlist newPlaylist = null;

      if (playlistLoader != null)
      {
         try
         {
            // Save the current time
            long currentTime = System.currentTimeMillis();

            // Start loading the playlist
            playlistLoader.load(this,
                                playlistFileName);

            // If the operation was cancelled or failed, abort
            if (playlistLoader.isCancelled()
                || (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED))
            {
               if (!playlistLoader.isCancelled())
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            // Calculate the age of the playlist file
            long playlistAge = currentTime - playlistLoader.lastModified;

            // If the playlist is not too old, construct the playlist
            if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs))
            {
               newPlaylist = new Playlist(playlistLoader,
                                          this);
               setStatus(PlaylistStatus.FRESH);
               // Notify the audio service of the loaded playlist
               AudioService.playlistLoaded(newPlaylist);
            }
            else
            {
               // Returns null, so onHandleIntent() sends PLAYLIST_NOT_LOADED with status STALE.
               setStatus(PlaylistStatus.STALE);
            }
         }
         catch (FileNotFoundException e)
         {
            // This catch must stay before the IOException catch because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return newPlaylist;
   }

   /**
    * Save the playlist to the given file name
    *
    * @param playlist         the playlist
    * @param playlistFileName the playlist file name
    */
   private void
   savePlaylist(final Playlist playlist,
                final String playlistFileName)
   {
      if (playlist != null
          && playlistFileName != null
          && !"".equals(playlistFileName))
      {
         setStatus(PlaylistStatus.SAVING);
         // Construct a playlist loader object
         playlistLoader =
            new Playlist.PlaylistLoader(playlist);

         if (playlistLoader == null)
         {
            return;
         }

         try
         {
            playlistLoader.save(this,
                                playlistFileName);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(playlistFileName);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      // Reached for a null playlist, a null or empty file name, or an IOException during save.
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(playlistFileName,
                         null);
   }

   /**
    * Set the playlist manager's current status and save it using shared preferences
    *
    * @param status The new current status
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      // Persisted so other components can read the state through getStatus() with only a Context.
      // commit() writes synchronously, which is why it is done on the worker thread.
      saveStatus(EXTRA_STATUS, status);
   }

   /**
    * Save the playlist manager's current status using shared preferences
    *
    * @param key    preferences key
    * @param status the playlist manager's status
    */
   private void saveStatus(String key, PlaylistStatus status)
   {
      // Get the playlist manager's private shared preferences
      SharedPreferences prefs =
         getSharedPreferences(PREFERENCES_NAME,
                              Context.MODE_PRIVATE);

      if (prefs != null)
      {
         // Get an editor for changing values in the shared preferences file
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            // Set the current playlist manager status and commit the changes to the preferences file
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Return the service's current status
    *
    * @param context the service context, which can either be the PlaylistManager or the application class
    * @return the service's current status
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      // UNKNOWN is returned when no status has ever been saved.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      // Get the playlist manager's private shared preferences
      SharedPreferences prefs =
         context.getSharedPreferences(PREFERENCES_NAME,
                                      Context.MODE_PRIVATE);

      // Return the current status that is saved in the shared preferences file
      if (prefs != null && prefs.contains(EXTRA_STATUS))
      {
         String statusString = prefs.getString(EXTRA_STATUS, PlaylistStatus.UNKNOWN.name());
         // valueOf() throws IllegalArgumentException if the stored name no longer matches a
         // PlaylistStatus constant, for example after a constant is renamed.
         status = PlaylistStatus.valueOf(statusString);
      }

      return status;
   }

   /**
    * Return true if the playlist manager is currently expanding a playlist
    *
    * @param context the service context, which can either be the PlaylistManager or the application class
    * @return true if the playlist manager is currently expanding a playlist
    */
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Return true if the playlist manager is currently loading or expanding a playlist
    *
    * @param context the service context, which can either be the PlaylistManager or the application class
    * @return true if the playlist manager is currently loading or expanding a playlist
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      // EXPANDING counts as loading here and as saving in isSaving().
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Return true if the playlist manager is currently saving or expanding a playlist
    *
    * @param context the service context, which can either be the PlaylistManager or the application class
    * @return true if the playlist manager is currently saving or expanding a playlist
    */
   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Create an intent to load the given playlist file
    *
    * @param context            the context
    * @param playlistFileName   the name of the playlist file
    * @return a playlist manager intent that loads the playlist file
    */
   static Intent
   createLoadIntent(Context context,
                    final String playlistFileName)
   {
      Intent intent =
         new Intent(ACTION_PREFIX + ACTION_LOAD,
                    null,
                    context,
                    PlaylistManager.class);

      intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, playlistFileName);

      // Set the maximum age of the playlist to 0 (no limit)
      intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, (long) 0);

      return intent;
   }

   /**
    * Send a broadcast indicating that the playlist was saved
    *
    * @param playlistFileName        the name of the playlist file
    */
   private void
   sendSavedBroadcast(final String playlistFileName)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, playlistFileName);
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Send a broadcast indicating that an error occurred in the playlist manager
    *
    * @param playlistFileName the name of the playlist file
    * @param playlistId the playlist id
    */
   private void
   sendErrorBroadcast(final String playlistFileName, final String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PREFIX + BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Reports the status field as it is now, so callers set the status before calling this
      // method.
      broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
      if (playlistFileName != null)
      {
         broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, playlistFileName);
      }
      if (playlistId != null)
      {
         broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
      }
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Get the playlist manager's action prefix
    *
    * @return the playlist manager's action prefix
    */
   static public String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
}
