/*
 * Runs playlist work on a background worker thread. LOAD reads a saved playlist file and rejects
 * it when it is older than a maximum age. EXPAND fills the in-memory playlist with tracks taken
 * from string-array resources. SAVE writes the in-memory playlist to a file. These steps hand
 * results to each other through the static currentPlaylist, so EXPAND and SAVE need a playlist set
 * beforehand by LOAD or setPlaylist. Each step records progress with setStatus and reports its
 * outcome by broadcast, while CANCEL is intercepted in onStartCommand so it can act during another
 * intent.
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

public class Audio162619_PlaylistManager extends IntentService {

  /**
   * Shared by every instance in the process, so a playlist loaded by one started service is still
   * there for a later EXPAND or SAVE intent.
   */
  private static Playlist currentPlaylist;

  /**
   * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast read
   * this field, so setStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
   * worker, and cancellation from one must be seen by the other.
   */
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Starts false for each new service instance and is only set by a CANCEL intent.
   */
  private volatile boolean cancelled;

  /* constructor */

  public Audio162619_PlaylistManager() {
    super("Audio162619_PlaylistManager");
  }

  /* static methods */

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads the persisted name rather than the instance field, so callers outside the service see
   * the last status even when no instance exists. The stored string must be a PlaylistStatus name,
   * which only setStatus writes here; valueOf would throw on anything else.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  static void setPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /* service lifecycle methods */

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();

      /* **** */
      /* LOAD */

      if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.action.LOAD"
          .equals(action)) {

        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
        // The default 86400000 ms is 24 hours.
        final long maxAgeMillisecs = intent.getLongExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);

        // An empty or missing filename fails at once; with a null name the error broadcast carries
        // no FILENAME extra.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Checked after loading so that a CANCEL handled on the main thread during the load wins
          // over whatever loadPlaylist returned.
          if (cancelled || (storage != null && storage.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            final Intent filesNotLoaded = new Intent();
            filesNotLoaded.setAction(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filesNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            filesNotLoaded.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
                status.name());
            filesNotLoaded.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                filename);
            sendBroadcast(filesNotLoaded);
          } else {
            if (playlist != null) {
              final Intent filesLoaded = new Intent();
              filesLoaded.setAction(
                  "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.PLAYLIST_LOADED");
              filesLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so a receiver calling getPlaylist sees the new
              // playlist; the FRESH status set in loadPlaylist is left in place.
              currentPlaylist = playlist;
              filesLoaded.putExtra(
                  "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                  filename);
              sendBroadcast(filesLoaded);
            }
          }
        }
      }

      /* ****** */
      /* EXPAND */

      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.action.EXPAND"
          .equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        final Playlist incompletePlaylist = Audio162619_PlaylistManager.getPlaylist();

        if (incompletePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String playlistId = incompletePlaylist.id;

          // Each id must name a string-array resource; the default 0 names none, and
          // getStringArray then throws Resources.NotFoundException.
          final int filesId = intent.getIntExtra(
              "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesId = intent.getIntExtra(
              "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsId = intent.getIntExtra(
              "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesId = intent.getIntExtra(
              "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra(
              "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, but savePlaylist then reports ERROR_SAVING instead
          // of writing.
          final boolean saveAfterExpanding = (!"".equals(filename) &&
              intent.getBooleanExtra(
                  "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false));

          final Playlist playlist;

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, incompletePlaylist.id);
            playlist = null;
            return;
          } else if (incompletePlaylist == null) {
            playlist = null;
          } else {
            final Resources resources = getResources();
            if (resources == null) {
              playlist = null;
            } else {
              expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
              if (cancelled) {
                  // A cancel may have arrived before this expander was assigned
                  expander.cancel();
              }
              if (expander == null) {
                playlist = null;
              } else {
                final String[] files = resources.getStringArray(filesId);
                final String[] titles = resources.getStringArray(titlesId);
                final String[] descriptions = resources.getStringArray(descriptionsId);
                final String[] trackTypes = resources.getStringArray(trackTypesId);
                // Metadata is copied from the incomplete playlist so that the built playlist keeps
                // it; only the track lists come from resources.
                expander.description = incompletePlaylist.description;
                expander.category = incompletePlaylist.category;
                expander.author = incompletePlaylist.author;
                expander.image = incompletePlaylist.image;
                playlist = expander.expand(files,
                    titles, descriptions, trackTypes).build();
              }
            }
          }

          // The expander is tested before the result, so a cancel during expansion reports
          // CANCELLED_EXPANDING even if build still returned a playlist.
          if ((expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);

            if (playlist != null) {
              final Intent fileExpanded = new Intent();
              fileExpanded.setAction(
                  "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              fileExpanded.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before broadcasting, as in LOAD, so receivers and a following save work
              // on the expanded playlist.
              currentPlaylist = playlist;
              fileExpanded.putExtra(
                  "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
                  playlist.id);
              sendBroadcast(fileExpanded);
            }

            // Saving follows the EXPANDED broadcast, so the status moves on to SAVED or
            // ERROR_SAVING after receivers have already heard of the expansion.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
        }
      }

      /* **** */
      /* SAVE */

      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.action.SAVE"
          .equals(action)) {

        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
        // Saves whatever the static slot holds; if nothing was loaded or set, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlist = Audio162619_PlaylistManager.getPlaylist();
        savePlaylist(playlist, filename);
      }

      /* ****** */
      /* CANCEL */

      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.action.CANCEL"
          .equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * IntentService handles queued intents one at a time on its worker, so a CANCEL waiting in the
   * queue could not stop a running load or expansion. Catching it here on the main thread lets it
   * flag the running work directly.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.action.CANCEL"
          .equals(action)) {
        cancelled = true;
        if (storage != null) {
          // The loader state is set directly, which is what storage.isCancelled() later reports to
          // the LOAD branch.
          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        this.stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when its turn
    // comes.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A loader is left alone while the status is SAVING so that an in-progress save can finish;
    // otherwise a loader that is loading or saving is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (storage != null &&
          (storage.isLoading() ||
           storage.isSaving())) {
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null &&
        (expander.isPending() ||
         expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /* private methods */

  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    Playlist playlist = null;

    // Assigned to the field before loading so that a concurrent CANCEL or onDestroy can reach this
    // loader.
    storage = new Playlist.PlaylistLoader();
    if (storage != null) {
      try {
        final long timeNowMilliSecs = System.currentTimeMillis();
        long playlistWriteTimeToCompare;
        storage.load(this, filename);
        if (storage.isCancelled() || storage.hasFailed()) {
          // playlist load cancelled or failed - leave playlist as null
          setStatus(storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
        } else {
          playlistWriteTimeToCompare = storage.timestamp;
          // A maxAge of zero or less turns the age check off. A timestamp in the future also
          // counts as stale. Example: timestamp 1000, now 5000, maxAge 3000 gives an age of 4000 >
          // 3000, so the status is STALE and null is returned.
          if (maxAgeMilliSecs > 0 && (timeNowMilliSecs - playlistWriteTimeToCompare < 0 || timeNowMilliSecs - playlistWriteTimeToCompare > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (final FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {

    // A null playlist or a missing filename produces ERROR_SAVING and an error broadcast, and
    // nothing is written.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the load-time loader, so later cancellation and onDestroy act on this save
      // instead.
      storage = new Playlist.PlaylistLoader(playlist);
      try {
        if (storage == null) return;
        storage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent fileSaved = new Intent();
        fileSaved.setAction(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.PLAYLIST_SAVED");
        fileSaved.addCategory(Intent.CATEGORY_DEFAULT);
        fileSaved.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
            filename);
        sendBroadcast(fileSaved);
      } catch (final IOException ie) {
        ie.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit writes synchronously, so a getStatus call made right after this returns already sees
   * the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Extras that are null are left out, so receivers must check for FILENAME and PLAYLIST_ID before
   * using them; the STATUS extra is always present.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent error = new Intent();
    error.setAction(
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
        status.name());
    if (filename != null) error.putExtra(
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
        filename);
    if (playlistId != null) error.putExtra(
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
        playlistId);
    sendBroadcast(error);
  }
}
