/*
 * Loads, expands and saves one shared Playlist on the IntentService worker thread and reports each
 * outcome by broadcast. onHandleIntent runs LOAD, EXPAND and SAVE intents one at a time in arrival
 * order. LOAD and EXPAND replace the static current playlist, which SAVE and EXPAND then read. The
 * status field changes only through setStatus, which also persists it to private SharedPreferences
 * so the static readStatus helpers can query it from other components. CANCEL is acted on in
 * onStartCommand on the main thread, so it can flag the loader or expander the worker is busy
 * with.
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

public class Audio162553_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and outlives a destroyed service for as long as
     * the process lives; the service itself only writes it when a load or expansion succeeds.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError also copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the current load or save job so that CANCEL and onDestroy, running on the main thread,
	 * can mark it cancelled; savePlaylist replaces it too.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the preferences name and the "STATUS"
	 * key must match those written by setStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		
		prefs = context.getSharedPreferences(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager",
			Context.MODE_PRIVATE
		);
		
		if(null!=prefs) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
    static boolean isExpanding(final ContextWrapper context) {
    	return PlaylistStatus.EXPANDING == readStatus(context);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return PlaylistStatus.LOADING == status
    			|| PlaylistStatus.EXPANDING == status;
    }

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	public Audio162553_PlaylistManager() {
        super("Audio162553_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// The loader is left alone while saving, because savePlaylist reuses this field for its
    	// writer; the expander is cancelled whatever the status.
    	if(PlaylistStatus.SAVING != status) {
	    	if(null!=loader) {
		    	if(loader.isPending()
		    			|| loader.isRunning()) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
	    	}
    	}
    	if(null!=expander) {
    		if(expander.isPending()
    				|| expander.isRunning()) {
    			expander.cancel();
    		}
    	}
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	if(null!=intent) {
	    	final String action = intent.getAction();
    		// Handled here rather than in onHandleIntent because that method waits behind the busy
    		// worker; super still queues the intent, and onHandleIntent then does nothing with it.
    		if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.action.CANCEL".equals(action)) {
	    		cancelled = true;
	    		if(null!=loader) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if(null!=expander) {
	    			expander.cancel();
	    		}
	    		// stopSelf leads to onDestroy, which cancels the expander again if it is still
	    		// pending or running.
	    		stopSelf();
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
        		// The default maximum age is 86400000 ms, that is 24 hours.
        		final long maxAgeMillis = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (null==filename || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Cancellation is checked only after loadPlaylist returns; a flag on the
	                // service, the loader or the expander is enough to report CANCELLED_LOADING
	                // instead of any result.
	                if(cancelled
	                		|| (null!=loader && loader.isCancelled())
	                		|| (null!=expander && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
	                } else {
		                // The STATUS extra says why: STALE, NOT_FOUND or ERROR_LOADING.
		                if (null==playlist) {
		                	Intent broadcast = new Intent();
		                	broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                	broadcast.putExtra(
		                		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
		                		status.name()
		                	);
		                	broadcast.putExtra(
		                		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
		                		filename
		                	);
		                	sendBroadcast(broadcast);
		                } else {
		                	if(null!=playlist) {
			                	Intent broadcast = new Intent();
			                	broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                	// Published before the broadcast so receivers can read it at once
			                	// through getCurrentPlaylist.
			                	currentPlaylist = playlist;
			                	broadcast.putExtra(
			                		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
			                		filename
			                	);
			                	sendBroadcast(broadcast);
		                	}
		                }
	                }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A snapshot: the rest of this branch uses this reference even if currentPlaylist
            	// changes.
            	final Playlist playlist = currentPlaylist;
            	final String playlistId;
            	Playlist expandedPlaylist = null;
            	if(null!=playlist) {
	    			playlistId = playlist.id;
	            	// All four resource ids are expected in the intent, since each is passed to
	            	// getStringArray; the default of 0 names no resource.
	            	final int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int typesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	final String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
	            	// An empty filename disables saving, but a null one does not: with the flag
	            	// set and no FILENAME extra, the test passes and savePlaylist then reports
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding =
	            		!"".equals(filename)
	            		&& intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	final Resources resources;
            		
            		// Kept so the reporting below knows the error was already broadcast and does
            		// not send a second one.
            		final boolean cancelledBeforeExpanding = cancelled;
            		if(cancelledBeforeExpanding) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
	            	} else if(null!=playlist) {
	            		if(null!=(resources = getResources())) {
	            			// Stored in the field before expanding so that a CANCEL handled in
	            			// onStartCommand can reach it.
	            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	            			if (cancelled) {
	            				// A cancel may have arrived before this expander was assigned
	            				expander.cancel();
	            			}
		            		if(null!=expander) {
			            		final String[] files = resources.getStringArray(filesResId);
			            		final String[] titles = resources.getStringArray(titlesResId);
			            		final String[] descriptions =  resources.getStringArray(descriptionsResId);
			            		final String[] trackTypes =  resources.getStringArray(typesResId);
			            		// The playlist's metadata is copied onto the expander, so the
			            		// built playlist keeps the original title, description, author and
			            		// image.
			            		expander.title = playlist.title;
			            		expander.description = playlist.description;
			            		expander.author = playlist.author;
			            		expander.image = playlist.image;
			            		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		            		}
	            		}
	            	}
		            // Outcomes are tried in this order: an early cancel, a cancel during
		            // expansion, no result, then success.
		            if(cancelledBeforeExpanding) {
		            	// Already reported as cancelled above.
		            } else if(null!=expander && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
		            } else if (null==expandedPlaylist) {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
		            } else {
                    	setStatus(PlaylistStatus.EXPANDED);
		            	if(null!=expandedPlaylist) {
		                	Intent broadcast = new Intent();
		                	broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Replaced before the optional save below, so the file receives the
		                	// expanded playlist.
		                	currentPlaylist = expandedPlaylist;
		                	broadcast.putExtra(
		                		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
		                		expandedPlaylist.id
		                	);
		                	sendBroadcast(broadcast);
		            	}
		            	if(saveAfterExpanding) {
		            		savePlaylist(expandedPlaylist, filename);
		            	}
		            }
            	} else {
                	// With no current playlist there is nothing to expand, and the error carries
                	// neither a filename nor an id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		// Saves whatever playlist is current when this intent is handled, which may be the
        		// result of an earlier LOAD or EXPAND.
        		savePlaylist(currentPlaylist, intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME"));
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it loaded and is fresh; otherwise it returns null, and the
     * status tells the caller why, except after a cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
		if(null!=loader) {
	      	try {
	      		// Taken before loading so the time spent reading does not count toward the age.
	      		final long now = System.currentTimeMillis();
				loader.load(this, filename);
	            // A cancel returns without touching the status, so it stays LOADING.
	            if (loader.isCancelled()
	            		|| loader.hasFailed()) {
	            	if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	        	    return null;
	            }
		        // For example, with the default maximum of 86400000 and a timestamp 25 hours old,
		        // age is 90000000, which is over the limit, so the status is STALE and null is
		        // returned. A negative age, meaning a timestamp in the future, is also stale. A
		        // maximum of zero or less turns the check off.
		        final long age = (now - loader.timestamp);
		        if(maxAgeMillis > 0
		        		&& (age < 0
		        			|| age > maxAgeMillis)) {
		        	setStatus(PlaylistStatus.STALE);
		        } else {
	                playlist = loader.getPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
		        }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
    }
    
    /**
     * Needs a playlist and a non-empty filename; otherwise it reports ERROR_SAVING with the
     * filename as given.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if(null==playlist
    			|| null==filename
    			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
	        setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field with a writer for this playlist, so a CANCEL arriving now
    		// marks this writer; the SAVING status keeps onDestroy from doing the same.
    		loader = new Playlist.PlaylistLoader(playlist);
        	
        	if(null!=loader) {
        		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		        	final Intent broadcast = new Intent();
		        	broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        	broadcast.putExtra(
		        		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
		        		filename
		        	);
		        	sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
				}
			}
    	}
    }
    
    /**
     * The STATUS extra comes from the current status field, so every caller sets the status first;
     * the filename and id extras are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
    	final Intent broadcast = new Intent();
    	broadcast.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.ERROR");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(
    		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS",
    		status.name()
    	);
    	if(null!=filename) {
    		broadcast.putExtra(
    			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
    			filename
    		);
    	}
    	if(null!=playlistId) {
    		broadcast.putExtra(
    			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID",
    			playlistId
    		);
    	}
    	sendBroadcast(broadcast);
    }
    
	/**
     * @param status the status to set
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first, then the value is persisted; commit writes synchronously, so
        // once this returns, readStatus in another component sees the new value.
        this.status = status;

		SharedPreferences prefs = null;
		
		prefs = getSharedPreferences(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager",
			Context.MODE_PRIVATE
		);
		
		if(null!=prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if(null!=editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
