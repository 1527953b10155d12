/*
 * Runs playlist loading, expansion and saving as queued background work started by action intents,
 * reports each outcome by broadcast, and records progress as a status name stored in private
 * SharedPreferences. onHandleIntent dispatches LOAD, EXPAND and SAVE on the worker thread:
 * loadPlaylist and savePlaylist wrap a PlaylistLoader, and expansion feeds string-array resources
 * to a PlaylistExpander. A loaded or expanded playlist goes into a static field that the static
 * accessors expose, and the static status queries read the stored status, so callers need only a
 * context. CANCEL is handled in onStartCommand, which sets a flag and cancels the active loader or
 * expander; onDestroy cancels work that is still running or pending.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistExpander;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio162598_PlaylistManager extends IntentService {
    /**
     * Mirrors the status that setStatus writes to preferences; this instance reads it when it
     * builds broadcasts, and it stays UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread in onHandleIntent,
     * which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save. It is kept in a field so that onStartCommand and
     * onDestroy, which run on the main thread, can cancel the current loader.
     */
    private volatile PlaylistLoader loader;
    /**
     * Replaced by each EXPAND request and kept in a field so that it can be cancelled from the
     * main thread.
     */
    private volatile PlaylistExpander expander;
    /**
     * Shared by every component in the process through the static accessors. Load and expand
     * replace it before they broadcast, so receivers that call getCurrentPlaylist see the new
     * playlist.
     */
    private static Playlist currentPlaylist;

    public Audio162598_PlaylistManager() {
        super("Audio162598_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * These queries read the persisted status rather than an instance field, so any component with
     * a context can ask them while the service runs in the background.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when the preferences have no STATUS key. Otherwise the stored name is
     * turned back into the enum constant that setStatus saved.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread while onHandleIntent is busy on the worker
        // thread, so a CANCEL can reach running work only here and not by waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The super call still queues the intent, so a CANCEL also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // cancel a save that is in progress. Otherwise a running or pending loader is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours, the default freshness limit when the caller gives no
                // MAX_AGE_MILLISECS extra.
                final long maxAgeMilliseconds = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips the loader entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist pl = this.loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result is used, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist came back. If the loader was
                    // cancelled, loadPlaylist left the status at LOADING, and this is where it
                    // changes.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (pl != null) {
                        if (pl != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is still FRESH from loadPlaylist when PLAYLIST_LOADED
                            // goes out. The static playlist is assigned first so that receivers
                            // can read it.
                            Audio162598_PlaylistManager.currentPlaylist = pl;
                            loadedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
                        loadedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist held by the last successful load or expand.
                // If there is none, the request ends as ERROR_EXPANDING with no playlist id.
                Playlist pl = Audio162598_PlaylistManager.currentPlaylist;
                String oldPlaylistId = null;
                if (pl != null) {
                    oldPlaylistId = pl.id;
                    final int filesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;
                    // Saving is requested only when SAVE_AFTER_EXPANDING is true and the filename
                    // is not empty. A null filename with the flag set still gets here as true, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename) || !intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        savePlaylist = false;
                    }
                    else {
                        savePlaylist = true;
                    }
                    Playlist newPl = null;
                    // A CANCEL that arrived before expansion began ends the request at once, with
                    // the id of the current playlist in the error broadcast.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        newPl = null;
                        this.broadcastError(null, pl.id);
                        return;
                    }
                    else {
                        if (pl != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                // The expander gets the id and title of the current playlist, then
                                // its description, category and author, so the expanded playlist
                                // keeps that metadata along with the tracks from the four resource
                                // arrays.
                                this.expander = new PlaylistExpander(pl.id, pl.title);
                                if (this.cancelled) {
                                    // A cancel may have arrived before this expander was assigned
                                    this.expander.cancel();
                                }
                                if (this.expander != null) {
                                    final String[] files = res.getStringArray(filesId);
                                    final String[] titles = res.getStringArray(titlesId);
                                    final String[] descriptions = res.getStringArray(descriptionsId);
                                    final String[] trackTypes = res.getStringArray(trackTypesId);
                                    this.expander.description = pl.description;
                                    this.expander.category = pl.category;
                                    this.expander.author = pl.author;
                                    newPl = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander's cancellation is checked first, so a cancelled expansion is
                    // reported as cancelled even if it built a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylistId);
                    }
                    else if (newPl != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (newPl != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static current playlist before
                            // PLAYLIST_EXPANDED is sent, and the broadcast carries its id, which
                            // may differ from oldPlaylistId.
                            Audio162598_PlaylistManager.currentPlaylist = newPl;
                            expandedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", newPl.id);
                            this.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and ends as SAVED or ERROR_SAVING, each with its own broadcast.
                        if (savePlaylist) {
                            this.savePlaylist(newPl, filename);
                        }
                    }
                    else {
                        // This is reached when expansion produced no playlist, for example when
                        // getResources returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, oldPlaylistId);
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current. A null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio162598_PlaylistManager.currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only if it loaded without being cancelled or failing and is fresh. It
     * leaves the status FRESH, STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the loader
     * was cancelled.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
        Playlist loadedPlaylist = null;
        // A new loader each time replaces the field, so a CANCEL or onDestroy acts on this load
        // and not on an earlier one.
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began. For example, with now at 1,000,000 and a timestamp of 900,000 the age is
                // 100,000 ms, which is within the 86,400,000 default, so the playlist is FRESH.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long loadedAge = now - this.loader.timestamp;
                    // A limit of zero or below turns the age check off. A negative age, meaning a
                    // timestamp later than now, counts as stale.
                    if (maxAgeMilliseconds <= 0L || (loadedAge >= 0L && loadedAge <= maxAgeMilliseconds)) {
                        loadedPlaylist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2) {
                e2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename. Any other outcome,
     * whether bad input or an IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        boolean saved = false;
        if (pl != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to be saved and stored in the field.
            // onDestroy checks for SAVING before it cancels this loader.
            this.loader = new PlaylistLoader(pl);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    // saved becomes true only after save returns without an exception, so any
                    // IOException thrown by save leads to the error path below.
                    saved = true;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(savedIntent);
                }
                catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Writes the status both to the volatile field, which this instance reads for broadcast
     * extras, and to preferences, which the static queries read.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the stored status is in place
        // before the broadcast that follows.
        final SharedPreferences sp = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so setStatus must run before this call. Load
     * and save errors carry a filename and expand errors carry a playlist id, and null values are
     * left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(errorIntent);
    }
}
