/*
 * Lists a playlist of audio tracks in a RecyclerView and drives a bound AudioService by starting
 * it with action intents that carry a track index, while showing play, pause, seek, shuffle and
 * repeat controls. The playlist comes from Audio133015_PlaylistManager: onCreate either asks it to
 * load a saved JSON file or builds the list from resource arrays, and the manager answers with
 * broadcasts that PlaylistManagerReceiver turns into a new playlist, a reconciled service copy and
 * a rebound adapter. onStart binds the service and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so the two must stay paired. Shuffle and repeat modes live in one
 * shared preferences file that getShuffleMode and getRepeatMode read back on every use. Setting a
 * track as a ringtone, notification or alarm sound passes through a write-settings screen and a
 * storage permission request, with pendingRingtoneType and pendingTrackIndex kept across those
 * callbacks.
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
 * Shows a list of audio tracks in a RecyclerView, with playback controls.
 */
public class Audio133015 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
    // Static flags
    //--------------------------------------------------------------------------
    private static boolean isFirstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

    // Members
    //--------------------------------------------------------------------------
    int accentColor = -1;
    /**
     * Background color of the music controls, stored by onToolbarSwatchReady only when it receives
     * a color other than -1.
     */
    private int toolbarColor;
    /**
     * Pending tone kind: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. The same number
     * is the context menu group and the permission request code, so onRequestPermissionsResult can
     * map a grant back to the matching RingtoneManager type.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index waiting for the permission steps; it is reset to -1 together with
     * pendingRingtoneType whenever a request is declined, cancelled or answered.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set true when the framework asks for a retained non-configuration instance, and back to
     * false in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the next bindPlaylistList call or the next audio service connection plays track 0
     * and clears the flag; onCreate starts it at false.
     */
    private boolean refreshPending;
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle; it is saved in the instance state and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Tint for active controls; applyToolbarTint replaces this starting value, first from onCreate
     * and again from onToolbarSwatchReady.
     */
    private int accentTint = -536870913;
    /**
     * Tint for the idle shuffle and repeat indicators, recomputed from accentTint in
     * applyToolbarTint.
     */
    private int normalTint = -536870913;

    /** Background service for playing audio */
    private boolean audioServiceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds; it stops onStart from
     * binding a second time before onServiceConnected sets audioServiceBound.
     */
    private boolean bindRequested = false;
    /**
     * Null until the connection delivers the service and set back to null in onDestroy; most calls
     * into it are guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart and unregistered and nulled in onStop, so a non-null value
     * means it is currently registered.
     */
    private AudioServiceReceiver audioReceiver;

    /** Background service for caching audio */
    private boolean cacheServiceBound;
    /**
     * Delivered by cacheServiceConnection; while it is null, the cache context menu items fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    /** Default menu options */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /** The playlist shown by this activity */
    private Playlist playlist;

    /** Receivers for handling Intent broadcasts from services */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Like the other two receivers, created and registered in onStart and unregistered and cleared
     * in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /** Checks track cache status in a background thread */
    private CacheSyncTask cacheSyncTask;

    /** Stuff for obtaining and showing track info */
    private View trackInfoView;
    /**
     * Item whose track info progress dialog 3 is loading; kept in the saved state so the fetch
     * restarts after recreation, and cleared by showTrackInfo or when the progress dialog is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while info dialog 2 should be shown; onPrepareDialog fills that dialog only when it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, read from its ScrollView in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by showTrackInfo; it is empty when a track has no stream
     * metadata, which hides its section in the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running metadata fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata came back empty; isDifferentHtml compares against
     * it so that stream is not fetched again, and it survives recreation under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;

    /** Whether the playlist can be expanded (refreshed) */
    private boolean playlistExpandable;

    /** Refresh action item and its pending progress state */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /** Cache service handle */
    private CacheHandle pendingLoader;

    /** Media control handles */
    private boolean blinkOn = false;
    /**
     * Found lazily by onCreate or updatePlayPauseButtons, then reused.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread, where views and dialogs may be touched.
     */
    private final Handler mainHandler = new Handler();

    /** Display rotation at creation */
    private int displayRotation = -1;

    /** Views */
    protected RecyclerView recyclerView;
    /**
     * Used both to lay out the list and to read and restore the first visible position stored
     * under listIndex.
     */
    protected LinearLayoutManager layoutManager;

    /** Timer used to blink the "current time" TextView */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // Each tick shows the view when blinkOn is true and hides it otherwise, then flips
            // blinkOn, so the current time alternates between visible and invisible while playback
            // is paused. Callers that stop the timer also set the view visible so it is not left
            // hidden.
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    // ServiceConnection
    //--------------------------------------------------------------------------
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when bindService succeeds: it updates the seek bar, starts blinking if this list is
        // paused, then settles which playlist object the service and the adapter share.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service object itself, so the calls below go
            // straight to the service's methods.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            updateSeekBar();

            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHandler != null)
                    blinkHandler.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist temp;

                // See if the service already holds this playlist,
                // possibly bound by another activity
                temp = audioService.getPlaylist();
                // Three cases: the service holds a non-empty list that matches ours, so we adopt
                // the service's object and both sides share one current index; it holds a
                // non-empty different list, which is left alone; or it holds none or an empty one,
                // so it receives ours.
                if (temp != null && temp.size() != 0)
                {
                    if (playlist.matches(temp))
                    {
                        playlist = temp;
                        // startIndex is reset to 0 and auto play is turned off, the same pair of
                        // settings playTrack applies when it hands over a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(temp);
                    }
                }
                else
                {
                    // If the audio service was started but not bound to a playlist
                    // then give it the current playlist instance
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Pick the first track if we're going to update due to an expand
                if (refreshPending)
                {
                    // Only a pending refresh starts playback here; an ordinary connection leaves
                    // the player as it is.
                    playTrack(0);
                    refreshPending = false;
                }

            }

            // The indicators are read back from preferences, not from the service, so they show
            // the stored choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /** Handles connecting to the cache service */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Same binder pattern as the audio connection: the service object is taken from the
            // binder's reference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Start loading (deserializing) all the cached items
            cacheService.requestLoad("Audio133015_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // A pending cache handle has no meaning once the service is gone, so it is dropped
            // with the connection.
            pendingLoader = null;
        }
    };
    
    // Runnables
    //--------------------------------------------------------------------------
    /** Object for updating progress of the seek bar */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Reads the position once a second while the service plays and reposts itself only
            // while isPlaying is true, so the loop ends by itself on pause or stop and
            // updateSeekBar restarts it. A position of -1 means none is known, and the text shows
            // 0:00.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                
                // If the player is still playing, schedule another update event
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
       }
    };

    // Methods
    //--------------------------------------------------------------------------
    private String formatTrackTitle(AudioItem item)
    {
        // Builds share text from the item's tags. With a title, the non-empty artist, album and
        // year follow in parentheses, comma-separated and in that order; e.g. title T, artist A
        // and album B give "T (A, B)". A remote item then gets a space and its url. Without a
        // title only the url is used, and the remote step is skipped.
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                text = title;

                String artistStr = item.artist;
                String albumStr = item.album;
                String yearStr = item.year;

                boolean hasArtist = (artistStr != null && artistStr.length() > 0);
                boolean hasAlbum = (albumStr != null && albumStr.length() > 0);
                boolean hasYear = (yearStr != null && yearStr.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if (hasArtist)
                    {
                        text += artistStr;

                        if (hasAlbum)
                            text += ", " + albumStr;

                        if (hasYear)
                            text += ", " + yearStr;
                    }
                    else if (hasAlbum)
                    {
                        text += albumStr;

                        if (hasYear)
                            text += ", " + yearStr;
                    }
                    else if (hasYear)
                    {
                        text += yearStr;
                    }

                    text += ")";
                }

                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";

                    text += item.url;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    text = item.url;
            }
        }

        // A non-empty text goes through the listening_to format string; an empty one is returned.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request as pending, then either asks for WRITE_EXTERNAL_STORAGE, through a
     * confirmation dialog when the platform says a rationale should be shown, or, with the
     * permission already held, sets the tone at once. The request code is the tone type, so
     * onRequestPermissionsResult can finish the job with pendingTrackIndex.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex)
    {
        // Suspend ringtone assignment until we answer the permission request
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission
        		(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
        		PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale
            		(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the pending tone type, read at the moment the OK
                            // button is pressed.
                            ActivityCompat.requestPermissions
                            (Audio133015.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                            		pendingRingtoneType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining clears the pending request so a later permission result
                            // cannot act on it.
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
               });
            }
            else
            {
                // Request the permission without an explanation
                ActivityCompat.requestPermissions
                (this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
        else
        {
            // We already have permission, so try to set the ringtone
            switch (ringtoneType)
            {
            // Maps the menu's type number to the RingtoneManager constant: 1 ringtone, 2
            // notification, 3 alarm; any other number sets nothing.
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // The attempt has been made, so nothing remains pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
     * is at most maxAge milliseconds old. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
     * default list instead. onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000,
     * one day.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.action.LOAD", null,
        		this, Audio133015_PlaylistManager.class);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
        		"Audio133015_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
        		maxAge);

        startService(intent);
    }

    /**
     * Called by the metadata task listeners with fetched stream data, or with null or the empty
     * object when there is none. It clears the pending fields at once, then on the UI thread
     * removes progress dialog 3, fills the trackInfo fields and shows info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata)
    {
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // Both null and the shared empty object mean no stream data: only the item
                    // title is shown and the stream section stays empty.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        // A stream song title goes below the item title after a blank line, e.g.
                        // item "R" and song "S" give "R", two line separators, then "S".
                        if (trackMetadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + trackMetadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines joined by the system line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                            ""
                            // Metadata status (online or offline)
                            + (trackMetadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                            
                            // Current, peak, max, and bitrate
                            + newLine
                            + getString(R.string.metadata_current_listeners,
                            	trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners,
                            	trackMetadata.peakListeners)
                            + newLine
                            + getString(R.string.metadata_max_listeners,
                            	trackMetadata.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate,
                                trackMetadata.bitrate)
                        ;
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows; only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // A live stream that yielded no metadata is remembered, so the next info
                    // request for that url skips the network fetch in onPrepareDialog.
                    if ((trackMetadata == null || trackMetadata == TrackMetadata.empty())
                        && item.type.isLiveStream() && isDifferentHtml(item.url))
                        lastBadHtml = item.url;
                }
            });
        }

        return;
    }

    /**
     * SEQUENTIAL, and any other mode through default, restores the plain icon with the idle tint;
     * SHUFFLE only switches the tint to the accent color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            switch (shuffleMode)
            {
            default:
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }

        return;
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, shuffling each when the
     * mode is SHUFFLE, then refreshes the indicator, stores the mode and shows the optional toast
     * text.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist temp = null;
        if (audioService != null)
            temp = audioService.getPlaylist();

        if (temp != null)
        {
            temp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service's playlist too, unless it already
                // has the same order as this activity's playlist
                if (playlist == null || !temp.hasSameOrder(playlist))
                    temp.shuffle();
            }
        }

        // Update shuffle indicators
        updateShuffleIndicator(mode);

        // Store the playback mode in preferences
        SharedPreferences prefs = getSharedPreferences(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
        	Context.MODE_PRIVATE);
        // The file and key are the ones getShuffleMode reads; the enum's name() is stored and
        // turned back by valueOf there, so a renamed constant would make a stored value throw
        // IllegalArgumentException.
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Display a temporary message
        if (text != null && text.length() > 0)
            showToast(text);

        return;
    }

    /**
     * OFF, and any other mode through default, shows the plain repeat icon in the idle tint;
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both with the accent
     * tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        ImageView repeatmodeView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatmodeView != null)
        {
            switch (repeatMode)
            {
            default:
            case OFF:
            	repeatmodeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
           		repeatmodeView.setColorFilter(normalTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
            	repeatmodeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            	repeatmodeView.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
            	repeatmodeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatmodeView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            	repeatmodeView.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }

        return;
    }

    /**
     * Sets the mode on the service and on this playlist, refreshes the indicator, stores it under
     * REPEAT_MODE in the file getRepeatMode reads, and shows the optional toast text.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String text)
    {
        // Toggle the repeat mode on the service
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the toggle button
        updateRepeatIndicator(mode);

        // Store the repeat mode in preferences
        SharedPreferences prefs = getSharedPreferences(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
        	Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Display a temporary message
        if (text != null && text.length() > 0)
            showToast(text);

        return;
    }

    /**
     * One listener receives both the OK and Cancel buttons, so callers switch on the button id;
     * dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();

        return;
    }

    /**
     * The playing flag is forced false unless the service is playing this activity's playlist, so
     * playback started elsewhere shows the Play button here. Exactly one of the two buttons is
     * visible; each is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Make sure we are updating the current play list
        playing = playing && isPlayingCurrentPlaylist();

        // Update the play icon
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Update the pause icon
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

        return;
    }

    /**
     * True for a non-null url that differs from lastBadHtml; e.g. with lastBadHtml null any
     * non-null url gives true, and a null url always gives false.
     */
    private boolean isDifferentHtml(String url)
    {
        boolean isDiff = url != null && !url.equals(lastBadHtml);
        return isDiff;
    }

    /**
     * Marks the request pending and asks the user to open the system screen that lets this package
     * modify settings. The screen starts with request code 50; onActivityResult then checks
     * canWriteSettings and continues with requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        // Suspend ringtone assignment until we answer the permission request
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Get the user's permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the
     * previous one; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }

        return;
    }

    /**
     * Picks the accent tint from the argument or, when it is -1, from the primary color of the
     * toolbar_theme attribute, keeping the previous value if no such theme exists. The idle tint
     * is derived from the accent by ThemeUtils.getInactiveColor. Play, pause, prev, next, the
     * title and both times get the accent; the shuffle and repeat indicators get the idle tint.
     */
    private void applyToolbarTint(int recommendedTint)
    {
        // Use the recommended tint, or derive one from the toolbar theme
        if (recommendedTint != -1)
            accentTint = recommendedTint;
        else
        {
            int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeStyleId != 0)
            {
                accentTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeStyleId));
            }
        }

        // Adjust the normal tint to the toolbar theme
        normalTint = accentTint;

        // Without a toolbar theme the idle tint stays equal to the accent.
        int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeStyleId != 0)
        {
            normalTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeStyleId), accentTint);
        }

        // Change the tint for the play and pause buttons
        ImageView tempView = (ImageView) findViewById(R.id.play);
        if (tempView != null)
            tempView.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);

        tempView = (ImageView) findViewById(R.id.pause);
        if (tempView != null)
            tempView.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);

        // Change the tint for track title and current time text
        TextView tempText = (TextView) findViewById(R.id.track_title);
        if (tempText != null)
            tempText.setTextColor(accentTint);

        tempText = (TextView) findViewById(R.id.time_current);
        if (tempText != null)
            tempText.setTextColor(accentTint);

        // Change the tint for repeat, shuffle, prev, and next
        tempView = (ImageView) findViewById(R.id.prev);
        if (tempView != null)
            tempView.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);

        tempView = (ImageView) findViewById(R.id.next);
        if (tempView != null)
            tempView.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);

        tempView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (tempView != null)
            tempView.setColorFilter(normalTint, android.graphics.PorterDuff.Mode.SRC_IN);

        tempView = (ImageView) findViewById(R.id.indicator_repeat);
        if (tempView != null)
            tempView.setColorFilter(normalTint, android.graphics.PorterDuff.Mode.SRC_IN);

        // Change the tint for the total time text
        tempText = (TextView) findViewById(R.id.time_total);
        if (tempText != null)
            tempText.setTextColor(accentTint);

        return;
    }

    /**
     * Refuses with a toast when external storage is not mounted, there is no playlist or item, the
     * item is a live stream, or a phone ringtone is asked for on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type and does the work; its result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int toneType)
    {
        // Make sure external storage is available
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            // getTypeName throws for anything but the three RingtoneManager types, and every
            // caller here passes one of those constants.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            	getTypeName(toneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure this activity has a playlist instance bound
        if (playlist != null)
        {
            // Make sure we can get the track item
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);

            if (item != null)
            {
                // Disallow setting ringtone for live streams
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    	getTypeName(toneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE)
                {
                    // Disallow setting a ringtone if there is no telephony
                    // interface (e.g., Wifi devices)
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Start a background service to set the ringtone
                    Intent ringtoneService = new Intent(this, SetRingtoneService.class);

                    // Copy the audio item and its parent folder name
                    ringtoneService.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneService.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneService.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", toneType);
                    startService(ringtoneService);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                	Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);

        return;
    }
    
    /**
     * Moves the playlist cursor, then, only when the adapter yields an item and the service is
     * connected, hands the playlist to the service and starts it with its play action and the
     * track index. If the service is not bound yet it binds with the same intent; otherwise
     * updateSeekBar refreshes the controls. recyclerView must already exist, as it does after
     * onCreate.
     */
    private void playTrack(int trackIndex)
    {
    	// Update the current track for the list being started
    	if (playlist != null)
    		playlist.setCurrentIndex(trackIndex);
    	
        // Pick the proper item from the list view's adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = adapter.getItem(trackIndex);

        if (item != null && audioService != null)
        {
            // Store the active playlist for any service connections
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Configure an intent to start the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null,
            		Audio133015.this, audioService.getClass());

            // Start playing the audio track
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            
            // Look up the track title view again on the next update
            trackTitleView = null;
            
            if (!audioServiceBound)
            {
                // Marking the bind as requested keeps onStart from binding a second time before
                // the connection arrives.
                bindRequested = true;
                bindService(intent, audioServiceConnection,
                	Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }

        return;
    }
    
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);

        return;
    }
    
    /**
     * Returns "audio_event": the activity type lower-cased and followed by _event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Converts a RingtoneManager type into the localized name used in error toasts; any other
     * number throws IllegalArgumentException.
     */
    private String getTypeName(int toneType)
    {
        String typeName;
        
        switch (toneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + toneType);
        }

        return typeName;
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so it is still saved
     * and compared later.
     */
    private void setTrackTitle(String nowPlaying)
    {
        statusText = nowPlaying;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(nowPlaying);

        return;
    }
    
    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. An
     * expander with the fixed playlist id, the stored modes and this class name becomes the
     * manager's current playlist, and the EXPAND intent carries the four array ids, the file name
     * and a request to save afterwards. Refresh progress stays shown until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.action.EXPAND", null,
        		getApplicationContext(), Audio133015_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio133015/playlist_593566_417767_133015";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        
        Audio133015_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", 
        	R.array.Audio133015_track_files);
        
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
        	R.array.Audio133015_track_titles);
        
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        	R.array.Audio133015_track_descriptions);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio133015_track_types);
        
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
        	"Audio133015_playlist.json");
        
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        	true);

        startService(intent);

        showRefreshButton();
        return;
    }

    /**
     * Attaches the playlist to the list: a new adapter on first use, otherwise the existing
     * adapter gets the new playlist. It then scrolls to the position saveListState stored under
     * listIndex, 0 by default.
     */
    private void bindPlaylistList()
    {
        if (recyclerView != null)
        {
            // Make a new adapter if none exists
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                	playlist, R.layout.audio_list_row_audio133015));
            }
            else
            {
                PlaylistAdapter tempAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (tempAdapter != null)
                    tempAdapter.setPlaylist(playlist);
            }

            // Restore the list to its previous scroll position
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                int listPos = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listPos);
            }

            // If necessary, start playing the service immediately
            if (refreshPending && playlist != null && audioService != null)
            {
                // With a refresh pending, track 0 starts only if the service is stopped, or paused
                // on some other playlist; a paused or playing copy of this list is left alone. The
                // flag is cleared either way.
                boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrent))
                {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }

        return;
    }

    /**
     * The stored REPEAT_MODE wins and defaults to OFF when absent. valueOf either returns a
     * constant or throws, so the fallback to the playlist, then the service, then OFF runs only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            // Otherwise, try to get the item from the playlist or service
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getSharedPreferences(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            shuffle = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle == null)
        {
            // Otherwise, try to get the item from the playlist or service
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because none is
     * fully visible, plus the playlist's playback state name and current index. These go to the
     * activity's own preferences, not the shared mode file; bindPlaylistList reads listIndex back.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == -1)
                topItem = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist
     * matches it; buttons and receivers use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean ret =
            (audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist()));
        return ret;
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so writing is
     * treated as allowed.
     */
    private boolean canWriteSettings()
    {
        // Determine if the application can write to global settings
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        else
            canWriteSettings = true;    // Assume true on older SDKs

        return canWriteSettings;
    }

    /**
     * PHONE_TYPE_NONE means no telephony, as on Wi-Fi only devices; a missing TelephonyManager is
     * treated as a phone.
     */
    private boolean hasTelephony()
    {
        // Determine if the telephony interface is available
        boolean hasTelephony;
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
            hasTelephony = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            hasTelephony = true;    // Assume phone on error

        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view to show progress or, before the menu exists, sets
     * refreshProgressPending so onCreateOptionsMenu does it later.
     */
    private void showRefreshButton()
    {
        if (refreshMenuItem != null)
        {
        	MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else
        {
            refreshProgressPending = true;
        }

        return;
    }

    /**
     * Collapses the action view if the item exists and always drops any deferred show request.
     */
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null)
        {
        	MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressPending = false;
        return;
    }

    /**
     * Looks the seek bar up on every call because onStop clears it. The bar is enabled only while
     * the service plays this playlist; then its maximum becomes the track duration, its progress
     * and time texts follow the service, the once-a-second updater is queued while playing, and a
     * fresh change listener is installed. Otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // -1 means the player has no position yet, shown as 0:00.
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // If the player is still playing, schedule another update event
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only change the audio position if the user dragged the slider
                        if (fromUser && audioService != null)
                        {
                            // A drag moves playback only when this playlist is the one playing,
                            // but the time text follows the finger either way.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }

        return;
    }

    /**
     * Publishes this playlist as the manager's current one before asking it to save, since the
     * SAVE intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.action.SAVE", null,
        		this, Audio133015_PlaylistManager.class);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
        		"Audio133015_playlist.json");

        Audio133015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        return;
    }

    /**
     * Hands updateInstance to the service while keeping the service's place. When the service
     * holds a different object that matches the new list, the current track carries over: the old
     * current index if it still points at the service's current item, else that item's index in
     * the new list by value, then by url. E.g. a service on track 5 of an older copy sets index 5
     * here. A non-matching list returns early, leaving the service untouched.
     */
    private void reconcileServicePlaylist(Playlist updateInstance)
    {
        if (audioService != null && updateInstance != null)
        {
            Playlist existingInstance = audioService.getPlaylist();
            if (existingInstance != null)
            {

                // If the service holds another instance of the same playlist,
                // carry its current track over to the new instance
                if (!existingInstance.equals(playlist))
                {
                    if (!existingInstance.matches(updateInstance))
                        return;

                    int position = existingInstance.getCurrentIndex();
                    if (position == -1 ||
                        !AudioItem.areSame(existingInstance.getItem(position), audioService.getCurrentItem()))
                    {
                        // Look up the service's current track in the new list
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            position = updateInstance.indexOf(audioItem);
                            if (position == -1)
                                position = updateInstance.indexOfUri(audioItem.url);
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    if (updateInstance.isValidIndex(position))
                        updateInstance.setCurrentIndex(position);
                }

                // The playback state always follows the service, even when no index was carried
                // over.
                updateInstance.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(updateInstance);
            audioService.startIndex = 0;
        }
    }

    // Interface Implementation: PlaylistItemListener
    //--------------------------------------------------------------------------
    @Override
    public final void onItemClick(int trackIndex)
    {
        // Clicking on a playlist item should always initiate play
        if (trackIndex >= 0)
        {
            // Any non-negative row index starts that track; the two calls after it only fetch
            // analytics strings.
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }

        return;
    }
    
    /**
     * Builds the per-track context menu. The track index travels as the item id and the group id
     * selects the action, so onContextItemSelected can read both back: 6 track info, only when the
     * item exists; 1 ringtone, only with telephony; 2 notification; 3 alarm; 4 share; each behind
     * its enable flag.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Add the track info option
                menu.add(6, trackIndex, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the default options
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, trackIndex, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
            }
        }

        return;
    }

    // Inherited Methods
    //--------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Same string resource onCreate uses for the toolbar title.
        return getString(R.string.Audio133015_activity_title);
    }

    /**
     * Same word getEventName lower-cases to build its event name.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is still pending, the flow continues with the storage permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If the request came from the write settings intent
        if (requestCode == 50)
        {
            // Get the permitted setting
            if (canWriteSettings())
            {
                // Try again to save the ringtone
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
        return;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        return;
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop restart the service with the
     * matching action. Prev and next send the service action only when it plays this list;
     * otherwise they move this list's cursor and redraw the rows. The shuffle button toggles
     * SEQUENTIAL and SHUFFLE, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
     * again.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Give the playlist to the service directly
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Configure an intent to start the audio service
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                    		Audio133015.this, audioService.getClass());

                    // Start playing the current audio track
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                    	playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is the same value onStart sends when it binds the service.
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // The pause button also starts the service in the pause state
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                    		Audio133015.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    // The stop button also starts the service in the stop state
                    Intent intent = new Intent(audioService.getStopAction(), null,
                    		Audio133015.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    // If this playlist is currently playing, simply send the PREV Intent
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                    		Audio133015.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Otherwise, just move cursor to the previous track
                    if (playlist != null)
                    {
                        playlist.previous();
                        // Redrawing the rows lets them show the moved cursor without any playback.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                        	Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    // If this playlist is currently playing, simply send the NEXT Intent
                    Intent intent = new Intent(audioService.getNextAction(), null,
                    		Audio133015.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Otherwise, just move cursor to the next track
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                String statusText;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    statusText = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    statusText = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistMode(mode, statusText);
            }
            else if (id == R.id.indicator_repeat)
            {
                String statusText;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    statusText = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    statusText = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    statusText = getString(R.string.repeat_is_off);
                    break;

                // An unknown mode leaves everything unchanged.
                default :
                	return;
                }

                setRepeatMode(mode, statusText);
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id. Groups 1 to 3 set
     * tones, 4 shares, 6 fetches track info, and 11 to 19 act on playback and the cache. Any
     * listed group counts as consumed even when its guard skips the action; unknown groups and id
     * -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean consumed = false;

        int trackIndex = item.getItemId();

        // The item ID is the track index
        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
            case 1: // Phone ringtone
                if (ringtoneMenuEnabled)
                {
                    // Is this app allowed to change the ringtone?
                    if (canWriteSettings())
                        requestStoragePermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2: // Notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3: // Alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            case 4: // Share
                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String eventTitle = formatTrackTitle(audioItem);

                            // If there is no track title, share the app name instead
                            if (eventTitle.length() == 0)
                            {
                                // Falls back to the listening_to text with the name ThemeHelper
                                // returns for accentColor.
                                eventTitle = getString(R.string.listening_to,
                                	ThemeHelper.getThemeName(this, accentColor));
                            }

    					    // Share the title of the selected track
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, eventTitle);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // The item must be stored before showDialog(3), because onPrepareDialog
                        // reads it to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                
                break;

            case 14: // Play
                // Start playing the track immediately
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15: // Stream
                // Start playing the track immediately
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause only if the service is playing this playlist's selected track
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                    	null, Audio133015.this, audioService.getClass()));
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                    	null, Audio133015.this, audioService.getClass()));
                }
                break;

            case 18: // Rewind
                if (audioService != null && playlist != null)
                {
                    // restart only records that a progress was reset, so that the rows are
                    // redrawn.
                    boolean restart = false;

                    // Reset a running track to position 0
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Rewinding the live track seeks the player to 0 and also resets the
                        // progress kept by the cache service.
                        audioService.seekTo(0);

                        // Update the progress in the cache service
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);

                        restart = true;
                    }
                    else if (cacheService != null)
                    {
                        // A track that is not playing only has its cached progress reset, which
                        // needs a connected cache service.
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        restart = true;
                    }

                    // Update the playlist adapter data
                    if (restart)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Delete from cache
                if (playlist != null)
                {
                    // Make sure we can get the track item
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Delete the item in the cache service
                        if (cacheService != null)
                            cacheService.deleteItem(audioItem.url);
                        else
                        {
                            // If the cache service is not available, start
                            // it up and tell it to delete the audio item
                            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                            // The DELETE intent names the track by its url, the same key the cache
                            // entries use.
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            case 11: // Download
                if (playlist != null)
                {
                    // Make sure we can get the track item
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Passes autoPlay true, whereas Queue download passes false; only
                        // cacheable, non-live tracks are sent.
                        boolean autoPlay = true;

                        // Start the audio cache service if it is not currently running
                        if (cacheService != null)
                            cacheService.download(audioItem.url, false, autoPlay);
                        else
                        {
                            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", autoPlay);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12: // Queue download
                if (playlist != null)
                {
                    // Make sure we can get the track item
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        boolean autoPlay = false;

                        // Start the audio cache service if it is not currently running
                        if (cacheService != null)
                            cacheService.download(audioItem.url, false, autoPlay);
                        else
                        {
                            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", autoPlay);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Stop download
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Cancelling needs a connected cache service; without one this case does
                        // nothing.
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            default:
                // If the event was not handled, let our super() method decide
                return super.onContextItemSelected(item);
            }

            // Every known menu group counts as handled
            consumed = true;
        }
        else
        {
            // Let our super() method decide if the item was handled
            return super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Sets up the screen in order: music controls inflated from the stub, button listeners, the
     * list, saved state, then the playlist source, volume stream, ads, display rotation and tint.
     * The playlist either comes from the manager service asynchronously or, when the track list is
     * not expandable, is built from resources at once and bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio133015_activity_title);
        // The controls are inflated in place of the stub before any button is looked up.
        ViewStub audioStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioStub != null)
        {
            audioStub.setLayoutResource(R.layout.music_controls);
            audioStub.setInflatedId(View.NO_ID);
            boolean audioInflated = (audioStub.inflate() != null);
            
            if (!audioInflated)
                audioStub.setVisibility(View.GONE);
        }

        // Listener for play icon click
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        // Listener for pause icon click
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Listener for prev icon click
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // Listener for next icon click
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Listener for shuffle toggle
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        // Listener for repeat toggle
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Configure items in the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Other methods call recyclerView without null checks, so the layout must supply
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ThemeHelper.getThemeId(this);

        // Set up the playlist
        boolean isShowingInfo = false;
        boolean isGettingMetadata = false;

        // These keys must match the ones written in onSaveInstanceState; a restored
        // pendingTrackInfoItem makes onCreate treat a metadata fetch as in progress.
        if (savedInstanceState != null)
        {
            isShowingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem =
                savedInstanceState.getParcelable("GettingTrackInfo");

            isGettingMetadata = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text and the refresh action state
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgressPending =
            	savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // A refresh request does not survive recreation.
        refreshPending = false;
        
        // If we are not loading a playlist at this exact moment, then either
        // load the saved playlist or expand the default playlist
        if (!Audio133015_PlaylistManager.isLoading(this))
        {
            // isExpandable inspects the track types and files arrays to choose between the
            // saved-file path and the direct build.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio133015_track_types,
                R.array.Audio133015_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, unless track info was in progress
                if (!isShowingInfo && !isGettingMetadata)
                    loadPlaylist(86400000L);
                else
                    loadPlaylist(0);
            }
            else
            {
                // Expand the default list from hard-coded values
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                
                expander.id = "Audio133015/playlist_593566_417767_133015";

                // fromResources reads the files, titles, descriptions and track types arrays.
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                    R.array.Audio133015_track_files,
                    R.array.Audio133015_track_titles,
                    R.array.Audio133015_track_descriptions,
                    R.array.Audio133015_track_types);

                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences, so a rebuilt list keeps the user's stored shuffle
                // and repeat choice.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();

                // Show the expanded playlist
                bindPlaylistList();
            }
        }
        else
        {
            // A playlist is loading on the service thread
            if (savedInstanceState == null)
            {
                // With no saved state the expandable flag and the refresh action are recomputed;
                // after recreation they were restored above.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio133015_track_types,
                    R.array.Audio133015_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If we are expanding the list, show the "refresh" progress
            if (Audio133015_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }

        // Set volume control stream type for media controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads, if configured
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // Remember the display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // Called with -1 so the tint comes from the toolbar theme until onToolbarSwatchReady
        // supplies a text color.
        applyToolbarTint(-1);
        return;
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track info box; its inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and closing it clears
     * showingTrackInfo. Id 3 is an indeterminate progress box; cancelling it cancels the running
     * fetch and removes the dialog, so the next showDialog(3) builds it again and onPrepareDialog
     * starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
        case 2: // Track info
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case 3: // Getting track info
            android.app.ProgressDialog pdialog;
            pdialog = new ProgressDialog(this);
            dialog = pdialog;

            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins the share item to the toolbar with its icon when enabled,
     * and keeps the refresh item only when needRefreshAction is set, replaying any progress
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Add content specific options
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = (MenuItem) menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Should this activity show a refresh button?
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
                showRefreshButton();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch and drops the service reference after the superclass has run.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        return;
    }

    /**
     * Shuffle items switch the mode without a toast; repeat items need a playlist. Share builds
     * text from the service's now-playing line plus the url of a remote track, else from the
     * current playlist item, else from the app name. Refresh saves the list position and expands
     * the playlist. Anything not consumed goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        case R.id.share:
            String statusText = "";

            if (audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    statusText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.isRemote())
                {
                    if (statusText.length() > 0)
                        statusText += " ";

                    statusText += trackItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                statusText = formatTrackTitle(playlist.getCurrentItem());
            }

            if (statusText.length() == 0)
            {
                statusText =
                    getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
            }

            // Share the current now playing text
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, statusText);
            startActivity(intent);

            consumed = true;
            break;

        case R.id.refresh:
            // The list position is saved first because expanding rebinds the list, and
            // bindPlaylistList scrolls back to the stored index.
            saveListState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            consumed = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                // The stop button also starts the service in the stop state
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                		Audio133015.this, audioService.getClass());
                startService(stopIntent);
            }

            consumed = true;
            break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause so a later bindPlaylistList can restore it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
        return;
    }

    /**
     * Prepares the managed dialogs each time they show. For id 2 it fills the title, falling back
     * to track_has_no_title, and shows artist, album, year, stream data and description, each with
     * its heading and rule, only when its text is non-empty. For id 3 it starts the fetch for
     * pendingTrackInfoItem, or removes the progress box when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Update the dialog box only if we're showing it
            if (showingTrackInfo && trackInfoView != null)
            {
                // Set the track title
                TextView tempText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tempText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tempText.setText(trackInfoTitle);
                    else
                        tempText.setText(getString(R.string.track_has_no_title));
                }

                View headingObj;
                View lineObj;

                // Set the track artist
                headingObj = trackInfoView.findViewById(R.id.artist_heading);
                lineObj = trackInfoView.findViewById(R.id.artist_line);
                tempText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingObj != null)
                        headingObj.setVisibility(View.VISIBLE);

                    if (lineObj != null)
                        lineObj.setVisibility(View.VISIBLE);

                    if (tempText != null)
                    {
                        tempText.setText(trackInfoArtist);
                        tempText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingObj != null)
                        headingObj.setVisibility(View.GONE);

                    if (lineObj != null)
                        lineObj.setVisibility(View.GONE);

                    if (tempText != null)
                        tempText.setVisibility(View.GONE);
                }

                // Set the track album
                headingObj = trackInfoView.findViewById(R.id.album_heading);
                lineObj = trackInfoView.findViewById(R.id.album_line);
                tempText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingObj != null)
                        headingObj.setVisibility(View.VISIBLE);

                    if (lineObj != null)
                        lineObj.setVisibility(View.VISIBLE);

                    if (tempText != null)
                    {
                        tempText.setText(trackInfoAlbum);
                        tempText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingObj != null)
                        headingObj.setVisibility(View.GONE);

                    if (lineObj != null)
                        lineObj.setVisibility(View.GONE);

                    if (tempText != null)
                        tempText.setVisibility(View.GONE);
                }

                // Set the track year
                headingObj = trackInfoView.findViewById(R.id.year_heading);
                lineObj = trackInfoView.findViewById(R.id.year_line);
                tempText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingObj != null)
                        headingObj.setVisibility(View.VISIBLE);

                    if (lineObj != null)
                        lineObj.setVisibility(View.VISIBLE);

                    if (tempText != null)
                    {
                        tempText.setText(trackInfoYear);
                        tempText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingObj != null)
                        headingObj.setVisibility(View.GONE);

                    if (lineObj != null)
                        lineObj.setVisibility(View.GONE);

                    if (tempText != null)
                        tempText.setVisibility(View.GONE);
                }

                // Set the track Shoutcast metadata
                headingObj = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineObj = trackInfoView.findViewById(R.id.shoutcast_line);
                tempText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingObj != null)
                        headingObj.setVisibility(View.VISIBLE);

                    if (lineObj != null)
                        lineObj.setVisibility(View.VISIBLE);

                    if (tempText != null)
                    {
                        tempText.setText(trackInfoShoutcast);
                        tempText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingObj != null)
                        headingObj.setVisibility(View.GONE);

                    if (lineObj != null)
                        lineObj.setVisibility(View.GONE);

                    if (tempText != null)
                        tempText.setVisibility(View.GONE);
                }

                // Set the track description
                headingObj = trackInfoView.findViewById(R.id.description_heading);
                lineObj = trackInfoView.findViewById(R.id.description_line);
                tempText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingObj != null)
                        headingObj.setVisibility(View.VISIBLE);

                    if (lineObj != null)
                        lineObj.setVisibility(View.VISIBLE);

                    if (tempText != null)
                    {
                        tempText.setText(trackInfoDescription);
                        tempText.setVisibility(View.VISIBLE);

                        final ScrollView scrollview =
                        	(ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollview != null)
                        {
                            // Scrolling is posted so it runs after the text is laid out and the
                            // saved offset can be reached.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingObj != null)
                        headingObj.setVisibility(View.GONE);

                    if (lineObj != null)
                        lineObj.setVisibility(View.GONE);

                    if (tempText != null)
                        tempText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams use MetadataFetchTask on their url unless that url last returned
                // nothing, in which case the dialog opens at once with empty data.
                if (item.type.isLiveStream())
                {
                    // Only fetch stream metadata if the URL differs
                    // from the last one that failed
                    if (isDifferentHtml(item.url))
                    {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask
                        (
                            new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata meta)
                                {
                                    showTrackInfo(item, meta);
                                }
                            }
                        );
                        
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Fetch the metadata of a local asset or a remote file
                    pendingTrackInfoItem = item;
                    TrackInfoListener fetchListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    // Assets are opened through the AssetManager, prefixed with the playlist
                    // folder when one is set, e.g. folder f and url a give f/a; other tracks go to
                    // RemoteMetadataTask by url.
                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(fetchListener);
                        trackInfoTask = task;
                        try
                        {
                            String fileName = item.url;
                            String assetDir = (playlist != null) ? playlist.folder : null;
                            
                            if (assetDir != null && !"".equals(assetDir))
                            	fileName = assetDir + "/" + fileName;

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened the pending state is cleared and the
                            // dialog still opens, showing only the item's own fields.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask task;
                        task = new RemoteMetadataTask(fetchListener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            }
            else
            {
                // With nothing pending, e.g. after a restore without an item, the progress box is
                // removed on the next UI pass instead of staying open.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }

        return;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * shows; an unlisted repeat mode checks the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the shuffle submenu item for the current mode
        MenuItem item = (MenuItem) menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Set the checkbox items for the toggle
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int resId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                	? R.id.shuffle_mode_off
                	: R.id.shuffle_mode_on;

                MenuItem submenuItem = submenu.findItem(resId);

                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        // Check the repeat submenu item for the current mode
        item = (MenuItem) menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Set the checkbox items for the toggle
                int resId;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat)
                {
                default:
                case OFF:
                    resId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem submenuItem = submenu.findItem(resId);

                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the tone types sent by requestStoragePermission; an empty
     * result array means the request was cancelled. Only a grant sets the tone, using
     * pendingTrackIndex, and the pending request is cleared after any code, including those passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // If the request was cancelled, the result arrays are empty
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was granted, so try to save the ringtone
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            // If the request was cancelled, the result arrays are empty
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was granted, so try to save the notification sound
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            // If the request was cancelled, the result arrays are empty
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was granted, so try to save the alarm sound
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear the pending request
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * An expandable list is refreshed from the manager's last status when the activity comes back
     * from being stopped: re-expanded if it was EXPANDED, reloaded with a one-day limit if it was
     * SAVED. Ads are refreshed whenever the list is expandable.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload or re-expand an expandable playlist
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio133015_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        return;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Writes the state onCreate reads back under the same keys. The scroll offset is taken from
     * the live dialog only while it is showing; otherwise the key is left out and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Store the item whose track info is being fetched, if any
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        // Store the last bad HTML request
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Store the track info dialog state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Store scroll position of track info
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Store the track info text
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Store the playlist expandable state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Store the last now playing status
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
        return;
    }

    /**
     * Reads the play mode preference, binds the audio service with its START action unless a bind
     * is active or requested, registers the receivers for service, ringtone and playlist manager
     * broadcasts, and refreshes the seek bar. Receivers are created only when their field is null,
     * matching onStop, which unregisters and clears them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the background audio service
        if (!audioServiceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
            		null, Audio133015.this, AudioService.class);

            // PLAYER_TYPE 0 is the same value the play button sends.
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

            // Bind to a connection which assigns "audioService" on successful connection
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for broadcast intents from the service
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerAppReceiver(audioReceiver, filter);
        }

        // Register a receiver for ringtone set broadcast events
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, filter);
        }

        // Register a receiver for playlist manager broadcast events
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the playlist manager broadcast receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds the
     * service if bound or requested, unregisters the three receivers, stops blinking, forgets
     * cached views that later calls look up again, and hides refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless it is already being saved
        if (playlistExpandable && !Audio133015_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in flight, because bindRequested is set as soon as
        // bindService is called.
        if (audioServiceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Stop listening for broadcast events from the service
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinkHandler != null)
            blinkHandler.stop();
            // The time text is left visible because blinking stops while the activity is stopped.
            if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Cleared so the next updateSeekBar and setTrackTitle calls look the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();

        return;
    }

    /**
     * An action bar color of -1 means none was found, so only the tint changes; the text color
     * becomes the accent tint, or with -1 the toolbar theme decides it.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int textColor)
    {
        if (actionBarColor != -1)
        {
            toolbarColor = actionBarColor;

            // Fill in the background of the music controls
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTint(textColor);
        return;
    }

    @Override
    protected void onUserLeaveHint()
    {
        return;
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    //--------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            return;
        }
    }
    /**
     * Handles playback broadcasts from AudioService, but only while the service plays this
     * activity's playlist, since other lists send the same actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Note: we must filter out events generated by other playlists
            if (isPlayingCurrentPlaylist())
            {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr =
                        intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");

                    // The STATE extra must name a PlaybackState constant; valueOf throws for any
                    // other string.
                    switch (AudioService.PlaybackState.valueOf(stateStr))
                    {
                    case Preparing:
                        // We need to wait until the "prepared" event to get the duration
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Preparing counts as playing for the buttons, so Pause shows while the
                        // track loads.
                        updatePlayPauseButtons(true);

                        // Stop blinking of current time TextView
                        if (blinkHandler != null && currentTimeView != null)
                        {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Track finished, reset the seek bar and time text
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        
                        // Stop blinking of current time TextView
                        if (blinkHandler != null && currentTimeView != null)
                        {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Schedule an update each time the seek bar progresses
                        updateSeekBar();

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        // Stop blinking of current time TextView
                        if (blinkHandler != null && currentTimeView != null)
                        {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The position text keeps blinking until a later Preparing, Playing or Stopped
                    // state stops the timer.
                    case Paused:
                        // Show the play button
                        updatePlayPauseButtons(false);
                        
                        // Start blinking of current time TextView
                        if (blinkHandler != null)
                            blinkHandler.start();

                        break;

                    default:
                        break;
                    }

                    // Every state change redraws the rows so each track's state follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update seek bar and current time text
                    if (seekBar != null)
                    {
                        // The extra defaults to 0 when it is missing.
                        int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text becomes no_track. Otherwise, while the player is stopped, the
                    // title is blanked unless it already shows no_track, the same rule as the
                    // Stopped case above.
                    String nowPlaying = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else
                    {
                        // Don't show the now playing text in the stopped state
                        if (audioService != null)
                        {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped)
                            {
                                if (statusText != null)
                                {
                                    if (!statusText.equals(getString(R.string.no_track)))
                                        nowPlaying = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlaying);
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
                {
                    // The service explains the error in a user-friendly
                    // format, so just show it
                    String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    // A null message leaves the title alone.
                    if (message != null)
                        setTrackTitle(message);
                }
            }

            return;
        }
    }

    /**
     * Reconciles cache entries with the playlist off the UI thread. For each track it clears the
     * downloaded flag of entries whose file is not confirmed on disk, downloads queued items when
     * auto download is on, marks stale PLAYING or STREAMING entries STOPPED, and records the live
     * state of the current track. It returns whether any entry changed, so onPostExecute redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be assigned before execute, since every step reads the activity's playlist and
         * services through it.
         */
        Audio133015 activity;
        
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean listChanged = false;
            boolean queueEnabled;
            boolean autoCleanup;

            // Nothing is scanned without both a playlist and a cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Get the queue and cleanup preferences for the cache subsystem
                autoCleanup = CacheSettings.isCacheEnabled();
                queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Get the currently playing item
                    AudioItem curAudioItem = null;
                    boolean playingCurrentList =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing the comparison target is AudioItem.empty(); the
                    // later status checks also require playingCurrentList, so no track is treated
                    // as current.
                    if (playingCurrentList)
                        curAudioItem = activity.audioService.getCurrentItem();
                    else
                        curAudioItem = AudioItem.empty();

                    // Scan all items in the list
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked before each track and ends the scan early.
                        if (!isCancelled())
                        {
                            AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null)
                            {
                                String key = audioItem.url;
                                boolean isCurItem = audioItem.matches(curAudioItem);

                                // Make sure the audio item obeys the global cleanup policy
                                if (activity.cacheService.contains(key))
                                {
                                    CacheItem cacheItem = activity.cacheService.getItem(key);
                                    if (cacheItem.downloaded)
                                    {
                                        boolean fileExists = false;
                                        
                                        // A downloaded entry keeps its flag only when autoCleanup
                                        // is on and its file exists on disk; in every other case
                                        // it is marked not downloaded.
                                        if (autoCleanup)
                                        {
                                            // If the file exists, then don't clear it
                                            if (activity.cacheService != null)
                                            {
                                                if (key != null && key.length() > 0)
                                                {
                                                    File tempFile = new File(activity.cacheService.getFilePath(key));
                                                    if (tempFile.exists())
                                                        fileExists = true;
                                                }
                                            }
                                        }

                                        if (!fileExists)
                                        {
                                            activity.cacheService.setDownloaded(key, false);
                                            listChanged = true;
                                        }
                                    }

                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued items are started only when automatic download is
                                    // enabled and the track is cacheable and not a live stream.
                                    if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                    {
                                        // Download a queued item if it is downloadable and not a live stream
                                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        {
                                            activity.cacheService.download(audioItem.url, false, false);
                                        }
                                    }
                                    else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                    {
                                        // If this item is not the one currently playing,
                                        // tell the cache service that it has stopped
                                        if (!playingCurrentList || !isCurItem)
                                        {
                                            // An entry still marked as playing or streaming is set
                                            // STOPPED unless it is the service's current track in
                                            // this list.
                                            activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            listChanged = true;
                                        }
                                    }
                                }

                                if (playingCurrentList)
                                {
                                    // User is playing this song currently, tell the cache service
                                    if (isCurItem)
                                    {
                                        // The current track's entry mirrors the service: STREAMING
                                        // or PLAYING while playing, depending on isStreaming,
                                        // PAUSED while paused, and unchanged when stopped.
                                        if (activity.audioService.isPlaying())
                                        {
                                            if (activity.audioService.isStreaming())
                                            {
                                                activity.cacheService.setStatus(key, 
                                                    CacheItem.CacheState.STREAMING);
                                                listChanged = true;
                                            }
                                            else
                                            {
                                                activity.cacheService.setStatus(key, 
                                                    CacheItem.CacheState.PLAYING);
                                                listChanged = true;
                                            }
                                        }
                                        else if (activity.audioService.isPaused())
                                        {
                                            activity.cacheService.setStatus(key, 
                                                CacheItem.CacheState.PAUSED);
                                            listChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                else
                {
                    // Without an audio service, only apply the cleanup policy
                    int count = activity.playlist.size();
                    // Without the audio service only the downloaded-flag cleanup runs, with the
                    // same rule as above.
                    for (int i = 0; i < count; i++)
                    {
                        if (!isCancelled())
                        {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null)
                            {
                                String key = item.url;
                                if (activity.cacheService.contains(key))
                                {
                                    CacheItem cacheItem = activity.cacheService.getItem(key);
                                    if (cacheItem.downloaded)
                                    {
                                        boolean fileExists = false;
                                        
                                        if (autoCleanup)
                                        {
                                            if (activity.cacheService != null)
                                            {
                                                if (key != null && key.length() > 0)
                                                {
                                                    File tempFile = new File(activity.cacheService.getFilePath(key));
                                                    if (tempFile.exists())
                                                        fileExists = true;
                                                }
                                            }
                                        }

                                        if (!fileExists)
                                        {
                                            activity.cacheService.setDownloaded(key, false);
                                            listChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }

            // The flag is boxed so it can pass through the generic Object result.
            Boolean changed = new Boolean(listChanged);

            return(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled task never redraws, even if entries changed.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    // Refresh the playlist UI with the new cache states
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
    /**
     * Both ringtone results are received, but nothing is done with either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Nothing is done for either result
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action))
            {
            }

            return;
        }
    }

    /**
     * Turns playlist manager broadcasts into screen updates: a loaded or expanded list replaces
     * this playlist, takes the stored modes, is reconciled with the service's copy and bound to
     * the list; a failed load expands the default list; an expand error hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {				
                // Is the bound audio service playing this playlist, or none?
                boolean replaying =
                    (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

                // Cache new repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get a reference to the playlist just loaded from the file
                Playlist loadedList = Audio133015_PlaylistManager.getCurrentPlaylist();

                // If a playlist exists, bind the list view to the data model
                if (loadedList != null)
                {
                    // Preserve existing repeat mode and shuffle mode
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile the service's playlist with this instance
                    reconcileServicePlaylist(playlist);

                    bindPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // replaying was computed against the previous playlist, before the assignment
                    // above, and gives the service the new object even when
                    // reconcileServicePlaylist returned early.
                    if (replaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seek bar, and start listening to seek events
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // Blink the "current time" text if the audio service is paused
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the default list from hard-coded values
                expandPlaylist();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Is the bound audio service playing this playlist, or none?
                boolean expanded =
                    (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

                // Cache new repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get a reference to the expanded playlist
                Playlist loadedList = Audio133015_PlaylistManager.getCurrentPlaylist();
                
                // If a playlist exists, bind the list view to the data model
                if (loadedList != null)
                {
                    // Preserve existing repeat mode and shuffle mode
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile the service's playlist with this instance
                    reconcileServicePlaylist(playlist);

                    bindPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // As in the load case, expanded is measured against the previous playlist and
                    // hands the service the new object.
                    if (expanded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Deactivate the "refresh" progress
                hideRefreshButton();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133015.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // One possible error is that the playlist
                // was not expanded properly
                String statusStr = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (statusStr != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by ending the refresh progress.
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshButton();
                        break;

                    default:
                        break;
                    }
                }    
            }

            return;
        }
    }
}
