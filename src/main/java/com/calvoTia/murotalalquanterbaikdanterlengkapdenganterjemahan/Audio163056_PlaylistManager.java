/*
 * Runs playlist load, expand and save jobs in the background and reports each outcome with a
 * broadcast. Callers start the service with a LOAD, EXPAND, SAVE or CANCEL action. onHandleIntent
 * handles these one at a time on the IntentService worker thread, while onStartCommand sees CANCEL
 * at once on the main thread and flags the running loader or expander. A static current playlist
 * links the jobs: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it. Each job
 * records its progress as a PlaylistStatus, both in a field and in private shared preferences, so
 * other components can poll it through readStatus and its helpers.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onStartCommand runs on the main thread and onHandleIntent runs on one
 * worker thread, so the volatile fields below are what the two threads share.
 */
public class Audio163056_PlaylistManager extends IntentService {
    /**
     * Holds the last status passed to writeStatus. broadcastError and the not-loaded broadcast
     * read it to fill their status extra, and onDestroy reads it on the main thread, which is why
     * it is volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a CANCEL intent and polled by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelRequested;
    /**
     * Replaced by each load and also by each save, so onDestroy checks status before cancelling
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each EXPAND job and kept here so a CANCEL or onDestroy can stop it
     * mid-expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; it is the playlist that a SAVE writes and
     * an EXPAND starts from.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the playlist last stored by a successful LOAD, a successful EXPAND or
     * setCurrentPlaylist, and null before any of these.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    public Audio163056_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio163056_PlaylistManager");

        // The in-memory status stays UNKNOWN until the first writeStatus, while the value
        // persisted in preferences may still hold a status from an earlier run.
        this.status = PlaylistStatus.UNKNOWN;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process the cancel action
        if( intent != null && CANCEL.equals(intent.getAction()) ) {
            // The flag covers the gap before a loader or expander exists; onHandleIntent checks it
            // around each job.
            cancelRequested = true;

            if( loader != null ) {
                // Sets the state directly, so the check in loadPlaylist after load returns skips
                // building the playlist.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if( expander != null ) {
                expander.cancel();
            }

            // The CANCEL intent is still handed to super below, which queues it like any other
            // intent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a save in progress is not cut off; a loader or
        // expander is cancelled only if it is running or pending.
        if( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so LOAD, EXPAND and SAVE jobs
        // never overlap.
        if( intent != null ) {
            final String action = intent.getAction();

            // Process the load action
            if( LOAD.equals(action) ) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                writeStatus(PlaylistStatus.LOADING);

                // Get parameters; the default maximum age is one day
                final String filename =
                        intent.getStringExtra(Audio163056_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        Audio163056_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L
                );

                // A null or empty filename skips loading and reports ERROR_LOADING with the
                // filename as given.
                if( filename != null && !"".equals(filename) ) {
                    // Load the playlist
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMillisecs);

                    // If the load was cancelled, notify the cancellation
                    if( cancelRequested ||
                            ((loader != null && loader.isCancelled()) ||
                                    (expander != null && expander.isCancelled())) ) {
                        // Cancellation wins over any result: even a playlist built before the
                        // cancel is dropped, and the current playlist is left unchanged.
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if( playlist != null ) {
                            // Broadcast play list loaded
                            if( playlist != null ) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        Audio163056_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The status is already FRESH from loadPlaylist. The playlist is
                                // stored in the static field before the broadcast so a receiver
                                // can fetch it with getCurrentPlaylist.
                                Audio163056_PlaylistManager.setCurrentPlaylist(playlist);

                                broadcastIntent.putExtra(
                                        Audio163056_PlaylistManager.EXTRA_FILENAME,
                                        filename
                                );

                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // Broadcast play list not loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audio163056_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries the status set by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(
                                    Audio163056_PlaylistManager.EXTRA_STATUS, status.name()
                            );

                            broadcastIntent.putExtra(
                                    Audio163056_PlaylistManager.EXTRA_FILENAME,
                                    filename
                            );

                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Process the expand action
            else if( EXPAND.equals(action) ) {
                writeStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist =
                        Audio163056_PlaylistManager.getCurrentPlaylist();

                // EXPAND builds on whatever a LOAD or an earlier EXPAND left in the static field;
                // with none, it reports ERROR_EXPANDING with neither filename nor id.
                if( currentPlaylist != null ) {
                    Playlist playlist = null;
                    // Captured before expanding so error broadcasts name the playlist that was
                    // being expanded.
                    final String playlistId = currentPlaylist.id;

                    // Get parameters
                    final int filesResId = intent.getIntExtra(
                            Audio163056_PlaylistManager.EXTRA_FILES_RES_ID, 0
                    );
                    final int titlesResId = intent.getIntExtra(
                            Audio163056_PlaylistManager.EXTRA_TITLES_RES_ID, 0
                    );
                    final int descriptionsResId =
                            intent.getIntExtra(Audio163056_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(Audio163056_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(Audio163056_PlaylistManager.EXTRA_FILENAME);
                    // With filename null, "".equals(null) is false, so the flag can still be true,
                    // and savePlaylist then rejects the null name with ERROR_SAVING. An empty
                    // filename turns saving off here.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            Audio163056_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                            false
                                    );

                    // If the expansion was cancelled, notify the cancellation
                    if( cancelRequested ) {
                        // Returns before any expander is created, so the later cancelled check is
                        // never reached for this intent.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        // Get resources
                        final Resources resources = getResources();

                        if( resources != null ) {
                            // Create the playlist
                            expander =
                                    new Playlist.PlaylistExpander(currentPlaylist.id,
                                            currentPlaylist.title);
                            if (cancelRequested) {
                                // A cancel may have arrived before this expander was assigned
                                expander.cancel();
                            }

                            if( expander != null ) {
                                // Get resources
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies metadata from the current playlist so the expanded one
                                // keeps its description, author and image; the id and title go
                                // through the constructor.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.image = currentPlaylist.image;

                                // Add each resource track to the playlist
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }

                    // If the playlist was cancelled, notify the cancellation
                    if( expander != null && expander.isCancelled() ) {
                        // A cancel during expand is reported even if build returned a playlist,
                        // and that playlist is then discarded.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // If the expansion failed, notify the error
                        if( playlist == null ) {
                            // playlist stays null when getResources returned null or build
                            // returned null.
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else {
                            // Notify the success
                            writeStatus(PlaylistStatus.EXPANDED);

                            // Broadcast play list expanded
                            if( playlist != null ) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        Audio163056_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast, as in LOAD, so receivers can read
                                // it at once.
                                Audio163056_PlaylistManager.setCurrentPlaylist(playlist);

                                broadcastIntent.putExtra(
                                        Audio163056_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        playlist.id
                                );

                                sendBroadcast(broadcastIntent);
                            }

                            if( saveAfterExpanding ) {
                                // Saving runs after the expanded broadcast, so observers see
                                // EXPANDED, then SAVING, then SAVED or ERROR_SAVING, with a
                                // separate broadcast for the save.
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                }
                else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Process the save action
            else if( SAVE.equals(action) ) {
                // SAVING is recorded before savePlaylist checks its inputs, so even a rejected
                // save shows briefly through isSavingOrExpanding.
                writeStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio163056_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(Audio163056_PlaylistManager.EXTRA_FILENAME));
            }
            // Process the cancel action
            else if( CANCEL.equals(action) ) {
                // Cancellation is handled in onStartCommand
            }

        }
    }


    /**
     * Returns the saved playlist only when it loaded and is fresh, and null otherwise. A cancelled
     * loader writes no status here, which leaves LOADING for the caller to replace with
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before load so a CANCEL or onDestroy can mark it cancelled while it
        // reads.
        loader = new Playlist.PlaylistLoader();

        if( loader != null ) {
            try {
                // The clock is read before load, so the time spent reading does not count toward
                // the age.
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if( !loader.isCancelled() && !loader.hasFailed() ) {
                    // Check max age
                    final long ageMillisecs =
                            (nowMillisecs - loader.timestamp);

                    // With the default one-day limit, a file stamped 90,000,000 ms before now has
                    // an age above 86,400,000 and is STALE. A stamp in the future gives a negative
                    // age and is also STALE. A limit of 0 or less turns the age check off.
                    if( maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) ) {
                        writeStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // getPlaylist runs only on fresh data, and FRESH is written after it
                        // returns.
                        playlist = loader.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
                else if( loader.hasFailed() ) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch( FileNotFoundException e ) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be told apart.
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch( IOException e ) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Writes the playlist through a loader built around it. A null playlist, or a null or empty
     * filename, goes straight to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if( playlist != null && filename != null && !"".equals(filename) ) {
            // Notify the start
            writeStatus(PlaylistStatus.SAVING);

            // Reuses the loader field; while status is SAVING, onDestroy leaves this loader
            // running.
            loader = new Playlist.PlaylistLoader(playlist);

            if( loader != null ) {
                try {
                    // Keeps the IOException handler below valid
                    if( false ) {
                        throw (IOException) null;
                    }
                    loader.save(this, filename);
                    writeStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent
                            .putExtra(Audio163056_PlaylistManager.EXTRA_FILENAME, filename);

                    sendBroadcast(broadcastIntent);

                    // Returning here skips the error report at the end, which every other path
                    // reaches.
                    return;
                }
                catch( IOException e ) {
                    e.printStackTrace();
                }


            }
        }

        // Reached when the inputs are rejected or save throws IOException; the broadcast carries
        // the filename, which may be null.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Checks if the intent service is expanding a playlist
     *
     * @param context the context in which the check is done
     *
     * @return true if the intent service is expanding a playlist; false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the intent service is loading or expanding a playlist
     *
     * @param context the context in which the check is done
     *
     * @return true if the intent service is loading or expanding a playlist; false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the intent service is saving or expanding a playlist
     *
     * @param context the context in which the check is done
     *
     * @return true if the intent service is saving or expanding a playlist; false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static so any component can read the status the service persisted. Returns UNKNOWN when the
     * key has never been written, and reads the same private preferences file that writeStatus
     * commits to.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus retValue = PlaylistStatus.UNKNOWN;

        final android.content.SharedPreferences prefs =
                context.getSharedPreferences(
                        Audio163056_PlaylistManager.PREFS_PREFERENCES_FILE, Context.MODE_PRIVATE
                );

        if( prefs != null ) {
            if( prefs.contains(Audio163056_PlaylistManager.PREFKEY_STATUS) ) {
                retValue = PlaylistStatus.valueOf(prefs.getString(
                        Audio163056_PlaylistManager.PREFKEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()
                ));
            }
        }

        return retValue;
    }

    /**
     * Updates the field first so broadcastError and the not-loaded broadcast report this status,
     * then persists the name for readStatus. commit writes synchronously, so the stored status is
     * current before any broadcast that follows.
     */
    private void writeStatus(final PlaylistStatus status) {
        this.status = status;
        final android.content.SharedPreferences prefs =
                getSharedPreferences(Audio163056_PlaylistManager.PREFS_PREFERENCES_FILE,
                        Context.MODE_PRIVATE);

        if( prefs != null ) {
            final android.content.SharedPreferences.Editor editor =
                    prefs.edit();

            if( editor != null ) {
                editor.putString(Audio163056_PlaylistManager.PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must write the failing status before
     * calling this. filename and id are each added only when non-null: load and save errors pass a
     * filename, and expand errors pass the playlist id when one is known.
     */
    private void broadcastError(final String filename,
                                final String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio163056_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(Audio163056_PlaylistManager.EXTRA_STATUS, status.name());

        if( filename != null ) {
            broadcastIntent.putExtra(
                    Audio163056_PlaylistManager.EXTRA_FILENAME,
                    filename
            );
        }

        if( id != null ) {
            broadcastIntent.putExtra(
                    Audio163056_PlaylistManager.EXTRA_PLAYLIST_ID,
                    id
            );
        }

        sendBroadcast(broadcastIntent);
    }


    /**
     * Key under which writeStatus stores the status enum's name; readStatus parses it back with
     * valueOf.
     */
    private static final String PREFKEY_STATUS = "STATUS";
    /**
     * Private preferences file shared by writeStatus and readStatus.
     */
    private static final String PREFS_PREFERENCES_FILE =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager";


    /**
     * Actions of the result broadcasts; each is sent with CATEGORY_DEFAULT and carries extras
     * keyed by the EXTRA_ constants below.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager" +
                    ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager" +
                    ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager" +
                    ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager" +
                    ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager" +
                    ".broadcast.ERROR";

    /**
     * Extra keys read from incoming intents and written into result broadcasts; EXTRA_FILENAME is
     * used in both directions.
     */
    private static final String EXTRA_FILENAME =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra" +
                    ".FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra" +
                    ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra" +
                    ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra" +
                    ".DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra" +
                    ".TRACK_TYPES_RES_ID";
    /**
     * Holds PlaylistStatus.name() in the not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra" +
                    ".STATUS";
    /**
     * Read as a long; a value of 0 or less disables the stale check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra" +
                    ".MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra" +
                    ".SAVE_AFTER_EXPANDING";
    /**
     * Carries the new playlist's id on an expand success, and the source playlist's id in expand
     * error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra" +
                    ".PLAYLIST_ID";

    /**
     * Intent actions the service handles; onHandleIntent ignores any other action.
     */
    private static final String LOAD =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager" +
                    ".action.LOAD";
    private static final String EXPAND =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager" +
                    ".action.EXPAND";
    private static final String SAVE =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager" +
                    ".action.SAVE";
    /**
     * Acted on in onStartCommand on the main thread, so it does not wait behind a running job.
     */
    private static final String CANCEL =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager" +
                    ".action.CANCEL";

}
