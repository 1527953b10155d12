/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through broadcasts. Intents are handled one at a time on the worker thread that IntentService
 * provides, while a CANCEL intent is caught earlier in onStartCommand on the main thread and flips
 * flags that the running work checks. Every status change goes both to a field and to
 * SharedPreferences, so other components can poll it through the static helpers. The loaded or
 * expanded playlist sits in a static field that EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist call must come first.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163052_PlaylistManager
    extends IntentService {

  /**
   * Static, so it is shared by every instance of this service and by callers of the static
   * accessors, and it outlives a single service run within the process.
   */
  private static Playlist currentPlaylist;

  /**
   * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
   * main thread, hence volatile; it holds whichever loader ran last, whether loading or saving.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so a
   * status must be set before they are called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;

  public Audio163052_PlaylistManager() {
    super("Audio163052_PlaylistManager");
  }

  /**
   * Returns null when the load is cancelled, fails, is stale, is missing or hits an IOException. A
   * cancelled read leaves the status unchanged; a failed one sets ERROR_LOADING. A maxAge of zero
   * or less disables the age check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if(loader != null) {
      try {
        // Taken before the read, so the time spent loading does not count toward the age. Example:
        // maxAge 86400000 and a timestamp two hours old gives age 7200000, so the result is FRESH.
        // A timestamp in the future gives a negative age and counts as STALE.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // When cancelled, no status is set here, so it stays LOADING until onHandleIntent sees the
        // cancelled loader and records CANCELLED_LOADING.
        if(!loader.isCancelled()) {
          if(!loader.hasFailed()) {
            long age = now - loader.timestamp;
            if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
              playlist = loader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      } catch(FileNotFoundException fnfe) {
          setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty filename, or no playlist, fails at once without touching the loader.
    if(playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so CANCEL and onDestroy act on this save rather than on an
      // earlier load.
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          Intent intent = new Intent();
          intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
          // The saved broadcast carries only the filename; receivers get the playlist through
          // getCurrentPlaylist.
          sendBroadcast(intent);
        } catch(IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit writes synchronously, so the status is stored before the caller goes on to broadcast.
    SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager", MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the persisted value rather than the field, so it works from any component; with no
   * stored key it returns UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager", MODE_PRIVATE);
    if(prefs != null) {
      if(prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the field, which reflects whatever setStatus last stored.
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
    if(filename != null) {
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
    }
    if(playlistId != null) {
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }


  /**
   * All three checks call readStatus, so they see the status even when the service is not running.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader in the middle of a save is not cancelled while the status is SAVING, so shutdown
    // does not interrupt a write to the file.
    if(status != PlaylistStatus.SAVING &&
       loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if(expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      String action = intent.getAction();

      if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is stored before any check, so pollers see it even when the filename turns out
        // to be missing.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
        // Defaults to one day
        long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist = null;

        if(filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAge);

          // Cancellation is checked before the result, so a CANCEL that arrived during the read is
          // reported as cancelled even if the loader returned a playlist.
          if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if(playlist != null) {
            if(playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced only after a successful, uncancelled load.
              currentPlaylist = playlist;
              broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
          }
        }

      } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        String playlistId = null;
        Playlist playlist = null;
        // EXPAND works on the shared playlist, so a LOAD or setCurrentPlaylist must have run
        // first.
        Playlist original = currentPlaylist;

        if(original == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          playlistId = original.id;
          // The four ids must name string arrays; the default 0 names no resource, and
          // getStringArray throws Resources.NotFoundException for it.
          int filesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descrsId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
          // A null filename passes this check, so with the save flag set it still reaches
          // savePlaylist, which reports ERROR_SAVING.
          boolean save = !"".equals(filename)
                         && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // A CANCEL handled before this point skips the expansion entirely.
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else {

            Resources resources = (original != null) ? getResources() : null;

            if(resources != null) {
              // Assigned to the field before expand runs, so CANCEL and onDestroy can cancel
              // the expansion midway.
              expander = new Playlist.PlaylistExpander(original.id, original.title);
              if (cancelled) {
                  // A cancel may have arrived before this expander was assigned
                  expander.cancel();
              }
              if(expander != null) {
                String[] files = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descrs = resources.getStringArray(descrsId);
                String[] types = resources.getStringArray(typesId);

                // These fields are not passed to the constructor, so they are copied from the
                // original before expanding.
                expander.description = original.description;
                expander.image = original.image;
                expander.author = original.author;
                expander.category = original.category;

                // Runs on the worker thread and can be cancelled through the expander field while
                // it runs.
                playlist = expander.expand(files, titles, descrs, types).build();
              }
            }
          }

          // Checked before the result, so a playlist built by a cancelled expansion is not
          // published.
          if(expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if(playlist != null) {
            // EXPANDED is stored before the optional save, which then moves the status on to
            // SAVING and SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);

            if(playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // From here on, SAVE and later EXPAND intents work on the expanded playlist, not on
              // the loaded one.
              currentPlaylist = playlist;
              broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(broadcast);
            }

            if(save) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }

      } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is current or the
        // filename is empty.
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);

      } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.action.CANCEL".equals(action)) {

        // Do nothing, this is handled in onStartCommand

      }
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, before it waits in the worker queue, so
   * a CANCEL can reach work that is already running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if(intent != null) {
      String action = intent.getAction();
      if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.action.CANCEL".equals(action)) {
        // The flag covers a loader or expander that does not exist yet: EXPAND checks it before
        // building its expander and again right after assigning it.
        cancelled = true;
        if(loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null) {
          expander.cancel();
        }
        // stopSelf ends the service, which runs onDestroy and its own cancellation checks.
        stopSelf();
      }
    }

    // The CANCEL intent is still queued, so it also reaches onHandleIntent, which ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
