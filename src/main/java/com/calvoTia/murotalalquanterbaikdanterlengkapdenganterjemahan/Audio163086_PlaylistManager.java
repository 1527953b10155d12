/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file, EXPAND builds a fuller
 * playlist from the loaded one plus four string-array resources, and SAVE writes the current
 * playlist to a file. Intents are handled one at a time on the worker thread in onHandleIntent,
 * while CANCEL is caught earlier in onStartCommand so it can flag the running loader or expander.
 * The result of a LOAD or EXPAND is kept in the static currentPlaylist, so EXPAND and SAVE act on
 * what an earlier LOAD or EXPAND left there. Each step writes its PlaylistStatus to shared
 * preferences, which the static is* helpers read, and ends by sending a broadcast.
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

public class Audio163086_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding the status key, which setStatus writes and readStatus reads, so
	 * other components can see progress through the static helpers.
	 */
	private static final String SHARED_PREFS_FILENAME =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static, so the playlist outlives each service instance and stays in process memory for
	 * callers of getCurrentPlaylist; the service replaces it only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio163086_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Volatile because the worker thread assigns it in loadPlaylist and savePlaylist while
	 * onStartCommand and onDestroy read it on the main thread; it holds the loader of the most
	 * recent load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return
			PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return
			PlaylistStatus.LOADING == status
			|| PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return
			PlaylistStatus.SAVING == status
			|| PlaylistStatus.EXPANDING == status;
	}

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Returns UNKNOWN when the key is absent, as before the first setStatus; otherwise the stored
	 * name must match a PlaylistStatus constant, because valueOf is used to read it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
			contextWrapper.getSharedPreferences(Audio163086_PlaylistManager.SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (null != sharedPrefs && sharedPrefs.contains(PREF_STATUS))
			status =
				PlaylistStatus.valueOf(
					sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Set by a CANCEL in onStartCommand and never reset, so every later LOAD or EXPAND handled by
	 * this same instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audio163086_PlaylistManager() {
		super("Audio163086_PlaylistManager");
	}

	/**
	 * In-memory copy of the last status set; broadcasts put its name in the STATUS extra, and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns null unless the load succeeds and the file is young enough. A maxAgeMillis of zero
	 * or less turns off the age check. A negative age, where the timestamp is after the load
	 * started, counts as stale. If the loader reports cancelled, the status stays at whatever the
	 * caller set; if it reports failed, the status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (null != playlistStore) try {
			long loadStarted = System.currentTimeMillis();
			long ageMillis = 0;

			playlistStore.load(this, filename);

			if (playlistStore.isCancelled())
				;
			else if (playlistStore.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);

			else {
				// Age is the gap between the start of this load and the stored timestamp; with the
				// default limit of 86,400,000 ms, a file stamped 3,600,000 ms before the load is
				// fresh, and one stamped 90,000,000 ms before is stale.
				ageMillis = loadStarted - playlistStore.timestamp;
				if (maxAgeMillis <= 0 || 0 <= ageMillis && ageMillis <= maxAgeMillis) {
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					// Playlist was stale
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	@Override
	public void onCreate() {

		super.onCreate();

	}

	@Override
	public void onDestroy() {

		// A loader is not marked cancelled while the recorded status is SAVING, so a save that is
		// under way is not cut short when the service is destroyed.
		if (PlaylistStatus.SAVING != this.status && null != playlistStore) {
			if (playlistStore.isLoading() || playlistStore.isSaving())
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// A pending or running expander is cancelled so its work stops when the service goes away.
		if (null != playlistExpander) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		final String action = intent.getAction();

		// LOAD sets LOADING first so isLoadingOrExpanding reports true while the file is read,
		// then ends with a cancel error, a loaded broadcast or a not-loaded broadcast.
		if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename =
				intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			long maxAgeMillis =
				intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation wins over the result: even a playlist read in full is dropped and
				// not stored if CANCEL arrived meanwhile.
				if (cancelled
				|| null != playlistStore
					&& playlistStore.isCancelled()
				|| null != playlistExpander
					&& playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				}
				else if (null != playlist) {
					setCurrentPlaylist(playlist);
					if (null != currentPlaylist) {
						Intent loadSuccess = new Intent();
      	    			loadSuccess.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.PLAYLIST_LOADED");
      	    			loadSuccess.addCategory(Intent.CATEGORY_DEFAULT);
      	    			// Populate the extras:
      	    			loadSuccess.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
      	    			// Broadcast playlist load success:
      	    			sendBroadcast(loadSuccess);
					}
				}
				else {
					// The STATUS extra carries the reason loadPlaylist recorded, such as
					// NOT_FOUND, STALE or ERROR_LOADING.
					Intent loadFailed = new Intent();
					loadFailed.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      				loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
      				// Populate the extras:
      				loadFailed.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
      				loadFailed.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
      				// Broadcast playlist load failure:
      				sendBroadcast(loadFailed);
				}
			}

		} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.action.EXPAND".equals(action)) {

			// EXPAND needs a playlist already in currentPlaylist, normally from an earlier LOAD;
			// without one it reports ERROR_EXPANDING with neither a filename nor an id.
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist masterPlaylist = getCurrentPlaylist();

			if (null != masterPlaylist) {
				String playlistId = masterPlaylist.id;
				// All four resource ids default to 0, so the caller must supply each one for
				// getStringArray to find the arrays.
				int filesResId =
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId =
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId =
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId =
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename =
					intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null one does not, but savePlaylist then
				// rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding =
					"".equals(filename) ?
						false :
						intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, masterPlaylist.id);
					return;
				}
				else if (null == masterPlaylist) {
				}
				else {
					Resources resources = getResources();
					if (null != resources) {
						playlistExpander =
							new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.title);
						if (cancelled) {
							// A cancel may have arrived before this expander was assigned
							playlistExpander.cancel();
						}
						if (null != playlistExpander) {
							String[] files =
								resources.getStringArray(filesResId);
							String[] titles =
								resources.getStringArray(titlesResId);
							String[] descriptions =
								resources.getStringArray(descriptionsResId);
							String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							playlistExpander.image = masterPlaylist.image;
							playlistExpander.category = masterPlaylist.category;
							expandedPlaylist =
								playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancel at any point during expansion takes precedence over a built playlist,
				// which is then discarded.
				if (null != playlistExpander
					&& playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				}
				else if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					setCurrentPlaylist(expandedPlaylist);
					if (null != currentPlaylist) {
						Intent expandSuccess = new Intent();
      					expandSuccess.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      					expandSuccess.addCategory(Intent.CATEGORY_DEFAULT);
      					// Populate the extras:
      					expandSuccess.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
      					// Broadcast playlist expand success:
      					sendBroadcast(expandSuccess);
					}

					// Saving runs in the same worker call after the expanded broadcast, so SAVED
					// or ERROR_SAVING replaces EXPANDED as the recorded status.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// Report error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever currentPlaylist holds; with no playlist or an empty filename it
			// ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename =
				intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);

		} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();

			// Service callbacks run on the main thread, before the intent is queued, so CANCEL
			// reaches a loader or expander that onHandleIntent is still working on; the intent is
			// still passed to super below.
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != playlistStore) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename; the success path returns
	 * early, so both bad input and an IOException fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (null != playlist && null != filename && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistStore here means a later CANCEL or onDestroy acts on this saving
			// loader rather than on the one that loaded.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (null == playlistStore)
				return;
			try {
				playlistStore.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent saveSuccess = new Intent();
				saveSuccess.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saveSuccess.addCategory(Intent.CATEGORY_DEFAULT);
				// Populate the extras:
				saveSuccess.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
				// Broadcast playlist save success:
				sendBroadcast(saveSuccess);

				return;

			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// In case of error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * commit writes before returning, so the stored status is in place before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPrefs =
			getSharedPreferences(Audio163086_PlaylistManager.SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (null != sharedPrefs) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status name; the filename and playlist id extras
	 * are added only when non-null, so receivers must allow for either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Populate the extras:
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistId)
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		// Broadcast the error:
		sendBroadcast(intent);
	}

}
