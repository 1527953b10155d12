/*
 * Runs playlist work one intent at a time on the IntentService worker thread and reports each
 * outcome through broadcasts. LOAD reads a saved playlist and accepts it only if it is recent
 * enough. EXPAND builds a new playlist from four string-array resources on top of the current one
 * and can then save it. SAVE writes the current playlist to a file. The shared playlist lives in a
 * static field that other code reads through getPlaylist. Each step also commits a PlaylistStatus
 * to private SharedPreferences, so other components can poll progress through readStatus. CANCEL
 * is acted on in onStartCommand, which flags the service and cancels the live loader or expander;
 * the worker checks these flags once its work returns.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163058_PlaylistManager extends IntentService {
    
    /**
     * Shared by every instance of the service and by callers of getPlaylist. It is replaced only
     * by setPlaylist, a fresh uncancelled load, or a successful uncancelled expansion.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the worker thread and read from onDestroy on the main thread, hence volatile.
     * broadcastError and the not-loaded broadcast report this in-memory value.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, whether it was used for loading or saving, so that
     * cancellation and onDestroy can reach it while the worker is blocked inside it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    
    public Audio163058_PlaylistManager() {
        super("Audio163058_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the preferences keep whatever an earlier
        // instance committed until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the status ends as FRESH; STALE, NOT_FOUND, ERROR_LOADING and
     * cancellation all return null. goodPeriod is a maximum age in milliseconds, and zero or less
     * turns the age check off. For example, if the timestamp lies 1,800,000 ms before the start
     * time and the default period of 86,400,000 ms applies, the file is FRESH; a timestamp later
     * than the start time gives a negative diff and makes it STALE.
     */
    private Playlist loadPlaylistFile(final String filename, final long goodPeriod) {
        Playlist playlist = null;
        // The loader is assigned to the field before load runs, so a CANCEL arriving during a slow
        // read can mark it cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The start time is taken before loading, so the age is measured from when the
                // read began.
                long current_time = System.currentTimeMillis();
                playlistLoader.load(Audio163058_PlaylistManager.this, filename);
                // If the loader is cancelled, no status is set here and the caller reports the
                // cancellation. A failure without throwing sets ERROR_LOADING. Null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long diff_time = current_time - playlistLoader.timestamp;
                    if (goodPeriod <= 0 || (diff_time >= 0 && diff_time <= goodPeriod)) {
                        // A stale file is parsed but never turned into a playlist, so callers see
                        // null together with the STALE status.
                        playlist = playlistLoader.getPlaylist(Audio163058_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    
    /**
     * Replaces the shared playlist without changing the status or sending any broadcast.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * If the playlist is null, the filename is null or empty, or the save throws an IOException,
     * control falls through to ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with the save loader is why onDestroy exempts the SAVING
            // status from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(Audio163058_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                // Broadcast that the playlist was saved
                Intent build_intent = new Intent();
                build_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.broadcast.PLAYLIST_SAVED");
                build_intent.addCategory(Intent.CATEGORY_DEFAULT);
                build_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(build_intent);
                
                // This return keeps a successful save from falling through to the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Uses commit rather than apply, so the new status is written before the broadcasts that
     * follow and pollers never read an older value. The enum name is stored so readStatus can
     * rebuild the value with valueOf.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences saved_state = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager", MODE_PRIVATE);
        if (saved_state != null) {
            SharedPreferences.Editor setting_editor = saved_state.edit();
            if (setting_editor != null) {
                setting_editor.putString("STATUS", newStatus.name());
                setting_editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the status field, so callers set the failing status first. The
     * filename and the playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast a failure or error as appropriate
        Intent build_intent = new Intent();
        build_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.broadcast.ERROR");
        build_intent.addCategory(Intent.CATEGORY_DEFAULT);
        build_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            build_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            build_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(build_intent);
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus return_status = PlaylistStatus.UNKNOWN;

        SharedPreferences saved_state = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager", MODE_PRIVATE);
        if (saved_state != null) {
            if (saved_state.contains("STATUS")) {
                return_status = PlaylistStatus.valueOf(saved_state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return return_status;
    }
    
    /**
     * These helpers read the committed preferences rather than a service instance, so any
     * component with a ContextWrapper can poll. The value remains after the service stops.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Cleanup
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent. The super call still queues the CANCEL, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // Cancels the loader by setting its state field directly, which the worker then
                // sees through isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.action.LOAD".equals(action)) {
                Playlist new_playlist = null;
                
                // LOADING is committed before any checks, so pollers see the load start even if it
                // then fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE_MILLISECS extra, the default age limit is 86,400,000 ms, which
                // is 24 hours.
                final long goodPeriod = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename != null && !"".equals(filename)) {
                    // Load the saved playlist
                    new_playlist = loadPlaylistFile(filename, goodPeriod);
                    
                    Intent build_intent;
                    // Any one of three signals turns the result into CANCELLED_LOADING and
                    // discards a playlist that loaded successfully: the service flag, a cancelled
                    // loader, or an expander left cancelled by an earlier EXPAND.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (new_playlist != null) {
                            // Broadcast out that it was loaded
                            if (new_playlist != null) {
                                build_intent = new Intent();
                                build_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                build_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before sendBroadcast, so
                                // receivers that call getPlaylist see the new one.
                                currentPlaylist = new_playlist;
                                build_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(build_intent);
                            }
                        } else {
                            build_intent = new Intent();
                            build_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            build_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                            build_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                            build_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(build_intent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as a loading error without touching the
                    // disk.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is committed before the null check, so a missing playlist still moves
                // through EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist new_playlist = null;
                
                // The work uses a local snapshot, so a setPlaylist call during expansion does not
                // change the playlist being expanded.
                Playlist current_playlist = currentPlaylist;
                if (current_playlist != null) {
                    String playlistId = current_playlist.id;
                    final int trackFilesArrayId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int trackTitlesArrayId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int trackDescriptionsArrayId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off here. A null filename still sets the
                    // flag, and savePlaylist then ends with ERROR_SAVING.
                    boolean save_flag = !"".equals(filename) && intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    Intent build_intent;
                    if (!cancelled) {
                        if (current_playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the id and title of the current playlist and
                                // is stored in the field so that onStartCommand can cancel it.
                                playlistExpander = new Playlist.PlaylistExpander(current_playlist.id, current_playlist.title);
                                if (cancelled) {
                                    // A cancel may have arrived before this expander was assigned
                                    playlistExpander.cancel();
                                }
                                if (playlistExpander != null) {
                                    final String[] filenames = resources.getStringArray(trackFilesArrayId);
                                    final String[] titles = resources.getStringArray(trackTitlesArrayId);
                                    final String[] descriptions = resources.getStringArray(trackDescriptionsArrayId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                    
                                    // The repeat and shuffle modes are carried over to the expanded
                                    // playlist.
                                    playlistExpander.repeatMode = current_playlist.repeatMode;
                                    playlistExpander.shuffleMode = current_playlist.shuffleMode;
                                    
                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, types, and build is called on what expand
                                    // returns.
                                    new_playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // A cancel that arrives before expansion starts returns early, so the
                        // shared playlist and any pending save are never touched.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        new_playlist = null;
                        broadcastError(null, current_playlist.id);
                        return;
                    }
                    
                    // A cancel during expansion throws away the built playlist, even if it is
                    // complete.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (new_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast out that it was expanded
                        if (new_playlist != null) {
                            build_intent = new Intent();
                            build_intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            build_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, as in
                            // the load path.
                            currentPlaylist = new_playlist;
                            build_intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", new_playlist.id);
                            sendBroadcast(build_intent);
                        }
                        // The save runs after the EXPANDED broadcast, and the status then moves on
                        // to SAVING and finally to SAVED or ERROR_SAVING.
                        if (save_flag) {
                            savePlaylist(new_playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
                // Saves the shared static playlist; if that playlist is null, the status becomes
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellations are handled in onStartCommand
            }
        }
    }
}
