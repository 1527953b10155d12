/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a broadcast that carries filename, playlist id or status extras. The static currentPlaylist
 * holds the result of the last successful load or expand, and it is the input that the expand and
 * save actions work on. Each step writes its PlaylistStatus both to a volatile field and to a
 * private SharedPreferences key, so other components can poll it through the static read helpers.
 * A CANCEL intent is caught in onStartCommand on the main thread, so it can flag the running
 * loader or expander while onHandleIntent is still busy.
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

public class Audio162612_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared by every instance of the service and outlives onDestroy for as long as
   * the process lives; only a successful load or expand, or setCurrentPlaylist, replaces it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Holds the loader of the current load or save, so that onStartCommand and onDestroy can mark it
   * CANCELLED from the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared here. The load path checks it after loading, and
   * the expand path checks it before and after creating the expander.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; error broadcasts read it to fill their STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio162612_PlaylistManager()
  {
    super("Audio162612_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * The helpers below read the persisted status, not the field. A status such as LOADING stays
   * stored until the next setStatus call, even if the service has stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet. The stored text is turned back into a
   * constant with valueOf, and only setStatus writes that key, always with a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager", Context.MODE_PRIVATE);
    if((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public void onCreate()
  {
    super.onCreate();
  }
  
  public void onDestroy()
  {
    // A running save is left to finish; loading and expanding are stopped.
    if((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isPending()) || (this.playlistStore.isRunning()))) {
      this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // The expander is cancelled whatever the status is.
    if((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent)
  {
    if(intent == null) {
      return;
    }
    
    String action = intent.getAction();
    if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
      // The default maximum age is 86400000 ms, which is 24 hours; loadPlaylist treats zero or a
      // negative value as no limit.
      long maxAge = intent.getLongExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // Without a filename nothing is loaded. The error broadcast carries the null or empty
      // filename and the status ERROR_LOADING.
      if((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      Playlist playlistLoaded = loadPlaylist(filename, maxAge);
      // Cancellation is checked only after loadPlaylist returns, so a playlist read before the
      // cancel arrived is thrown away and currentPlaylist stays as it was.
      if((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if(playlistLoaded == null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
        broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
      } else if(playlistLoaded != null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before the broadcast is sent, so a receiver that calls
        // getCurrentPlaylist sees the new playlist.
        currentPlaylist = playlistLoaded;
        broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
      }
    } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // A local snapshot of the static field, so a setCurrentPlaylist call during the expand does
      // not change the playlist being expanded.
      Playlist playlistToExpand = currentPlaylist;
      if(playlistToExpand != null) {
        String playlistId = playlistToExpand.id;
        // Each missing resource-id extra becomes 0, which is not a valid resource id, so
        // getStringArray would throw Resources.NotFoundException; callers must pass all four ids.
        int filesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
        // Saving happens only if the SAVE_AFTER_EXPANDING extra is true and the filename is not
        // "". A null filename still passes this test and then makes savePlaylist report
        // ERROR_SAVING.
        boolean saveAfterExpanding = ("".equals(filename) == false) && (intent.getBooleanExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        if(this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        } else if(playlistToExpand != null) {
          Resources resources = getResources();
          if(resources != null) {
            // The expander takes the id and title through its constructor; author, image,
            // description and info are copied onto it before expand runs.
            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
            if (this.cancelled) {
                // A cancel may have arrived before this expander was assigned
                this.expander.cancel();
            }
            if(this.expander != null) {
              String[] filenames = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.author = playlistToExpand.author;
              this.expander.image = playlistToExpand.image;
              this.expander.description = playlistToExpand.description;
              this.expander.info = playlistToExpand.info;
              expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
            }
          }
        }
        
        // The expand succeeds only if the expander was not cancelled and produced a playlist. A
        // null getResources result leaves expandedPlaylist null, which leads to ERROR_EXPANDING.
        if((this.expander == null) || (this.expander.isCancelled() == false)) {
          if(expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            Intent broadcastIntent;
            if(expandedPlaylist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }
            // Saving runs inside the same intent. The stored status then moves from EXPANDED to
            // SAVING, and ends as SAVED or ERROR_SAVING.
            if(saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        // No current playlist exists, so there is nothing to expand. The error broadcast carries
        // neither a filename nor a playlist id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME");
      // Saves whatever currentPlaylist holds at this moment; a null playlist or filename makes
      // savePlaylist report ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
    } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.action.CANCEL".equals(action)) return;
  }
  
  /**
   * Returns a playlist only if the load was not cancelled, did not fail and is fresh enough. For
   * example, with maxAge 86400000 and a file timestamp 25 hours old, diff is 90000000, which is
   * more than maxAge, so the status becomes STALE and the method returns null. A timestamp in the
   * future gives a negative diff, which also counts as stale.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist loadedPlaylist = null;
    this.playlistStore = new Playlist.PlaylistLoader();
    if(this.playlistStore != null) {
      try
      {
        // The time is taken before loading, so the time spent reading the file is not counted as
        // age.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        // After a cancel no status is set here, so it stays LOADING until onHandleIntent sets
        // CANCELLED_LOADING.
        if(this.playlistStore.isCancelled() == false) {
          if(this.playlistStore.hasFailed() == false) {
            long lastModifiedMillis = this.playlistStore.timestamp;
            long diff = now - lastModifiedMillis;
            if((maxAge > 0L) && ((diff < 0L) || (diff > maxAge))) {
              setStatus(PlaylistStatus.STALE);
            } else {
              loadedPlaylist = this.playlistStore.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      } catch(FileNotFoundException exception) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException exception) {
        exception.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      } 
    }
    return loadedPlaylist;
  }
  
  private void savePlaylist(Playlist playlistToSave, String filename)
  {
    if((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    // Replacing playlistStore lets a CANCEL mark the save loader. onDestroy leaves it alone while
    // the status is SAVING.
    this.playlistStore = new Playlist.PlaylistLoader(playlistToSave);
    if(this.playlistStore == null) {
      return;
    }
    
    try
    {
      this.playlistStore.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(intent);
    } catch(IOException exception) {
      exception.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } 
  }
  
  /**
   * commit writes synchronously, so a readStatus call made after this returns already sees the new
   * value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra carries the current status, so one error action can tell load, expand, save
   * and cancel failures apart. The filename and playlist id extras are added only when they are
   * not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS", this.status.name());
    if(filename != null) {
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", filename);
    }
    if(playlistId != null) {
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
  
  /**
   * Runs on the main thread before IntentService queues the intent, so a cancel reaches loaders
   * that are already running. The CANCEL intent is still passed to super, and onHandleIntent
   * ignores it. stopSelf ends the service, which leads to onDestroy.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null) {
      String action = intent.getAction();
      if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if(this.playlistStore != null) {
          this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
