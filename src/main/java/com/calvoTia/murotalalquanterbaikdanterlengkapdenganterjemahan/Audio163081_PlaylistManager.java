/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time. The resulting playlist is kept in a static field that other code reads. Every step writes
 * its status to a private SharedPreferences file, so the static helpers can query progress from
 * any context. Results go out as broadcasts carrying filename, status or playlist id extras.
 * Expansion works on whatever playlist is currently held, so a load or setCurrentPlaylist must
 * come first. A CANCEL intent is intercepted in onStartCommand, which sets a flag, cancels the
 * active loader and expander, and stops the service.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163081_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. It is replaced on a successful LOAD or EXPAND,
	 * or through setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist       currentPlaylist;
	/**
	 * Volatile because onStartCommand touches these on the main thread while onHandleIntent uses
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last persisted status; the broadcasts take their STATUS extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio163081_PlaylistManager() {
		super("Audio163081_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and its timestamp is
	 * within maxAgeMillis. Otherwise it returns null, with the reason left in status. Example:
	 * maxAgeMillis 86400000 and a timestamp 90000000 ms old gives age > max, so STALE and null. A
	 * timestamp in the future also counts as stale. A maxAgeMillis of zero or less skips the age
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		this.loader = new Playlist.PlaylistLoader();
		   
		if (this.loader != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
					long age = now - this.loader.timestamp;
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status so callers outside the service can see progress. It gives UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or an IOException while saving, ends in ERROR_SAVING plus an error
	 * broadcast. Success sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			Intent handledIntent;

			setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				handledIntent = new Intent();
				handledIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.PLAYLIST_SAVED");
				handledIntent.addCategory(Intent.CATEGORY_DEFAULT);
				handledIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
				
				sendBroadcast(handledIntent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows. Receivers calling getStatus then see the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends this.status as the STATUS extra, so setStatus must be called first to report the right
	 * reason.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent handledIntent = new Intent();

		handledIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.ERROR");
		handledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		handledIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) handledIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null) handledIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		
		sendBroadcast(handledIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expansion also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * An expansion also counts as saving.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is not marked cancelled while status is SAVING, so a save already under way is
	 * left to finish.
	 */
	@Override
	public void onDestroy() {
		if 	((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Dispatches on the action. CANCEL is acted on earlier, in onStartCommand, and ignored here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean					  saveExpandedPlaylist;
		String					  filename, action, playlistID;
		long					  maxAgeMillis;
		Playlist				  tmpPlaylist;
		Intent 					  handledIntent;
		int						  files_res_id, titles_res_id, descriptions_res_id, track_types_res_id;
		Resources 				  res;
		
		if (intent != null) {
			action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, i.e. 24 hours.
				maxAgeMillis = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename != null) && (!"".equals(filename))) {
					tmpPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a cancel discards even a
					// loaded playlist and currentPlaylist stays unchanged.
					if (this.cancelled || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (tmpPlaylist != null) {
						if (tmpPlaylist != null) {
							handledIntent = new Intent();

							handledIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.PLAYLIST_LOADED");
							handledIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = tmpPlaylist;

							handledIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(handledIntent);
						}
					} else {
						// Non-cancelled null result. The STATUS extra carries the reason set by
						// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
						handledIntent = new Intent();
						
						handledIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						handledIntent.addCategory(Intent.CATEGORY_DEFAULT);
						handledIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
						handledIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(handledIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands a snapshot of the current playlist, which a prior load or
				// setCurrentPlaylist must have provided.
				tmpPlaylist = currentPlaylist;
				if (tmpPlaylist != null) {
					// Captured now so the error broadcasts below still carry the original id after
					// tmpPlaylist is set to null.
					playlistID = tmpPlaylist.id;
					// The caller must supply all four string-array resource ids; each defaults to
					// 0 when the extra is missing.
					files_res_id = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
					titles_res_id = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptions_res_id = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					track_types_res_id = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check. savePlaylist later rejects it with
					// ERROR_SAVING.
					saveExpandedPlaylist = (!"".equals(filename)) && (intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tmpPlaylist.id);
						return;
					} else if (tmpPlaylist != null) {
						res = getResources();
						if (res != null) {
							// The new expander takes the id and title of the playlist being
							// expanded.
							this.expander = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.title);
							if (this.cancelled) {
								// A cancel may have arrived before this expander was assigned
								this.expander.cancel();
							}
							if (this.expander != null) {
								String[] fileList = res.getStringArray(files_res_id);
								String[] titleList = res.getStringArray(titles_res_id);
								String[] descriptionList = res.getStringArray(descriptions_res_id);
								String[] trackTypeList = res.getStringArray(track_types_res_id);
								
								this.expander.source = tmpPlaylist.source;
	
								// Passes the four resource arrays to expand(), and build()
								// produces the new playlist, which replaces tmpPlaylist.
								tmpPlaylist = this.expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
								
							} else {
								tmpPlaylist = null;
							}
						} else {
							tmpPlaylist = null;
						}
					} else {
						tmpPlaylist = null;
					}
					
					// A cancel that arrived during expansion discards the result and reports the
					// pre-expansion id.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (tmpPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (tmpPlaylist != null) {
							handledIntent = new Intent();

							handledIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							handledIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist becomes current before the broadcast, so
							// receivers reading getCurrentPlaylist see it.
							currentPlaylist = tmpPlaylist;

							handledIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", tmpPlaylist.id);
							sendBroadcast(handledIntent);
						}

						// Saving happens only after the EXPANDED broadcast. Status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) savePlaylist(tmpPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself, but its early exits still need this
				// status in place for the error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it joins the worker queue. A CANCEL
	 * can therefore stop work that an earlier intent is still doing in onHandleIntent. The flag is
	 * never reset in this instance, and stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still handed to super, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
