/*
 * Runs as a background IntentService that loads a playlist from a file, expands the current
 * playlist with track data from string-array resources, and saves it, handling one intent at a
 * time on its worker thread. Each step records a PlaylistStatus both in the status field and in
 * private shared preferences, where the static getStatus, isLoading, isSaving and isExpanding read
 * it back from any context. Results are kept in the static currentPlaylist and announced by
 * broadcasts: loaded, not loaded, expanded, saved or error. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which sets cancelled and stops the loader and expander that
 * the worker thread may be using.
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
import java.util.concurrent.TimeUnit;

public class Audio133001_PlaylistManager extends IntentService {
	/** The playlist most recently loaded or expanded by this service. */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset, so it affects every later
	 * intent handled by this instance; volatile because the main thread writes it and the worker
	 * thread reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel work that
	 * the worker thread started; each load or save replaces the loader, so it refers to the latest
	 * one.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The last status set by this service. It is also stored in the shared
	 * preferences so that it can be queried with
	 * {@link #getStatus(ContextWrapper)}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Empty constructor required for IntentService; names the worker thread.
	 */
	public Audio133001_PlaylistManager() {
		super("Audio133001_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh; otherwise it
	 * returns null and leaves the reason in status. Example: with maxAge 86,400,000 ms (one day),
	 * a file stamped two days ago gives an age of 172,800,000, which is greater than maxAge, so
	 * the result is STALE and null; a timestamp in the future gives a negative age and is also
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long tsNow = System.currentTimeMillis();
				loader.load(this, filename);

				// A loader that was cancelled but did not fail sets no status here, so status
				// stays LOADING; onHandleIntent detects that case through loader.isCancelled.
				if (!loader.isCancelled() &&	!loader.hasFailed()) {
					long age = tsNow - loader.timestamp;

					// A maxAge of 0 or less turns the age check off, so any successfully loaded
					// file counts as FRESH.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the value that setStatus wrote, so other components can query the status without
	 * holding this instance; returns UNKNOWN when no status was ever stored, and valueOf throws if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133001.PlaylistManager",
																												Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static void setCurrentPlaylist(final Playlist list) {
		currentPlaylist = list;
	}

    /**
     * A null list or a null or empty filename is reported as ERROR_SAVING with an error broadcast.
     * Otherwise the list is written through a new loader, and a PLAYLIST_SAVED broadcast carries
     * the filename.
     */
    private void savePlaylist(Playlist list, String filename) {
        
		if (list == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
            setStatus(PlaylistStatus.SAVING);
            
			// Stored in the field so onStartCommand can cancel it; onDestroy leaves a loader alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(list);

			if (loader == null) {
				return;
			} else {
                
				try {
					loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
					// notify receivers that we're done
					Intent broadcast = new Intent();
					broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133001.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
				}
			}
		}
    }

    /**
     * commit writes synchronously, so the stored status is already updated when the broadcast that
     * follows is sent and a receiver calls getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

		SharedPreferences sp = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133001.PlaylistManager", MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();

			if (e != null) {
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so each caller sets the failure status before calling this;
	 * the filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133001.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) {
            broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistName != null) {
            broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistName);
        }
        
        sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
     * methods return true.
     */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING ||
					 status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING ||
					 status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop a running load unless a playlist is being saved; stop any
		// running expansion.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
				(loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save Intent actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        // Actions are matched by exact string, so a null or unknown action does nothing.
        if (intent != null) {
            // guaranteed at most one handler running in worker thread
            final String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133001.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age defaults to one day, 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1));
                
				if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				} else {
                    final Playlist list = loadPlaylist(filename,
                        maxAge);

					// Any cancellation, whether the cancelled flag, the loader, or an expander
					// left over from an earlier EXPAND on this instance, turns this into
					// CANCELLED_LOADING, even if a list was loaded.
					if (!cancelled &&
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
                        
                        if (list != null) {
                            if (list != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133001.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(list);
                                broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // Reached when loading ended without a cancel, so status holds the
                            // reason that loadPlaylist set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, and the broadcast passes it on.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                        
                    } else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
                    } 
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133001.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy so that a later change to the static field does not alter
                // which playlist is expanded; toSave keeps its id for the error broadcasts.
                Playlist temp = currentPlaylist;
                
                if (temp != null) {
                    final String toSave = temp.id;
                    Playlist result = null;
                    boolean doSave = false;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws for an id that does not exist, so callers must pass all four.
                    int filesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int tracktypesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					
					// Only an empty filename turns saving off; a null filename still lets
					// SAVE_AFTER_EXPANDING through, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						doSave = false;
                    } else {
						doSave = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
					// A cancel that came earlier ends the expansion before any expander is
					// created.
					if (cancelled) {
						result = null;
							
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, temp.id);
						return;
					} else if (temp != null) {
                        Resources resources = getResources();
                        
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(temp.id, temp.title);
							if (cancelled) {
								// A cancel may have arrived before this expander was assigned
								expander.cancel();
							}

							if (expander != null) {
                                String [] files = resources.getStringArray(filesId);
                                String [] titles = resources.getStringArray(titlesId);
                                String [] descriptions = resources.getStringArray(descriptionsId);
                                String [] tracktypes = resources.getStringArray(tracktypesId);

								expander.author = temp.author;
								expander.description = temp.description;
								expander.image = temp.image;
								result = expander.expand(files,
									titles, descriptions, tracktypes).build();
							}
						}
					}

					// Checked before result, so a cancelled expansion reports CANCELLED_EXPANDING
					// and the built list, if any, is not kept.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toSave);
                    } else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the expanded list.
                            setCurrentPlaylist(result);
                            broadcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            sendBroadcast(broadcast);
                        }

						// Saving runs after the EXPANDED broadcast, so status then moves to SAVING
						// and ends at SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(result, filename);
                        }
                    } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, toSave);
                    }
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133001.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// currentPlaylist may be null when nothing has been loaded or expanded, and
				// savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133001.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
	}

    /**
     * Runs on the main thread as each start request arrives, so a CANCEL takes effect at once
     * instead of waiting behind queued intents. The CANCEL intent is still passed to super, so it
     * also reaches onHandleIntent, where it does nothing; stopSelf then ends the service, which
     * leads to onDestroy.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133001.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
