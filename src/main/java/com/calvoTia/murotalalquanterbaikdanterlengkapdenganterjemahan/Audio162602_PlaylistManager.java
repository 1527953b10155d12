/*
 * Runs playlist jobs in the background: loading a saved playlist, expanding the current playlist
 * from string-array resources, and saving it. Work arrives as intents whose action picks the job.
 * onHandleIntent handles them one at a time on the IntentService worker thread. CANCEL is also
 * caught in onStartCommand on the calling thread, so it can reach a running loader or expander.
 * The result is kept in the static currentPlaylist and announced by broadcast. Each status change
 * is written to private SharedPreferences, so other components can poll it through the static
 * getStatus helpers.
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

public class Audio162602_PlaylistManager extends IntentService {
	
	/**
	 * Shared by the LOAD, EXPAND and SAVE jobs: LOAD and EXPAND replace it on success, while
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy and onStartCommand read or change the job state from another
	 * thread than onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never reset, so after a CANCEL the rest of this instance's
	 * work is treated as cancelled.
	 */
	private volatile boolean cancelRequested;

	public Audio162602_PlaylistManager() {
		super("Audio162602_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio162602_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus, falling back to UNKNOWN when nothing has been
	 * stored yet; the stored text is turned back into the enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager", Context.MODE_PRIVATE);
		if(pref != null && pref.contains("STATUS")) {
			String ss = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(ss);
		}
		return s;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.LOADING ||
		       ps == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.SAVING ||
		       ps == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader running while the status is SAVING is left alone, so a save in progress is not
		// cut off when the service is destroyed.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// the loader is cancelled by switching its state
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		
		String action = intent.getAction();
		
		// LOAD job: with no MAX_AGE extra, a file older than 86400000 ms (one day) is not
		// accepted.
		if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// A null or empty filename fails at once as ERROR_LOADING, without creating a loader.
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist pl;
			pl = loadPlaylist(filename, maxAge);
			
			// Checked after the load returns, so a CANCEL that arrived during the load discards
			// even a playlist that loaded successfully.
			if(cancelRequested || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if(pl != null) {
				if(pl != null) {
					Intent bcast = new Intent();
					bcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio162602_PlaylistManager.setCurrentPlaylist(pl);
					bcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcast);
				}
			} else {
				Intent bcast = new Intent();
				bcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
				bcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcast);
			}
			
		} else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist plToExpand;
			
			// EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist.
			plToExpand = Audio162602_PlaylistManager.getCurrentPlaylist();
			
			if(plToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Kept before expanding, because currentPlaylist is replaced on success and error
			// broadcasts still need the original id.
			String plId = plToExpand.id;
			
			// Each of these is the id of a string-array resource passed to
			// resources.getStringArray; the extras default to 0.
			int filesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			boolean save;
			// An empty filename turns saving off, whatever SAVE_AFTER_EXPANDING says; a null
			// filename still reads the flag, and savePlaylist then ends in ERROR_SAVING.
			if("".equals(filename)) {
				save = false;
			} else {
				save = intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			Playlist pl = null;
			
			if(cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plToExpand.id);
				return;
			} else {
				final android.content.res.Resources resources = getResources();
				if(resources != null) {
					// The field is assigned before the expansion runs, so a CANCEL handled in
					// onStartCommand can call cancel on it.
					expander = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.title);
					if (cancelRequested) {
						// A cancel may have arrived before this expander was assigned
						expander.cancel();
					}
					if(expander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						
						pl = expander.expand(files, titles, descriptions, trackTypes).build();
					}	
				}
			}
			
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
				return;
			}
			
			// If the resources are null, pl stays null and this reports ERROR_EXPANDING.
			if(pl != null) {
				setStatus(PlaylistStatus.EXPANDED);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
			}
			
			if(pl != null) {
				Intent bcast = new Intent();
				bcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				Audio162602_PlaylistManager.setCurrentPlaylist(pl);
				bcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", pl.id);
				sendBroadcast(bcast);
				
				// Saving runs only after the EXPANDED broadcast, so the status moves from EXPANDED
				// to SAVING and then to SAVED or ERROR_SAVING.
				if(save) {
					savePlaylist(pl, filename);
				}
			}
			
		} else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
			savePlaylist(Audio162602_PlaylistManager.getCurrentPlaylist(), filename);
		} else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.action.CANCEL".equals(action)) {
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here, before the intent is queued, because a queued intent would
			// wait behind the job it is meant to stop. It is still passed to super, so it later
			// reaches the empty CANCEL branch in onHandleIntent.
			if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when loading succeeds and the file is fresh; every other outcome
	 * returns null and leaves a status behind.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less accepts any age. For example, with now = 1000000 and
					// timestamp = 900000, age = 100000, which is within 86400000, so the status is
					// FRESH. A timestamp later than now gives a negative age and the status STALE.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * A null playlist, a null or empty filename, and an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a successful save returns early.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if(pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, so onDestroy and CANCEL see this loader; onDestroy
			// skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if(loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcast = new Intent();
				bcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcast);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager", Context.MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor e = pref.edit();
			if(e != null) {
				e.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that usually follows is sent.
				e.commit();
			}
		}
	}
	
	/**
	 * The broadcast always carries the current status name, which tells receivers which job failed
	 * and how; the filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String plId) {
		Intent bcast = new Intent();
		bcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) 
			bcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
		if(plId != null) 
			bcast.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", plId);
		sendBroadcast(bcast);
	}

}
