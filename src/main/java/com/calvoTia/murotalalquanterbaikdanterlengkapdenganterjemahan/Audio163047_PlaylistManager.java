/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and keeps one
 * static current playlist shared with the rest of the app. onHandleIntent dispatches the LOAD,
 * EXPAND and SAVE actions. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers.
 * Outcomes are announced by broadcasts that carry the file name, the playlist id or the status
 * name as extras. CANCEL is caught in onStartCommand on the main thread, before queueing, and
 * flags the running loader and expander, which the worker checks after each step.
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

/**
 * EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist, and SAVE writes
 * whatever is current at the time, so callers must send these actions in that order.
 */
public class Audio163047_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives service instances; it is replaced only by a successful load or expand,
    * or by setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Only ever set to true, by a CANCEL in onStartCommand, so once set it stays set for the rest
    * of this instance's life.
    */
   private volatile boolean cancelled;
   /**
    * The volatile fields are written on the worker thread and read or changed from the main thread
    * in onStartCommand and onDestroy.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   private volatile PlaylistStatus status;

   public Audio163047_PlaylistManager() {
      super("Audio163047_PlaylistManager");
      // Only the field starts as UNKNOWN; the stored preference keeps its old value until the
      // first setStatus.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Can return null before any load, expand or setCurrentPlaylist has happened.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns null when the file is stale, missing, unreadable, cancelled or failed. For cancelled
    * loads the status is left as it was, normally LOADING; a failed load sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // Taken before load runs, so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // With the default limit of 86400000 ms (24 h), a playlist saved 25 hours earlier
               // gives age 90000000, which is over the limit, so it is STALE. A timestamp in the
               // future gives a negative age and is STALE as well. A limit of 0 or less turns the
               // check off.
               long age = now - this.loader.timestamp;
               // A saved playlist older than the allowed age is not used
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass, which
            // keeps NOT_FOUND apart from ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the same preferences file and key that setStatus writes, so any context can poll the
    * worker's progress. If no status was ever stored it returns UNKNOWN. valueOf throws
    * IllegalArgumentException if the stored text is not a constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING plus an
    * error broadcast. A successful save ends in SAVED plus a PLAYLIST_SAVED broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      boolean invalid = false;
      if(playlist != null) {
         if(fileName == null) {
            invalid = true;
         } else if("".equals(fileName)) {
            invalid = true;
         }
      } else {
         invalid = true;
      }

      if(!invalid) {
         this.setStatus(PlaylistStatus.SAVING);
         // Replaces the field, so a later CANCEL or onDestroy acts on this save loader and not on
         // any earlier load loader.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(intent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // Reached both for invalid input and for an IOException during save; the error broadcast
      // then reads ERROR_SAVING from the field.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit writes synchronously, so readStatus in other components sees the new value once this
    * returns; it blocks the calling thread while it writes.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences preferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Sends whatever status is in the field at that moment, so every caller sets the failure status
    * first.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(intent);
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * True while a LOAD or EXPAND is in progress, judged only by the last stored status.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A running save is left alone while the status is SAVING; otherwise a loader that is still
      // loading or saving is marked CANCELLED.
      if(this.status != PlaylistStatus.SAVING && this.loader != null) {
         if(this.loader.isLoading() || this.loader.isSaving()) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      // A pending expander is cancelled too, so it stops before it starts its work.
      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.action.LOAD".equals(action)) {
            // Stored before the extras are checked, so pollers see LOADING even when the request
            // then fails for lack of a file name.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
            // With no MAX_AGE_MILLISECS extra the limit is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Any of three cancel signals drops the result and keeps the previous current
               // playlist. Those signals are the service flag, a cancelled loader and a cancelled
               // expander left from an earlier EXPAND.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(loaded != null) {
                     if(loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast, so receivers calling getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(loadedIntent);
                     }
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING
                     // when the loader was cancelled.
                     notLoadedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               // A missing or empty file name is reported as a load error with no attempt to read.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else {
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // Copies the static field once, so a concurrent setCurrentPlaylist cannot change
               // the source partway through.
               Playlist source = currentPlaylist;
               if(source != null) {
                  String playlistId = source.id;
                  // Resource ids default to 0. An id left at 0 makes getStringArray throw
                  // Resources.NotFoundException.
                  int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                  boolean saveAfterExpanding = false;
                  // A null file name passes this check, so saving can still be requested, and
                  // savePlaylist then reports ERROR_SAVING for it.
                  if(!"".equals(fileName)) {
                     boolean saveRequested = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                     saveAfterExpanding = false;
                     if(saveRequested) {
                        saveAfterExpanding = true;
                     }
                  }

                  Playlist expanded;
                  // A CANCEL that arrived before expansion started stops it here with
                  // CANCELLED_EXPANDING.
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, source.id);
                     return;
                  } else if(source != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.cancelled) {
                            // A cancel may have arrived before this expander was assigned
                            this.expander.cancel();
                        }
                        expanded = null;
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistExpander playlistExpander = this.expander;
                           // Author, category, description and image come from the source
                           // playlist.
                           playlistExpander.author = source.author;
                           playlistExpander.category = source.category;
                           playlistExpander.description = source.description;
                           playlistExpander.image = source.image;
                           // Builds a new Playlist from the four resource arrays. The source
                           // playlist object is not modified by the code shown here.
                           expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }

                  // An expander cancelled during expand discards the result, even if one was
                  // built.
                  if(this.expander == null || !this.expander.isCancelled()) {
                     if(expanded == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                     } else {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null) {
                           Intent expandedIntent = new Intent();
                           expandedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                           expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           // Assigned before the broadcast, so receivers see the expanded
                           // playlist.
                           currentPlaylist = expanded;
                           expandedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                           this.sendBroadcast(expandedIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the stored status moves
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                           this.savePlaylist(expanded, fileName);
                        }
                     }
                  } else {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
               } else {
                  // No current playlist to expand, so the error broadcast carries no id.
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.action.SAVE".equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
               // Saves whatever is current; if nothing was loaded, that is null and ends in
               // ERROR_SAVING.
               this.savePlaylist(currentPlaylist, fileName);
            } else {
               "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.action.CANCEL".equals(action);
            }
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so it can flag work already under way
      // on the worker.
      if(intent != null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Asks the service to stop, which leads to onDestroy and its own cancellation of the
         // loader and expander.
         this.stopSelf();
      }

      // The CANCEL intent is still queued here, and onHandleIntent later receives it and does
      // nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
