/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by binding to AudioService and sending it play, pause,
 * stop, previous and next intents. Playback changes come back as service broadcasts to
 * AudioServiceReceiver, while Audio162613_PlaylistManager loads, expands and saves the list in the
 * background and reports to PlaylistManagerReceiver, which swaps the new list into the shared
 * playlist field and hands it to the service. Long-press menus start the ringtone flow
 * (write-settings screen, then storage permission, then SetRingtoneService), sharing, cache
 * actions and a two-step track info dialog (progress dialog 3, then info dialog 2). Shuffle and
 * repeat modes live in one preferences file and are reapplied to every new playlist. onStart binds
 * the service and registers the receivers, and onStop saves the list, unbinds and unregisters
 * them, so each start is paired with a stop.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * A simple audio list player.
 */
public class Audio162613 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Lower-cases the literal "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean logEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /** Color used for toolbar, if not default. */
    private int toolbarColor;
    /** Theme color used when building the share text. */
    int themeColor = -1;
    /**
     * Holds the last text given to setTrackTitle, even when the title view could not be found; it
     * is saved under "StatusText", restored in onCreate, and compared with the no_track string by
     * the broadcast receiver before the title is cleared.
     */
    private String statusText;
    
    /**
     * Background task that reconciles cache entries with the playlist; onStop cancels it and drops
     * the reference so a result cannot arrive after the activity stops.
     */
    private Audio162613.CacheSyncTask cacheSyncTask;
    
    /** Code to be used for the pending request. */
    private int pendingRequestCode = -1;
    /** Argument to be used for the pending request. */
    private int pendingTrackIndex = -1;
    /** View used for the Track Info dialog. */
    private View trackInfoView;
    /** Scroll position used for track info. */
    int trackInfoScrollY;
    /** Title string used for track info. */
    String trackInfoTitle;
    /** Album string used for track info. */
    String trackInfoAlbum;
    /** Artist string used for track info. */
    String trackInfoArtist;
    /** Year string used for track info. */
    String trackInfoYear;
    /** ShoutCast string used for track info. */
    String trackInfoShoutcast;
    /** Description string used for track info. */
    String trackInfoDescription;
    /** Item currently used for track info. */
    AudioItem trackInfoItem;
    /** Task used for getting track info; may be cancelled. */
    TrackInfoTask trackInfoTask;
    /** Flag indicating whether we are showing track info. */
    boolean showingTrackInfo;
    /** Uri for which live stream metadata is not fetched again. */
    volatile String lastBadHtml;
    /** True once binding to the audio service has been requested. */
    private boolean serviceStarted = false;
    /** Reference to service once we are bound. */
    private AudioService audioService;
    /** Reference to service for the cache once we are bound. */
    private AudioCacheService cacheService;
    /** True if bound to the cache service. */
    private boolean cacheServiceBound;
    /** True if playlist can be expanded. */
    private boolean playlistExpandable;
    /** True if we've set a flag to refresh things when service connects. */
    private boolean refreshOnConnect;
    /** True if we are retaining instance. */
    private boolean retainingInstance;
    
    /**
     * Receives broadcasts from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts and unregistered and set to
     * null in onStop; the null check in onStart is what stops a second registration within one
     * start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Receives the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts;
     * its lifetime follows onStart and onStop like the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /** List view used for the tracks. */
    protected RecyclerView playlistView;
    /**
     * Shared by savePlaybackState, which reads the first completely visible row, and refreshList,
     * which scrolls back to the row saved under "listIndex".
     */
    protected LinearLayoutManager layoutManager;
    
    // Action bar
    /** Refresh item. */
    private MenuItem refreshMenuItem;
    /** True if we need to start progress animation when action item ready. */
    private boolean progressPending;
    /** Flag indicating if we need refresh action. */
    private boolean needRefreshAction;
    
    /** List of songs. */
    private Playlist playlist;

    /** Cache handle. */
    private CacheHandle cacheHelper;
    
    /** Seekbar used to display time progress for current track. */
    private SeekBar seekBar;
    /** TextView used to display current time value for current track. */
    private TextView currentTimeView;
    /** TextView used to display total time value for current track. */
    private TextView totalTimeView;
    /** TextView used for track title. */
    private TextView trackTitleView;
    /** Button used for play. */
    private ImageButton playButton;
    /** Button used for pause. */
    private ImageButton pauseButton;
    
    /** Type of player. */
    private PlayerType playerType = PlayerType.STREAM;
    
    /** Toast used for showing messages. Keep reference to more easily clear old message. */
    private Toast toast = null;
    
    /** Color used for controls. */
    private int textColor = -536870913;
    /** Color used for repeat/shuffle indicators. */
    private int iconColor = -536870913;
    
    /** Used for binding to the service. */
    private boolean serviceBound = false;

    /** flag to enable or disable the ringtone menu */
    private boolean ringtoneMenuEnabled = true;

    /** flag to enable or disable the notification sound menu */
    private boolean notificationMenuEnabled = true;

    /** flag to enable or disable the alarm sound menu */
    private boolean alarmMenuEnabled = true;

    /** flag to enable or disable the share menu */
    private boolean shareMenuEnabled = true;
    
    /** flag to hide or show share action */
    private boolean shareActionVisible = true;
    
    /** Flag used to alternate the indicator text on pause. */
    private boolean blinkVisible = false;
    
    /** Handler used to post UI updates. */
    private final Handler handler = new Handler();

    /** Display rotation at creation time. */
    private int lastRotation = -1;

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Reconciles the activity's playlist with the one the service already holds: an empty
        // service gets ours, a matching service list replaces ours so both sides share one object,
        // and a different service list is left alone. startIndex 0 and autoplay off are set in
        // both handover cases so that binding alone never starts playback.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires the binder to be a ServiceBinder whose serviceReference yields an
            // AudioService; any other binder throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs only after audioService is assigned, because updateSeekBar reads the service to
            // decide whether the bar is enabled and which button to show.
            updateSeekBar();
            // Restores the paused-time blinking after rotation or return, matching what the Paused
            // broadcast does; it applies only when the service holds a list that matches ours.
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                } 
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist means nothing is loaded there yet, so the local
                // list is handed over as the service's list.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Don't automatically start playing just because we are
                    // binding the service; just show the current playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
               } else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's object keeps its current index and playback state
                    // visible in the rows; the adapter is repointed so it draws the same object
                    // the service changes.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    // Don't automatically start playing just because we are
                    // binding the service; just show the current playlist.
                    audioService.setAutoPlay(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
               }
                // When the flag is set, track 0 starts once and the flag is cleared so that a
                // later reconnect does not restart playback.
                if (refreshOnConnect) {
                   playTrackAt(0);
                   refreshOnConnect = false;
                }
            }
            // getShuffleMode and getRepeatMode read the preferences first, so the indicators show
            // the saved modes rather than whatever the service list carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStart binds again only when both serviceBound and
            // serviceStarted are false, and playTrackAt binds whenever serviceBound is false.
            serviceBound = false;
        }
    };
    
    /** Defines callbacks for service binding, passed to bindService(). */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder contract as the player connection: the binder must be a ServiceBinder
            // whose reference yields an AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Tell the service to load the cache.
            cacheService.requestLoad("Audio162613_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheHelper is dropped together with the flag so no cache handle from the lost
            // connection stays in use.
            cacheServiceBound = false;
            cacheHelper = null;
        }
       
    };

    /** Blinks the current time while playback is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view: starting with blinkVisible false, the first tick
        // hides the text and the second shows it again. stopBlinker makes the view visible but
        // leaves the flag as it is.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }});

    /**
     * Below API 23 (M) write access to system settings needs no runtime grant, so the answer is
     * true; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Get the text to display for what we are listening to.
     * 
     * @param item The item to display for.
     * 
     * @return The text.
     */
    private String getNowPlayingText(AudioItem item) {
        // Example: title "A", artist "B" and year "2000" give "A (B, 2000)". With no title the uri
        // is used. A non-empty result is wrapped in the listening_to string.
        String nowPlaying = ""; 
        
        // A null item gives an empty string, which makes the method return "" rather than a
        // formatted line.
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0); 
                boolean hasAlbum = (album != null) && (album.length() > 0); 
                boolean hasYear = (year != null) && (year.length() > 0); 
                
                nowPlaying = title;
                
                // Only present parts are joined with ", ": title "A" with album "C" and year
                // "1999" but no artist gives "A (C, 1999)"; with none of the three the title
                // stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) nowPlaying += ", " + album;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    
                    nowPlaying += ")";
                }
                
                // Remote items get their url appended after a space, so the shared text carries a
                // link to the source.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.url;
                }
                
            } else {
                String uri = item.url;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.url;
                }
            }
        }
        
        // Callers treat an empty result as "nothing known" and fall back to a text built from the
        // theme name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Check if needed permissions are available and set the item as a ringtone.
     * 
     * @param code      The request code: 1 = ringtone; 2 = notification; 3 = alarm.
     * @param index     The index of the item to set.
     */
    private void checkStoragePermissionAndSetRingtone(int code, int index) {
        this.pendingRequestCode = code;
        this.pendingTrackIndex = index;

        // pendingRequestCode and pendingTrackIndex are set before any prompt, because the
        // rationale dialog and onRequestPermissionsResult read them later. Every path that ends
        // without setting the ringtone resets both to -1.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user denied once before, a rationale dialog is shown first; its OK button
            // asks again with pendingRequestCode, and its cancel paths clear both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we're asking for the permission and ask again.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode (1, 2 or 3) doubles as the permission request
                                // code, so onRequestPermissionsResult can map it back to the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio162613.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Audio162613.this.pendingRequestCode = -1;
                                Audio162613.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio162613.this.pendingRequestCode = -1;
                        Audio162613.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The result will be provided by the callback.
                ActivityCompat.requestPermissions(Audio162613.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // The menu codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM (value 4). Any other code sets nothing but
            // still clears the pending fields below.
            switch (code) {
            case 1:
                setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            // We already have permission.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Load playlist from file; this could take a while, so we let a background service do it.
     * 
     * @param  maxAgeMillisecs  The maximum age of the file.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager runs as a started service; its answer arrives later as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to playlistReceiver, which installs the list or falls back
        // to expandPlaylist. A maxAgeMillisecs of 0 comes from onCreate when a track info dialog
        // is showing or pending.
        Intent msgIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.action.LOAD", null, 
                this, Audio162613_PlaylistManager.class);
        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162613_playlist.json");
        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(msgIntent);
    }

    /**
     * Show the given item and metadata in the Track Info dialog.
     * 
     * @param item The item to display.
     * @param metadata The metadata to display.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing the task and item first means a cancel of the progress dialog no longer has a
        // task to stop, and onSaveInstanceState no longer stores a pending fetch.
        trackInfoTask = null;
        trackInfoItem =  null;
        if (handler != null) {
            // The handler was created with the activity on its main thread, so posting here moves
            // the dialog work onto that thread whichever thread the fetch callback ran on.
            handler.post(new Runnable() {
                public void run() {
                    // Dismisses and forgets the "getting track info" progress dialog so that the
                    // next showDialog(3) builds a new one and onPrepareDialog runs again.
                    removeDialog(3);
                    
                    String lineSeparator = System.getProperty("line.separator");
                    // Compared by identity with TrackMetadata.empty(); null or the empty instance
                    // means no stream data, so the dialog shows the item title only and the stream
                    // block stays hidden.
                    if ((metadata == null) || (metadata ==  TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title "X" the title becomes the item title, two line
                        // separators, then "X", so the dialog shows the current song under the
                        // station name.
                        if (metadata.getSongTitle().length() > 0) {  
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online.
                        String statusStr = (metadata.online != 0) ? 
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);  
                        trackInfoShoutcast = 
                                statusStr + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows for every dialog built by this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a restored dialog uses a non-zero saved
                    // scroll.
                    trackInfoScrollY = 0;
                    
                    // Show the dialog. 
                    showingTrackInfo = true;
                    showDialog(2);
    
                    // Remembers a stream whose metadata could not be read, so the next info
                    // request for the same url skips the network fetch: stream U fails once,
                    // lastBadHtml becomes U, and the next request for U goes straight to
                    // showTrackInfo with empty metadata.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && hasNewLastBadHtml(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });    
        }
    }

    /**
     * Check whether metadata should be fetched for the given uri.
     *
     * @param uri The uri to check.
     *
     * @return True if the uri is set and differs from the last bad one.
     */
    private boolean hasNewLastBadHtml(String uri) {
        // A null uri returns false, so an item without a url is never fetched and is treated like
        // a known bad stream.
        return uri != null && !uri.equals(lastBadHtml);
    }
    
    /**
     * Set the shuffle mode. This will update the playlist and the indicator. If the playback service is running
     * it will also update the service playlist.
     * 
     * @param newShuffleMode The new mode.
     * @param message An optional message to be displayed as a toast. Can be null or empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        // The local list is updated first so the later hasSameOrder check compares the service
        // list with the freshly shuffled local order.
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Both lists get the new mode because the service may hold its own list object when it
        // plays a different or restored playlist.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist in the same order as ours is not shuffled a second time;
                // with no local playlist, or different tracks, it is shuffled here.
                if ((playlist == null) || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator follows the requested mode directly rather than rereading the preferences.
        updateShuffleIndicator(newShuffleMode);

        // The enum name is stored under "PLAYLIST_MODE"; getShuffleMode reads it back with
        // valueOf, so the stored text must stay a valid ShuffleMode name. commit writes
        // synchronously, so the next read sees it.
        SharedPreferences prefs =
                getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        
        // The menu paths pass null and the shuffle button passes a message, so only the button
        // shows a toast.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }
    
    /**
     * Update the shuffle indicator based on the current shuffle mode.
     * 
     * @param shuffleMode   Shuffle mode being used.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any other mode reset the drawable and use the inactive iconColor; SHUFFLE
        // keeps the current drawable and tints it with textColor to mark it active.
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
               indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
                indicatorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
               indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Set the repeat mode. This will update the playlist and the indicator. If the playback service is running
     * it will also update the service.
     * 
     * @param newRepeatMode The new mode.
     * @param message An optional message to be displayed as a toast. Can be null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        // The service is told first so a running player uses the new mode at its next track
        // change; the local list gets it too for when it is handed over later.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIndicator(newRepeatMode);

        // Stored under "REPEAT_MODE" as the enum name, which getRepeatMode parses with valueOf.
        SharedPreferences prefs =
                getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Update the repeat indicator based on the current repeat mode.
     * 
     * @param repeatMode The repeat mode we are using.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat icon in iconColor; ONE_TRACK switches to the repeat-one icon
        // in textColor; ALL_TRACKS uses the plain icon and ends with a textColor tint in SRC_IN
        // mode, because the later setColorFilter call replaces the earlier one.
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
            case OFF:
               indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicatorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicatorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
               indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Show a toast with the given text.
     * 
     * @param text The text to show. Can be empty or null.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // Reuse a single toast to avoid having a stack of toasts.
            if (toast == null) {
                // The toast is created once with empty text and reused, so a new message replaces
                // the old one instead of queueing behind it.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            } 
            
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * textSwatch -1 means no swatch was supplied: textColor is then taken from the toolbar theme's
     * primary color, and if the theme attribute is missing (id 0) the previous textColor stays.
     * iconColor starts as textColor and is replaced by the theme's inactive variant of it when the
     * attribute exists.
     */
    private void applyThemeColors(int textSwatch) {
        if (textSwatch == -1) {
            int textColorAttrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (textColorAttrId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, textColorAttrId));
            }
        } else {
            textColor = textSwatch;
        }
        
        iconColor = textColor;
        
        // Get a color that matches the toolbar theme, if possible
        int baseColorAttrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (baseColorAttrId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, baseColorAttrId), textColor);
        }
        
        // Each view is looked up fresh, so this works both from onCreate after the controls stub
        // is inflated and later from onToolbarSwatchReady.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Both indicators get iconColor here; the active-mode color is applied only when
        // updateShuffleIndicator or updateRepeatIndicator runs again.
        ImageView imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
   }
    
    /**
     * Set the item at the given position as a ringtone.
     * 
     * @param index The index of the item.
     * @param type  The ringtone type to set.
     */
    private void setItemAsRingtone(int index, int type) {
        // Only MEDIA_MOUNTED counts as writable; any other storage state stops the request with a
        // toast that names the ringtone type.
        String status = Environment.getExternalStorageState();
        boolean externalStorageWriteable = Environment.MEDIA_MOUNTED.equals(status);

        if (externalStorageWriteable == false) {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
                    Toast.LENGTH_LONG).show();
        } else {
            // Checks run in order: playlist exists, index valid, item found, item not a live
            // stream, and for TYPE_RINGTONE a phone device. Only when all pass is
            // SetRingtoneService started with the item, the playlist folder and the type; its
            // result comes back to ringtoneReceiver.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // This item must not be a live stream.
                    if (item.type.isLiveStream() == false) {
                        // Devices without telephony cannot take a ringtone, but notification and
                        // alarm sounds are still allowed on them.
                        if ((isPhoneDevice() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(msgIntent);
                        }
                    } else {
                        Toast.makeText(this, 
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
                            Toast.LENGTH_LONG).show();
                   }
                } else {
                    Toast.makeText(this, 
                        R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG).show();
               }
            } else {
                Toast.makeText(this, 
                    R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
           }
        }
    }

    /**
     * Get the display name of a ringtone type.
     *
     * @param type The ringtone type: 1 = ringtone; 2 = notification; 4 = alarm.
     *
     * @return The name.
     */
    private String getRingtoneTypeName(int type) {
        // A value other than the three RingtoneManager types throws IllegalArgumentException.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    
    /**
     * Is this a phone?
     * @return  True if it is.
     */
    private boolean isPhoneDevice() {
        // A missing TelephonyManager is treated as a phone; only an explicit PHONE_TYPE_NONE
        // answer returns false.
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            isPhone = false;
        }
        
        return isPhone;
    }

    /**
     * Display a dialog asking for permissions
     *
     * @param message  The message to be displayed
     * @param dialogListener The listener for positive or negative responses
     * @param cancelListener The listener for cancellations
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener dialogListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it must switch on the button id it is given; a
        // back-press or outside tap goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, dialogListener)
            .setNegativeButton(android.R.string.cancel, dialogListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Ask user for permission to write settings before changing a ringtone.
     *
     * @param code  The code to assign to the permissions request.
     * @param index  The index of the item to set.
     */
    private void requestWriteSettingsThenRing(int code, int index) {
        // The code and index are stored before the dialog, because the settings screen's result
        // arrives in onActivityResult with request code 50 and needs them to continue.
        this.pendingRequestCode = code;
        this.pendingTrackIndex = index;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the system screen where the user can allow this package to modify
                        // system settings; the package uri limits it to this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        Audio162613.this.pendingRequestCode = -1;
                        Audio162613.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio162613.this.pendingRequestCode = -1;
                Audio162613.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                dialogListener, cancelListener);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen: if access is now granted and both pending
        // values are set, the flow moves on to the storage permission check; if not, the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes go to the parent activity unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Hands the local playlist to the service and asks it to play the local current index,
            // or 0 without a playlist. Nothing happens until the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent msgIntent = new Intent(audioService.getPlayAction(), null, 
                        this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
                    msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(msgIntent);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getPauseAction(), null, 
                        this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, 
                        this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.prev) {
                // While the service holds our list, previous and next go through the service so
                // that playback moves; otherwise only the local selection moves and the rows are
                // redrawn.
                if (isCurrentPlaylistPlaying()) {
                    Intent msgIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent msgIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between exactly two states.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
           } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                // Cycle from None -> Single -> All -> None
                switch (repeatMode) {
                // Each step stores the new mode and shows a toast naming it.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Handle long press on list items.
     *
     * @param item  A menu item.
     *
     * @return  True if event is handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position and the group id selects the action, as set
        // up by onCreateContextMenu, which adds groups 1, 2, 3, 4 and 6.
        boolean handled = true;

        int index = item.getItemId();
        // An id of -1 carries no track position, so the item goes to the parent handler.
        if (index != -1) {
            int groupId = item.getGroupId();
            switch(groupId) {
                case 1: { // Set as ringtone
                    // The enable flags are checked again here, so disabling a menu stops the
                    // action even if its item is still on screen.
                    if (ringtoneMenuEnabled == false) break;
                    
                    // The write-settings grant is obtained first; only then is the storage
                    // permission checked and the ringtone set.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetRingtone(1, index);
                    } else {
                        requestWriteSettingsThenRing(1, index);
                    }
                    break;
                }
                case 2: { // Set as notification
                    if (notificationMenuEnabled == false) break;
                    
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetRingtone(2, index);
                    } else {
                        requestWriteSettingsThenRing(2, index);
                    }
                    break;
                }    
                case 3: { // Set as alarm
                    if (alarmMenuEnabled == false) break;
                    
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetRingtone(3, index);
                    } else {
                        requestWriteSettingsThenRing(3, index);
                    }
                    break;
                }    
                case 4: { // Share
                    if (shareMenuEnabled == false) break;
                    
                    String shareText = "";
                    Intent shareIntent = null;
 
                    // Shares one track's now-playing text; if it is empty the text falls back to
                    // listening_to with the theme name. No share intent is started when the
                    // playlist or item is missing.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                         if (audioItem != null) {
                            shareText = getNowPlayingText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                            }
                            
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
    
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, 
                                R.string.error_could_not_get_selected_item, 
                                Toast.LENGTH_LONG).show();
                       }
                    } else {
                        Toast.makeText(this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                   }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                } 
                // Shows the progress dialog; onPrepareDialog(3) reads trackInfoItem and starts the
                // fetch, so the item must be set before showDialog.
                case 6: { // Track Info
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) { 
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Only cacheable, non-live items can be downloaded. A bound cache service is
                // called directly; otherwise the DOWNLOAD intent starts AudioCacheService with the
                // url and an autoplay flag of true.
                case 11: { // download start
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) { 
                            if (audioItem.isCacheable() && (audioItem.type.isLiveStream() == false)) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent msgIntent = new Intent(
                                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, 
                                                    getApplicationContext(), AudioCacheService.class);
                                    msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                    startService(msgIntent);
                                }
                                
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                // Same path as download start but with the last flag false, and the intent's
                // autoplay extra false.
                case 12: { // download pause
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) { 
                            if (audioItem.isCacheable() && (audioItem.type.isLiveStream() == false)) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent msgIntent = new Intent(
                                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, 
                                                    getApplicationContext(), AudioCacheService.class);
                                    msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                    startService(msgIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one the request is ignored.
                case 13: { // download stop
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (cacheService != null) {
                            if (audioItem != null) { 
                                cacheService.cancelDownload(audioItem.url);
                            }
                       }
                    }
                    break;
                }
                // Start and resume share the same path: playTrackAt sets the index and asks the
                // service to play it.
                case 14: { // Start playing
                    playTrackAt(index);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: { // Resume playing
                    playTrackAt(index);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break; 
                }
                // Pause is sent only when the service holds a list that matches ours and the
                // long-pressed row is its current track, so pausing another row does not touch
                // playback.
                case 16: { // Pause playing
                    boolean playerStarted = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(index)) {
                            playerStarted = true;
                        }
                    }

                    if (playerStarted) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent msgIntent = new Intent(
                                audioService.getPauseAction(), null, this, 
                                audioService.getClass());
                        startService(msgIntent);
                    }
                    break;
                }
                // Same guard as pause; startIndex and autoplay are reset before the stop intent.
                case 17: { // Stop playing
                    // Don't do anything if we are not currently playing
                    // the requested item in the service!
                    boolean playerStarted = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(index)) {
                            playerStarted = true;
                        }
                    }

                    if (playerStarted) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent msgIntent = new Intent(
                                audioService.getStopAction(), null, this, 
                                audioService.getClass());
                        startService(msgIntent);
                    }
                    break;
                }
                // Rewinds the item: if it is the current service track the player seeks to 0, and
                // with a bound cache service the saved progress for its uri is set to 0. Rows are
                // redrawn only when at least one of these happened.
                case 18: { // Reset state
                    boolean playerStarted = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(index)) {
                            playerStarted = true;
                        }
                    }
                    
                    boolean changed = false;
                    if (playerStarted) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }
                    
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Removes the cached file through the bound service, or through a DELETE intent to
                // AudioCacheService when not bound.
                case 19: { // Delete from cache
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent msgIntent = new Intent(
                                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, 
                                                getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;
                }
                
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    /***********************************************
     * Activity lifecycle methods
     ***********************************************/

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162613_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Setup order matters: the controls stub is inflated before listeners are attached, the
     * RecyclerView is configured before any refreshList, saved state is restored before the
     * playlist source is chosen, and theme colors come last so every control already exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio162613_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Click listeners for the control buttons.
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
            // their visibility later; prev, next, shuffle and repeat are only wired to onClick.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton)findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton ffButton = (ImageButton)findViewById(R.id.next);
        if (ffButton != null) {
            ffButton.setOnClickListener(this);
        }
        ImageButton rewindButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the calls that follow assume it.
        playlistView = (RecyclerView)findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        // -1 marks "not yet resolved", so the theme id is looked up only once.
        if (themeColor == -1) {
            themeColor =  ThemeHelper.getThemeId(this);
        }
        
        boolean haveTrackInfo = false;
        // Keys here must match those written in onSaveInstanceState, including "LastBad7Html" and
        // "PendingRequestArg".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track info fetch was in progress when the activity was
            // destroyed; haveTrackInfo then forces a fresh playlist load below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // We were getting track info before the activity was recreated.
                haveTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =  savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRequestArg", -1);
        }
        
        // Cleared on every creation, so a flag surviving in memory does not start playback after
        // recreation.
        refreshOnConnect = false;
        
        // If the manager is already loading, a new request would duplicate work, so only the flags
        // and the progress action are restored in that case.
        if (Audio162613_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, 
                R.array.Audio162613_track_types,
                R.array.Audio162613_track_files);
        
            if (playlistExpandable) {
                // Load the list in the background; the activity is notified when done.
                needRefreshAction = true;
                // Max age 0 when track info is showing or pending; otherwise 86,400,000 ms, which
                // is 24 hours (24 × 60 × 60 × 1000).
                loadPlaylist(showingTrackInfo || haveTrackInfo ? 0L : 86400000L);
            } else {
                // Non-expandable list: build it here.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // This id is the same one expandPlaylist uses, so lists built here and by the
                // manager identify as one playlist.
                playlistExpander.id = "Audio162613/playlist_593566_417767_162613";
                Playlist.PlaylistExpander resourceExpander = 
                        playlistExpander.fromResources(this, R.array.Audio162613_track_files,
                            R.array.Audio162613_track_titles,
                            R.array.Audio162613_track_descriptions,
                            R.array.Audio162613_track_types);
                
                // The new list takes its modes from the preferences, so a rebuilt list keeps the
                // user's shuffle and repeat choice.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
    
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // On a fresh start nothing was restored, so both flags are recomputed from the
            // resources; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Audio162613_track_types,
                        R.array.Audio162613_track_files);
            }

            if (Audio162613_PlaylistManager.isExpanding(this)) {
                // The service is expanding, so display the progress indicator.
                expandRefreshAction();
            }
        }
        
        /*
         * Setup activity to control volume.
         */
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }     

        // -1 asks applyThemeColors to derive the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }


    /**
     * Return dialog by id.
     *
     * @param id    The dialog id to display.
     *
     * @return  The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the indeterminate progress dialog shown
        // while it is fetched; anything else goes to the parent.
        Dialog dialog;
        LayoutInflater factory;

        switch (id) {
            case 2: { // Track info
                factory = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear showingTrackInfo, so a later rotation does
                            // not save and reopen a closed dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog; with no task the
                // cancel only closes the dialog, which the framework still keeps for reuse.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Create the options menu.
     *
     * @param menu  The options menu.
     *
     * @return  True
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the bar when visible, otherwise removed; the refresh
        // action stays only when the list can be expanded.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionVisible) {
             MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem must be captured before expandRefreshAction runs, since that method
            // expands the item only when the reference exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed (progressPending) is replayed now.
            if (progressPending) {
                 expandRefreshAction();
            }
         } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
         }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The blinker is stopped and any running fetch cancelled so no posted work touches the
        // finished activity.
        super.onDestroy();
        blinker.stop();
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        
        audioService = null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for cases that do not finish the work here, including both shuffle
        // options, so those items are also passed to the parent handler.
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                handled = true;
                
                Toast.makeText(this, 
                    R.string.no_current_track, 
                    Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so refreshList can scroll back after the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat options are left to the parent handler.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";

                // Prefers the service's now-playing text unless it is empty or equals no_track,
                // adding the url of a remote item; with nothing from the service the local current
                // item is used, and an empty result falls back to the theme name.
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    
                    if ((titleText != null) && (titleText.length() > 0) 
                            && (titleText.equals(getString(R.string.no_track)) == false)) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) shareText += " ";
                            shareText += currentItem.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)){
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }
                
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            } 
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                // Stop is marked handled even without a bound service.
                if (audioService != null) {
                    Intent msgIntent = new Intent(
                        audioService.getStopAction(), null, 
                        this, audioService.getClass());
                    startService(msgIntent);
                }
                handled = true;
                break;
            }
            default: {
            }
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and track current even if the process is killed
        // while in the background.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);

        // Each row group (heading, divider line, text) is shown only when its string is non-empty
        // and set to GONE otherwise, so an empty field leaves no blank heading.
        if (id == 2) { // Track Info
            // Nothing is filled unless the dialog was opened by showTrackInfo or restored while
            // showing, since those set showingTrackInfo and trackInfoView.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title is replaced by the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }                
                
                View labelView;
                
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
    
                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
    
                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The stream block holds the online status, listener counts and bitrate built by
                // showTrackInfo; it is empty for files and for streams without metadata.
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable; trackInfoScrollY is 0
                        // for a new dialog and the stored offset after recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scroll after everything has been displayed
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
    
            }

        } else if (id == 3) { // Get Track Info
            // Chooses the fetch route: a live stream with a url that has not failed before uses
            // MetadataFetchTask; a known failing stream skips straight to empty metadata; other
            // items read tags from a remote url or from a packaged asset.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    if (hasNewLastBadHtml(item.url)) {
                        trackInfoItem = item;
                        // Both callbacks end in showTrackInfo; the error path passes null, which
                        // makes showTrackInfo record the url as a failing stream.
                        MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                showTrackInfo(item, null);
                            }                        
                        };
                    
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        // Stored so cancelling the progress dialog or onDestroy can cancel the
                        // fetch.
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoListener metadataCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    boolean assetFile = item.isAsset();
                    // Assets are read through an AssetFileDescriptor; any other url goes to the
                    // remote task.
                    if (!assetFile) {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    } else {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Don't use File.separator here, since asset paths always use "/".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A missing or unreadable asset clears the pending task and item, then
                            // still shows the dialog with the title only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        // These values are set again by showTrackInfo with the
                                        // same results.
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next handler pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });    
                }
            }
        }
    }
    
    /**
     * Only check marks change here; items removed in onCreateOptionsMenu are looked up and skipped
     * when null.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items may have been removed from the menu, so deal with NULL.
               
        // Checkmark shuffle mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                int id;
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL marks the "on" item.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Checkmark repeat mode.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                // Unknown modes fall back to checking the "off" item.
                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem item = repeatSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from checkStoragePermissionAndSetRingtone and map to ringtone,
     * notification and alarm (TYPE_ALARM, value 4); the track comes from pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Pass any other permissions requests to the parent class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, including denied ones and codes
        // passed to the parent.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed: an EXPANDED status expands the list again, and a
        // SAVED status reloads the saved file if it is no older than 86,400,000 ms (24 hours).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio162613_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) { 
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set on a configuration change and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is pending; onCreate reads its presence as the
        // signal to load a fresh playlist.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) { 
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        // These keys must match the reads in onCreate; the pending request survives recreation so
        // a permission result can still be matched to its track.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestArg", pendingTrackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Reads the play mode from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayMode(this);
        
        // serviceStarted blocks a second bind while the first connection is still pending; onStop
        // resets both flags so the next start binds again.
        if (serviceBound == false && serviceStarted == false) {
            serviceStarted = true;

            Intent msgIntent = new Intent(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null,
                    Audio162613.this, AudioService.class);
            msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection then
            // receives onServiceConnected and reconciles playlists.
            bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }    
        
        // The null check keeps one registration per start; onStop unregisters and sets the field
        // to null so the next start registers again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

           ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

           playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the seek bar up to date with whatever the service is doing right now.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when it can be expanded and no save is already running.
        if (playlistExpandable && (Audio162613_PlaylistManager.isSaving(this) == false)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // is called only after a bind was requested.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next updateSeekBar and setTrackTitle look them up
        // again and refresh the title.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch) {
        // A swatch of -1 leaves the controls background unchanged; a textSwatch of -1 makes
        // applyThemeColors fall back to the toolbar theme color.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textSwatch);
    }    
    
    @Override
    protected void onUserLeaveHint () {
    }
    
    /***********************************************
     * Helper methods
     ***********************************************/

    /**
     * Set the main content view.
     */
    @Override
    protected void setContentView() {
        // Inflates the layout that holds the controls stub, the recycler and the ad container used
        // by onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Get the repeat mode to be used for the playlist.
     * 
     * @return  The appropriate mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved name under "REPEAT_MODE" wins, defaulting to OFF; valueOf throws
        // IllegalArgumentException for a name that is not a RepeatMode. The playlist, service and
        // OFF fallbacks are used only when prefs is null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
            getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;  
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode =  Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /**
     * Get the shuffle mode to be used for the playlist.
     * 
     * @return  The appropriate mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The same rules as getRepeatMode, using "PLAYLIST_MODE" with a SEQUENTIAL default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
            getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode =  Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    /**
     * Save the list position and playback state.
     */
    private void savePlaybackState() {
        // The first completely visible row is saved; -1, when no row is fully visible, is stored
        // as 0. The activity's own preferences get "listIndex" and, with a playlist, the playback
        // state name and current track.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Is the current playlist playing in the audio service?
     * 
     * @return True if the playlists match.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a list that matches ours, whether it is playing, paused
        // or stopped.
        boolean playing = false;

        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (playlist.matches(audioServicePlaylist)) {
                playing = true;
            }
        }

        return playing;
    }
    
    /**
     * Set up or update the list adapter with the current playlist.
     */
    private void refreshList() {
        // The first call creates the adapter with this activity as context and as both listeners;
        // later calls only swap in the current playlist.
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio162613));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // Restore our scroll position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row saved by savePlaybackState, defaulting to the top.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            
            if (refreshOnConnect) {
                if (playlist != null && audioService != null) {
                    boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                    // Track 0 starts when the service is stopped, or paused on a different list;
                    // the flag is cleared only once both playlist and service are present.
                    if (audioService.isStopped() || (audioService.isPaused() && (playlistsMatch == false))) {
                        playTrackAt(0);
                    }
                    refreshOnConnect = false;
                }
            }
        }
    }
    
    /**
     * Play the given track by using the audio service. This will use the current playlist.
     * 
     * @param position The track to play.
     */
    private void playTrackAt(int position) {
        // The local index is set even when nothing can be played; the request goes to the service
        // only when the adapter returns an item at that position and the service is bound.
        // Example: position 3 with no adapter changes only the local index.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = adapter.getItem(position);
        } 

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent msgIntent = new Intent(audioService.getPlayAction(), null, Audio162613.this,
                    audioService.getClass());
            msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
            startService(msgIntent);
            
            // Clearing the view makes updateSeekBar fetch the new now-playing text.
            trackTitleView = null; // force update
            
            // Without a connection the play intent is reused for binding, so the activity attaches
            // to the same service it just started.
            if (serviceBound == false) {
                serviceStarted = true;
                bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    /**
     * Ask the playlist manager to expand the playlist data in the background.
     */
    private void expandPlaylist() {
        // The manager receives a bare expander-built playlist with the shared id and current
        // modes, plus the resource ids to expand from. SAVE_AFTER_EXPANDING asks it to write the
        // result to the same file loadPlaylist reads; the outcome arrives as PLAYLIST_EXPANDED or
        // an ERROR broadcast.
        Intent msgIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162613_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio162613/playlist_593566_417767_162613";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        
        Audio162613_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        
        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162613_track_files);
        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162613_track_titles);
        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162613_track_descriptions);
        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162613_track_types);
        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162613_playlist.json");
        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        // The refresh action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // collapses it.
        expandRefreshAction();
    }

    /**
     * Save list to file; this could take a while, so we let a background service do it.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.action.SAVE", null, this, Audio162613_PlaylistManager.class);
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162613_playlist.json");
        // The manager saves the playlist that we are currently using.
        Audio162613_PlaylistManager.setCurrentPlaylist(playlist);
        // The current playlist must be set before the service starts, since the manager saves
        // whatever it holds at that moment.
        startService(serviceIntent);
    }

    /**
     * Synchronize the selected track and playback state of the given playlist with the
     * service, then give the playlist to the service.
     *
     * @param newPlaylist The playlist to hand to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service list is not equal to ours and does not match the new list, the service
        // keeps what it has and nothing is handed over. Otherwise the new list takes the service's
        // selected track and playback state, and the service gets the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (audioServicePlaylist.equals(playlist) == false) {
                    if (audioServicePlaylist.matches(newPlaylist) == false) {
                        return;
                    }
                    // The service's own index is trusted only if its item is the same as the
                    // service's current item; otherwise the current item is found in the new list
                    // by item, then by url. Example: service index 2 holds item X while X plays,
                    // so index 2 is applied; if Y plays instead, Y's index in the new list is
                    // used, and -1 leaves the new list's index alone.
                    int selectedIndex = audioServicePlaylist.getCurrentIndex();
                    if ((selectedIndex == -1) ||
                            !AudioItem.areSame(
                                    audioServicePlaylist.getItem(selectedIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedIndex = newPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // Restore playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * @return Array of fully-qualified names of classes that are declared as
     * parent or grandparent.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isParentReachable() {
       return parentHelper.isReachable(this, "material");
    }
    
    /**
     * Set the action item to a progress view if it is available, or set
     * a flag indicating to display it when it is ready (i.e. after call to onCreateOptionsMenu)
     */
    private void expandRefreshAction() {
        // progressPending is saved in the instance state, so a request made before the menu exists
        // is replayed by onCreateOptionsMenu even after recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    
    /**
     * Remove the progress view from the action item if it is available; unset
     * any pending flag to display it if it isn't.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared in every case, so a later menu creation does not show
        // progress that was already finished.
        progressPending = false;
    }

    /**
     * Stop blinking the current time and make it visible again.
     */
    private void stopBlinker() {
        // Needs both the blinker and the view; the view is then made visible in case the last tick
        // hid it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Set the text for the current time in the UI.
     * 
     * @param text
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up once and cached; onStop does not clear this cache.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Set the text for the total time in the UI.
     * 
     * @param text
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Update the Seekbar once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself every 1000 ms while the service reports playing and stops on its own
        // otherwise; it also stops once seekBar is set to null in onStop. A position of -1 sets
        // the progress to -1 and shows "0:00".
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Setup the seekbar to progress as the audio is playing.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds our list; otherwise it stays visible
            // but disabled and the buttons are left as they are.
            if ((audioService != null) && isCurrentPlaylistPlaying()) { 
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // A null trackTitleView serves as a "title needs refresh" signal, set by
                    // playTrackAt and onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1, meaning unknown, shows "0:00" as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second updater only while audio is playing; the Playing
                    // broadcast calls this method again to restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
            
                // The listener is replaced on every call, so only one is active at a time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and broadcasts
                        // also trigger this callback and must not move playback. A drag on another
                        // list's bar only updates the time text.
                        if (fromUser == true && audioService != null) {
                            boolean updateService = isCurrentPlaylistPlaying();
                            if (updateService) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    } // updateSeekBar

    /**
     * Update the play and pause buttons to match the new playing state.
     * 
     * @param playing   True if music is now playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when audio is playing and the service holds our list; a
        // service playing a different list leaves the play button showing.
        boolean showPause = playing;
        if (showPause) {
            // Playing only counts if it is our playlist that is playing.
            showPause = isCurrentPlaylistPlaying(); 
        } 
        
        if (showPause) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onItemClick(int position) {
        // Negative positions such as -1 are ignored.
        if (position >= 0) {
            playTrackAt(position);
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item uses the track position as its id and the action as its group, which
        // onContextItemSelected decodes; track info is offered only for an existing item, and
        // ringtone only on phone devices.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean showRingtone = (ringtoneMenuEnabled && isPhoneDevice());
            if (showRingtone) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Set the track title and remember it as the status text.
     * 
     * @param trackTitle
     */
    private void setTrackTitle(String trackTitle) {
        // statusText is updated first so the title survives recreation even if the view is
        // missing.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Is the given uri cached as a file?
     *
     * @param activity The activity holding the cache service.
     * @param uri      The uri of the item.
     *
     * @return True if the cached file exists.
     */
    private static boolean isCachedFile(Audio162613 activity, String uri) {
        // False when the cache service is not bound or the uri is null or empty; otherwise the
        // cached file path for the uri is checked on disk.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Runs through the activity's playlist in the background and brings the cache service's
     * records in line with reality, returning whether anything changed; onPostExecute then redraws
     * the rows unless the task was cancelled. It reads the playlist and both services through its
     * activity field, so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio162613 activity;
        
        @Override
        protected Object doInBackground(Object[] params) {
            boolean sync = false;
            
            // Let's update our cache with the current list.
            if (activity.playlist != null && activity.cacheService != null) {
                // With isCacheEnabled false every downloaded record is marked not downloaded; with
                // it true only records whose file is gone from disk are.
                boolean deleteUnused = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the lists differ the current item is AudioItem.empty(), so no row is
                    // treated as the track being streamed.
                    AudioItem currentItem = (playlistsMatch) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item;
                    
                    int size = activity.playlist.size();
                    // isCancelled is checked on each item, so onStop can end a long pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isStreaming = item.matches(currentItem);
                            // Make sure files that have been deleted, are updated
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && ((deleteUnused == false) || isCachedFile(activity, uri) == false)) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    sync = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items are sent
                                // for download without autoplay.
                                if (downloadQueued && ((state == CacheItem.CacheState.QUEUED))) { 
                                    if (item.isCacheable() && (item.type.isLiveStream() == false)) {
                                        // Queue for downloading
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A record left as PLAYING or STREAMING for a track that is no
                                    // longer current is set to STOPPED.
                                    if (!playlistsMatch || !isStreaming) {
                                        // No longer the current item, so mark it stopped
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        sync = true;
                                    }
                                }
                            }
                            
                            // Update the streaming, playing, and paused state
                            if (playlistsMatch && isStreaming) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    sync = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    sync = true;
                                }
                            }
                        }
                    }
                } else {
                    // Make sure files that have been deleted, are updated
                    int size = activity.playlist.size();
                    AudioItem item;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && ((deleteUnused == false) || isCachedFile(activity, uri) == false)) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    sync = true;
                                }
                            }
                        } 
                    }
                }
            } 
            
            // The result is boxed so onPostExecute can cast it back to Boolean.
            return new Boolean(sync);
        }    
        
        @Override
        protected void onPostExecute(Object result) {
            Boolean sync = (Boolean)result;
            
            // A cancelled task leaves the rows as they are.
            if (isCancelled() == false) {
                if (sync && (activity.playlistView != null)) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() { 
        }
    }

    /**
     * Every broadcast is ignored unless the service holds a list that matches ours, so events from
     * another playlist never change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (isCurrentPlaylistPlaying()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateStr = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
                    
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the progress to "0:00" before the track length is known.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            
                            updatePlayPauseButtons(true);

                            stopBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }                          
                            
                            setCurrentTimeText("0:00");
                            break;
                        } 
                        case Playing: {
                            // updateSeekBar sets the new duration and restarts the once-a-second
                            // updater.
                            updateSeekBar();
                            
                            updatePlayPauseButtons(true);
    
                            stopBlinker();
                            break;
                        }
                        case Paused: {
                            // Paused shows the play button and starts blinking the current time.
                            updatePlayPauseButtons(false);
    
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        case Stopped: {
                            // The bar is looked up if the field was cleared by onStop, then reset
                            // with the time text.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }                          
                            setCurrentTimeText("0:00");
                            
                            updatePlayPauseButtons(false);

                            stopBlinker();
                            
                            // Only clear the title if it is not already the "no track" text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                               setTrackTitle("");
                            } 
                            break;
                        }
                        default: {
                        }
                    }
                    
                    // Rows are redrawn after any state change, so the row marks follow the new
                    // state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        
                        // update local version of position
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while the service is stopped and a real title
                    // is shown, the new text becomes "" instead. Example: stopped with "Song A"
                    // showing clears the title, while "no track" showing takes the new text.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                       if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                           if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                               trackTitle = "";
                           }
                       }
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                    // Ignored; the other broadcasts cover this state.
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    // Error messages replace the track title; a missing message changes nothing.
                    if (trackTitle != null) {
                        setTrackTitle(trackTitle);
                    }
                }
            }
        }
    }
    
    /**
     * Accepts any broadcast and does nothing with it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both the success and the error broadcast are accepted and cause no visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Turns manager results into screen state: a loaded or expanded list replaces the local
     * playlist, gets the saved modes, is synced with the service and redrawn; a missing saved list
     * starts an expansion; an expansion error clears the progress action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is computed before the local list is replaced: a service with no list
                // counts as a match, an unbound service as none.
                boolean playlistsMatch;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    
                    if (audioServicePlaylist != null)  {
                        playlistsMatch = audioServicePlaylist.matches(playlist);
                    } else {
                        playlistsMatch = true;
                    }                            
                } else {
                    playlistsMatch = false;
                }
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist currentPlaylist = Audio162613_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's current playlist becomes the local one; the saved modes are
                    // applied to it before it is synced or drawn.
                    playlist = currentPlaylist;
                    
                    // ...and apply this to the playlist we are about to use
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // The loaded list is written back to the playlist file.
                    savePlaylist();

                    // playlistsMatch is true only when audioService is non-null, so the service is
                    // safe to call here.
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // Restores blinking when the service is paused on this list.
                    if ((audioService != null) && isCurrentPlaylistPlaying() && 
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand one.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without saving or updating the seek bar, followed
                // by collapsing the progress action.
                boolean playlistsMatch;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    
                    if (audioServicePlaylist != null)  {
                        playlistsMatch = audioServicePlaylist.matches(playlist);
                    } else {
                        playlistsMatch = true;
                    }                            
                } else {
                    playlistsMatch = false;
                }
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist currentPlaylist = Audio162613_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    
                    // ...and apply this to the playlist we are about to use
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress action is collapsed even when the manager returned no playlist.
                collapseRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162613.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                
                if (statusStr != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the screen, by collapsing the progress action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    
                    switch (status) {
                    case ERROR_EXPANDING:
                        collapseRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
}
