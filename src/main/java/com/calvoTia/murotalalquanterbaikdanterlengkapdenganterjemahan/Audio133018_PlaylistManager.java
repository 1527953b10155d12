/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast. The action chosen in onHandleIntent drives a
 * status that setStatus keeps in a field and also writes to private shared preferences, so the
 * static getStatus, isLoading, isExpanding and isSaving can read it from any context. A loaded or
 * expanded playlist is kept in a static field, and EXPAND and SAVE work on whatever that field
 * holds, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on
 * the main thread, where it raises a flag and cancels the live loader or expander.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio133018_PlaylistManager extends IntentService {
   
   /**
    * Name of the private shared preferences file where setStatus stores the status under the key
    * "STATUS".
    */
   private static final String PREFS_FILE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager";
   
   /**
    * Static, so the playlist stays set after this service stops and can be read by callers through
    * getCurrentPlaylist.
    */
   private static Playlist currentPlaylist = null;

   /**
    * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
    * reads them on the worker thread.
    */
   private volatile boolean cancelled = false;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Holds whichever loader the current job uses, replaced by each load and each save, so
    * cancellation and onDestroy reach the live one.
    */
   private volatile Playlist.PlaylistLoader storage;
   /**
    * In-memory copy of the last status set; broadcasts read this field rather than the
    * preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * Returns UNKNOWN when no status has been stored yet. A stored string must be a PlaylistStatus
    * constant name, since valueOf throws IllegalArgumentException otherwise.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
      SharedPreferences pm = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
      if (pm != null) {
         if (pm.contains("STATUS")) {
            String status = pm.getString("STATUS",PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(status);
         }
      }
      return retVal;
   }
   
   static boolean isExpanding(ContextWrapper context) {
      boolean retVal = false;
      if (getStatus(context) == PlaylistStatus.EXPANDING) {
         retVal = true;
      }
      return retVal;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, so a check of either one also
    * sees an expansion under way, which may end in a save.
    */
   static boolean isLoading(ContextWrapper context) {
      boolean retVal = false;
      PlaylistStatus status = getStatus(context);
      if ( status == PlaylistStatus.LOADING
           || status == PlaylistStatus.EXPANDING) {
         retVal = true;
      }
      return retVal;
   }
   
   static boolean isSaving(ContextWrapper context) {
      boolean retVal = false;
      PlaylistStatus status = getStatus(context);
      if (status == PlaylistStatus.SAVING
          || status == PlaylistStatus.EXPANDING) {
         retVal = true;
      }
      return retVal;
   }
   
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   
   public Audio133018_PlaylistManager() {
      // this constructor needs a name for the worker thread that will be spawned
      super("Audio133018_PlaylistManager");
   }

   /**
    * Sends the current status name as the reason, so callers set the failure status before calling
    * this. Filename and playlist id extras are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent bcintent = new Intent();
      bcintent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.ERROR");
         // constant: com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.ERROR
      bcintent.addCategory(Intent.CATEGORY_DEFAULT);
      bcintent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", 
         status.name());
      if (filename != null) {
         bcintent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         bcintent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      sendBroadcast(bcintent);      
   }
   
   /**
    * Returns null unless the file opens, is neither cancelled nor failed, and is fresh. A
    * maxAgeMillisecs of zero or less skips the age check. A timestamp in the future gives a
    * negative age and counts as stale. Example: with a max of 86400000 and a file saved 25 hours
    * ago, the age is 90000000, so the status is STALE and nothing is read. If open reports
    * cancelled, the status stays LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist retVal = null;
      // Assigned to the field before load runs, so a CANCEL arriving during the load can mark this
      // loader cancelled.
      storage = new Playlist.PlaylistLoader();
      if (storage != null) {
         try {
            // The time is taken before loading, so the file's age is measured from when the
            // request began.
            long nowDate = System.currentTimeMillis();
            storage.load(this, filename);
            if (!storage.isCancelled()
                && !storage.hasFailed()) {
               long lastSaved = storage.timestamp;
               long fileAge = nowDate - lastSaved;
               if ((maxAgeMillisecs <= 0)
                   || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                  retVal = storage.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            } else if (storage.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return retVal;  
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A running or pending loader is cancelled only when no save is under way, so a save can
      // finish writing its file; the expander is cancelled in every case.
      if (status != PlaylistStatus.SAVING) {
         if (storage != null) {
            if (storage.isRunning() || storage.isPending()) {
               storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }
      if (expander != null) {
         if (expander.isRunning() || expander.isPending()) {
            expander.cancel();
         }
      }
      
      /*
       * Let the parent class destroy us.
       */
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.action.LOAD".equals(action)) {
            // Stored first, so other components polling getStatus see LOADING while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
               // constant: com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME
            long maxAgeMillisecs = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            
            // Try to load the Playlist from a file.
            Playlist thePlaylist = null;
            // A missing or empty filename ends the job at once with ERROR_LOADING and an ERROR
            // broadcast.
            if (filename != null && !"".equals(filename)) {
               thePlaylist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename,null);
               return;
            }
            // Any of the three cancel signals turns the result into CANCELLED_LOADING. The
            // expander check also catches one left cancelled by an earlier EXPAND on this same
            // instance.
            if (!cancelled
                  && (storage == null || !storage.isCancelled())
                  && (expander == null || !expander.isCancelled())) {
               if (thePlaylist != null) {
                  if (thePlaylist != null) {
                     Intent bcintent = new Intent();
                     bcintent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     bcintent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stored before the broadcast is sent, so receivers that call
                     // getCurrentPlaylist get the new playlist.
                     setCurrentPlaylist(thePlaylist);
                     bcintent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(bcintent);
                  }
               } else {
                  Intent bcintent = new Intent();
                  bcintent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  bcintent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status tells receivers why loading failed: NOT_FOUND, STALE
                  // or ERROR_LOADING.
                  bcintent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                  bcintent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                  sendBroadcast(bcintent);
               }
            } else {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename,null);
            }
         } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.action.EXPAND".equals(action)) {
            // Expands the playlist currently held into a new one built from four string-array
            // resources, then optionally saves it.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist thePlaylist = getCurrentPlaylist();
            if (thePlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String playlistId = thePlaylist.id;
            // Each resource id defaults to 0, and getStringArray throws
            // Resources.NotFoundException for 0, so all four ids must be supplied.
            int filesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveAs = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // Saving needs the flag set and a non-empty name. A missing name passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            if (!"".equals(saveAs)
                  && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                     {
               saveAfterExpanding = true;
            }
            
            Playlist newPlaylist = null;
            // Checked before any work, so a CANCEL already seen skips building the expander.
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError( null, thePlaylist.id );
               return;
            } else if (thePlaylist != null) {
               Resources res = getResources();
               if (res != null) {
                  // Kept in a field so a CANCEL handled on the main thread, or onDestroy, can
                  // cancel it while expand runs.
                  expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title );
                  if (cancelled) {
                      // A cancel may have arrived before this expander was assigned
                      expander.cancel();
                  }
                  if (expander != null) {
                     String[] files = res.getStringArray(filesId);
                     String[] titles = res.getStringArray(titlesId);
                     String[] descriptions = res.getStringArray(descriptionsId);
                     String[] types = res.getStringArray(typesId);
                     Playlist.PlaylistExpander pe = expander;
                     // Copies the current playlist's metadata onto the expander so the built
                     // playlist keeps it.
                     pe.author = thePlaylist.author;
                     pe.info = thePlaylist.info;
                     pe.description = thePlaylist.description;
                     pe.image = thePlaylist.image;
                     newPlaylist = pe.expand( files, titles, descriptions, types ).build();
                  }
               }
            }
            // Cancellation is checked first, so a cancelled expansion reports CANCELLED_EXPANDING
            // even if expand returned a playlist.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError( null, playlistId );
            } else if (newPlaylist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               if (newPlaylist != null) {
                  Intent bcintent = new Intent();
                  bcintent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  bcintent.addCategory(Intent.CATEGORY_DEFAULT);
                  setCurrentPlaylist(newPlaylist);
                  bcintent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                  sendBroadcast(bcintent);
               }
               // The save runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
               // before PLAYLIST_SAVED or the ERROR broadcast.
               if (saveAfterExpanding) {
                  savePlaylist(newPlaylist, saveAs);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError( null, playlistId );
            }
         } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the playlist currently held; with no current playlist or no filename,
            // savePlaylist sets ERROR_SAVING and sends an ERROR broadcast.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
         } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.action.CANCEL".equals(action)) {
            // intentionally left blank
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Handled here because this runs on the main thread as soon as the intent arrives, while
      // onHandleIntent would only see CANCEL after the running job ends. The intent is still
      // passed to super and queued, where onHandleIntent ignores it. stopSelf then ends the
      // service, which leads to onDestroy.
      if (intent != null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         cancelled = true;
         if (storage != null) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent,flags,startId);
   }
   
   /**
    * Writes the playlist to the named file. On success it sets SAVED and sends PLAYLIST_SAVED with
    * the filename. On bad input or an IOException it sets ERROR_SAVING and sends an ERROR
    * broadcast.
    */
   private void savePlaylist(Playlist playlist, String saveAs) {
      if (playlist == null || saveAs == null || "".equals(saveAs)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(saveAs, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the field with a loader wrapping this playlist; because the status is SAVING,
         // onDestroy leaves this loader running.
         storage = new Playlist.PlaylistLoader(playlist);
         if (storage != null) {
            try {
               storage.save(this,saveAs);
               setStatus(PlaylistStatus.SAVED);
               Intent bcintent = new Intent();
               bcintent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.PLAYLIST_SAVED");
               bcintent.addCategory(Intent.CATEGORY_DEFAULT);
               bcintent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", saveAs);
               sendBroadcast(bcintent);
            } catch (IOException ioe) {
               ioe.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(saveAs, null);
            }
         }
      }
   }
   
   /**
    * Keeps the status in the field for broadcasts and writes it to shared preferences for the
    * static readers.
    */
   private void setStatus(PlaylistStatus status) {

      /*
       * Keep a local reference to the new status.
       */
      this.status = status;
    
      /*
       * Persist the status.
       */
      SharedPreferences pm = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
      if (pm != null) {
         SharedPreferences.Editor editor = pm.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            // commit writes synchronously, so the stored status is already updated by the time the
            // next broadcast is sent.
            editor.commit();
         }
      }
   }
}
