/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each outcome is reported by a broadcast
 * carrying the file name, playlist id or status name. A loaded or expanded playlist becomes the
 * process-wide current playlist that later EXPAND and SAVE requests read, so without a prior LOAD
 * or setCurrentPlaylist they end in ERROR_EXPANDING or ERROR_SAVING. Every status change is kept
 * in a field and also committed to shared preferences, which lets the static query methods answer
 * from any ContextWrapper. CANCEL is acted on at once in onStartCommand on the main thread: it
 * flags the instance and cancels the active loader and expander, and the worker's later checks see
 * this.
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

public class Audio133010_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers. A successful LOAD or EXPAND or a call to
     * setCurrentPlaylist sets it, and EXPAND and SAVE read it when they start; it stays null until
     * one of those happens.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel. Each holds only the latest one, so a save replaces the
     * loader left by a load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later intent handled by
     * this same instance is treated as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the persisted status. broadcastError reads this field, so setStatus must
     * run before any error broadcast or receivers get the previous status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio133010_PlaylistManager() {
        super("Audio133010_PlaylistManager");

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load succeeded and is fresh enough; otherwise it returns
     * null and leaves the reason in status. The clock is read before load, so time spent loading
     * does not count toward the age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status at whatever the caller set,
                // usually LOADING; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before the
                    // read, age is 90000000, which exceeds the limit, so the result is STALE and
                    // null even though the file was read. A timestamp in the future gives a
                    // negative age and is also STALE, and a maxAgeMillis of 0 or less turns the
                    // check off.
                    final long age = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the committed value rather than a field, so it works without a service instance and
     * returns UNKNOWN before anything was stored. valueOf throws IllegalArgumentException for text
     * that is not a constant name; setStatus writes only names.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains("STATUS"))
        {
            final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            currentStatus = PlaylistStatus.valueOf(statusName);
        }

        return currentStatus;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without creating a loader. Otherwise the playlist is wrapped in a new loader, replacing the
     * field so onDestroy sees the save, and success ends in SAVED followed by a PLAYLIST_SAVED
     * broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first. commit writes synchronously, so a getStatus call made right
     * after returns the new value. The preferences name and the "STATUS" key must match getStatus
     * or the static queries stop seeing changes.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences sharedPreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell, for example, ERROR_SAVING from
     * CANCELLED_EXPANDING; the filename and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) { intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename); }
        if (playlistId != null) { intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        sendBroadcast(intent);
    }

    /**
     * This and the two checks below read the persisted status, not the field. If the service is
     * destroyed mid-expand, the stored value remains EXPANDING until a later setStatus changes it.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus currentStatus = getStatus(wrapper);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus currentStatus = getStatus(wrapper);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the save is not marked cancelled; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so the status queries report a
                // load for the whole request, including the rejected case.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over any result, so even a non-null playlist is dropped.
                    // An expander left cancelled by an earlier EXPAND on this instance also sends
                    // a load down this branch.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent successIntent = new Intent();
                            successIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers calling
                            // getCurrentPlaylist get the new playlist; the status stays FRESH from
                            // loadPlaylist.
                            currentPlaylist = playlist;
                            successIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(successIntent);
                        }
                    }
                    else {
                        // Failure
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // if the loader was cancelled.
                        errorIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                        errorIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(errorIntent);
                    }
                }
            }

            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from four string-array resources named by extras
                // and keeps the current playlist's id, title and other metadata.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylistLocal = currentPlaylist;
                if (currentPlaylistLocal != null) {
                    final String playlistId = currentPlaylistLocal.id;

                    final int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                    // With no filename extra, saveFilename is null and !"".equals(null) is true,
                    // so the boolean extra alone decides; savePlaylist then rejects the null name
                    // with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename)
                            && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    // A CANCEL seen before any work skips the expander entirely; the status check
                    // further down stops this from being reported twice.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistLocal.id);
                    }
                    else if (currentPlaylistLocal != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylistLocal.id, currentPlaylistLocal.title);
                            if (cancelled) {
                                // A cancel may have arrived before this expander was assigned
                                expander.cancel();
                            }
                            if (expander != null) {
                                // A missing extra leaves its id at 0, and getStringArray then
                                // throws Resources.NotFoundException out of onHandleIntent,
                                // leaving the status at EXPANDING.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander expanderLocal = expander;
                                // The constructor takes only id and title, so the remaining
                                // metadata is copied across by hand before expanding.
                                expanderLocal.description = currentPlaylistLocal.description;
                                expanderLocal.author = currentPlaylistLocal.author;
                                expanderLocal.info = currentPlaylistLocal.info;
                                expanderLocal.image = currentPlaylistLocal.image;

                                expandedPlaylist = expanderLocal.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the early-cancel branch ran, the expander checked here may be one left
                    // from an earlier request; the status test keeps that from sending a second
                    // CANCELLED_EXPANDING broadcast.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent successIntent = new Intent();
                            successIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            successIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(successIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, and savePlaylist moves the
                        // status on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again or switches to ERROR_SAVING, and it saves
                // whatever currentPlaylist holds at this moment.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
            }

            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread while the worker may be inside onHandleIntent, so the cancel
        // reaches the running loader and expander instead of waiting in the queue. The loader is
        // cancelled by setting its state directly. super.onStartCommand still queues this intent,
        // and onHandleIntent ignores it.
        if (intent != null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
