/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a saved playlist
 * file, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each phase is written as a PlaylistStatus under the key "STATUS" in
 * a private SharedPreferences file, and each outcome is reported by broadcast. Successful loads
 * and expansions replace the static current playlist, which EXPAND and SAVE then read. A CANCEL
 * intent is caught in onStartCommand on the main thread. It sets volatile fields and cancels the
 * loader or expander that the worker checks between steps. Static helpers read the stored status
 * from any context without a service instance.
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

public class Audio162568_PlaylistManager extends IntentService {
   /**
    * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist across
    * service instances; only successful LOAD and EXPAND jobs replace it here.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Volatile because onStartCommand and onDestroy read and write job state on the main thread
    * while onHandleIntent runs on the worker thread.
    */
   private volatile PlaylistStatus status;
   /**
    * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
    * instance.
    */
   private volatile boolean cancelled;
   /**
    * Holds the loader of the current load or save job so that a cancel or onDestroy can reach it
    * from the main thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;

   public Audio162568_PlaylistManager() {
      super("Audio162568_PlaylistManager");
      // Only the in-memory value starts as UNKNOWN; the stored status is left as it is until the
      // first setStatus call.
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
    * or fails. On cancel no status is written here, so the status stays LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      // A new loader replaces the previous one on each load, so a later cancel reaches only this
      // job.
      this.playlistLoader = new Playlist.PlaylistLoader();
      if (this.playlistLoader != null) {
         try {
            // The time is taken before loading, so age counts from the start of the load. With the
            // default maximum of 86400000 ms, a file stamped 25 hours earlier gives age 90000000,
            // which is more than the maximum, so the result is STALE and null. A timestamp in the
            // future gives a negative age and is also STALE.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
               long age = now - this.playlistLoader.timestamp;
               // a non-positive maximum age accepts a saved playlist of any age
               if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.playlistLoader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               }
            } else if (this.playlistLoader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // This must be the same preferences name and key that setStatus writes, or readers would
      // never see the stored status.
      SharedPreferences prefs = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
         // PlaylistStatus constant.
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      // A null playlist or a null or empty file name skips straight to ERROR_SAVING. A failed
      // write also reaches that point, because only the success path returns early.
      if (playlist != null && fileName != null && !"".equals(fileName)) {
         // SAVING is written again here even after a SAVE intent set it, because EXPAND reaches
         // this method with EXPANDED as the status.
         this.setStatus(PlaylistStatus.SAVING);
         // Storing the saving loader in the field leaves it visible to onDestroy, which skips
         // cancelling the loader while the status is SAVING.
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (this.playlistLoader == null) {
            return;
         }
         try {
            this.playlistLoader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(broadcast);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   private void setStatus(PlaylistStatus newStatus) {
      // The in-memory value is set first, then the value is persisted with commit, which writes
      // synchronously. A readStatus call from elsewhere therefore sees the new status once this
      // returns.
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra is taken from this.status, so each caller sets the failure status just
    * before calling this method.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
      if (fileName != null) {
         broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
      }

      if (playlistId != null) {
         broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(broadcast);
   }

   /**
    * These checks read the stored status rather than a live service, so they answer from any
    * context even when no job is running.
    */
   static boolean isExpanding(ContextWrapper context) {
      boolean result;
      if (readStatus(context) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus current = readStatus(context);
      boolean result;
      if (current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus current = readStatus(context);
      boolean result;
      if (current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // The loader is left alone while SAVING, so a write in progress is not marked cancelled. A
      // pending or running expander is cancelled in every case.
      if (this.status != PlaylistStatus.SAVING) {
         if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
            // hours.
            long maxAgeMillis = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty file name gives ERROR_LOADING, and the error broadcast then omits
            // the FILENAME extra when the name is null.
            if (fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // loadPlaylist also returns null when cancelled. Checking the flag, the loader and
               // the expander first makes a cancel report CANCELLED_LOADING instead of
               // PLAYLIST_NOT_LOADED.
               if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        loaded.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(loaded);
                     }
                  } else {
                     // The status extra here is STALE, NOT_FOUND or ERROR_LOADING.
                     Intent notLoaded = new Intent();
                     notLoaded.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                     notLoaded.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
                     notLoaded.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(notLoaded);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // The expansion works from the playlist that an earlier LOAD, or setCurrentPlaylist,
            // left in the shared field.
            Playlist playlist = currentPlaylist;
            boolean saveAfterExpanding = false;
            if (playlist != null) {
               String playlistId = playlist.id;
               int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
               // Only an empty string turns off saving; a null file name passes this test and is
               // then rejected by savePlaylist with ERROR_SAVING.
               if (!"".equals(fileName)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               Playlist expanded = null;
               // A cancel that arrived before expansion began ends the job here, without reading
               // resources.
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               } else if (playlist != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     // The expander takes only the id and title in its constructor; description,
                     // image and author are copied onto it below before expanding.
                     this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (this.cancelled) {
                         // A cancel may have arrived before this expander was assigned
                         this.playlistExpander.cancel();
                     }
                     if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        expander.description = playlist.description;
                        expander.image = playlist.image;
                        expander.author = playlist.author;
                        // The four arrays are passed in this order; build() yields the new
                        // playlist that replaces the shared one.
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Cancellation is checked before the result, so a playlist built after a cancel is
               // never published.
               if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if (expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if (expanded != null) {
                     Intent expandedBroadcast = new Intent();
                     expandedBroadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     expandedBroadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.sendBroadcast(expandedBroadcast);
                  }

                  // The save runs after the EXPANDED broadcast, so listeners learn of the
                  // expansion even if the save fails. The status then moves to SAVING and then to
                  // SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               // With no current playlist there is nothing to expand, so the error broadcast
               // carries neither a file name nor an id.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
            // A null shared playlist here ends as ERROR_SAVING in savePlaylist.
            this.savePlaylist(currentPlaylist, fileName);
         } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162568.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
               // The loader state is set directly to CANCELLED; loadPlaylist and the LOAD branch
               // then see isCancelled() as true.
               this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistExpander != null) {
               this.playlistExpander.cancel();
            }

            this.stopSelf();
         }
      }

      // The CANCEL intent is still passed on and queued; its branch in onHandleIntent does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
