/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle, repeat and a seek bar. The playlist is either built
 * at once from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved
 * by Audio163076_PlaylistManager, whose results come back as broadcasts. onStart binds the service
 * and registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * screen updates from the services arrive only between those two calls. currentPlaylist is the
 * shared state: the service connection and the receivers replace or sync it, and playback commands
 * go to the service only when isPlaybackActive finds it holding a matching playlist. A per-track
 * context menu sets ringtones after the write-settings and storage permission steps, shares text,
 * and opens a track info dialog whose metadata is fetched by worker tasks.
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
 * The activity is its own click, list-item and context-menu listener; refreshList passes it to
 * PlaylistAdapter in all three roles, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu.
 */
public class Audio163076 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.PlaylistItemListener,
               PlaylistAdapter.ContextMenuListener
{
    //--------------------------------------------------------------------------------------------
    // central analytics settings for this activity
    private static boolean trackStatsEnabled = true;

    // ---------------------------------------------------------------------------------------------
    int themeIndex = -1;

    /**
     * Title color from the toolbar swatch, set in onToolbarSwatchReady and used there as the
     * background of the music controls.
     */
    private int swatchColor;

    //--------------------------------------------------------------------------------------------
    private Playlist currentPlaylist;
    private CacheHandle cacheHandle;

    /**
     * Lists the tracks. refreshList creates its adapter on first use, and playlist, index and
     * cache changes redraw it through notifyDataSetChanged.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by savePosition to record the first fully visible row and by refreshList to scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //--------------------------------------------------------------------------------------------
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers one
     * only when the field is null, and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    //--------------------------------------------------------------------------------------------
    private SeekBar seekBar;
    /**
     * Views found lazily with findViewById and cached. onStop nulls titleView and seekBar, and
     * playTrack nulls titleView, so the next lookup and the next updateSeekBar start fresh.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;

    //--------------------------------------------------------------------------------------------
    private int pendingRequestCode = -1;
    /**
     * Hold a ringtone request between the permission dialogs and their callbacks:
     * pendingRequestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingRingtoneType receives the track position. -1 in either means nothing is pending. Both
     * go into the instance state, so a request started before recreation can still be finished by
     * onActivityResult or onRequestPermissionsResult.
     */
    private int pendingRingtoneType = -1;

    // ---------------------------------------------------------------------------------------------
    // color settings
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused by showToast, which changes its text and shows
     * it again instead of making a new one each time.
     */
    private Toast toast = null;
    /**
     * Starting colors; applyTheme overwrites both from the toolbar theme or the swatch body color
     * before the controls are tinted.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Used for indicators that are off: shuffle in SEQUENTIAL mode and repeat in OFF mode.
     */
    private int inactiveColor = 0xDFFFFFFF;

    //------------[AudioService]------------------------------------------------------------------
    private boolean serviceBound = false;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so a bind in flight is not repeated, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBinding = false;
    /**
     * Set in playbackConnection.onServiceConnected and cleared only in onDestroy; every use in
     * this class checks it for null first.
     */
    private AudioService audioService;

    //------------[AudioCacheService]-------------------------------------------------------------
    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheConnection; cacheService itself is the reference the cache actions
     * check.
     */
    private boolean cacheConnected;

    //--------------------------------------------------------------------------------------------
    private boolean ringtoneEnabled = true;           // set ringtone option
    /**
     * These option flags all start true and nothing in this class changes them; each one is
     * checked both when the context menu is built and again when its item is chosen, and
     * shareIconEnabled decides whether the toolbar keeps the share item.
     */
    private boolean notificationEnabled = true;       // set notification sound option
    private boolean alarmEnabled = true;              // set alarm sound option
    private boolean shareEnabled = true;              // share track option
    private boolean shareIconEnabled = true;          // add share icon to action bar


    //--------------------------------------------------------------------------------------------
    private CacheSyncTask cacheSyncTask;

    // ---------------------------------------------------------------------------------------------
    private String getListeningText(AudioItem item)
    {
        // Builds "title (genre, artist, album)" from the non-empty parts, then appends a shareable
        // URI. For example, title "T", artist "A", album "L" and no genre give "T (A, L)", and a
        // shareable uri "u" makes it "T (A, L) u". Without a title the URI alone is used. The
        // result is wrapped in the listening_to string unless it is empty.
        String text = "";

        // A null item leaves text empty, so the method returns an empty string and the share code
        // falls back to the theme name.
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                text = item.title;

                // The genre slot of the text is filled from the item's year field.
                String genre = item.year;
                String artist = item.artist;
                String album = item.album;

                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);

                // The branches keep commas only between present parts. Example: only an album "L"
                // gives "T (L)"; artist "A" and album "L" give "T (A, L)"; with none of the three
                // the title stays bare.
                if (hasGenre || hasArtist || hasAlbum)
                {
                    text += " (";
                    if (hasGenre)
                    {
                        text += genre;
                        if (hasArtist) text += ", " + artist;
                        if (hasAlbum) text += ", " + album;

                    } else if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                    } else if (hasAlbum)
                    {
                        text += album;
                    }
                    text += ")";
                }

                // Only remote items get their URL appended; a local track is described by its
                // title and tags alone.
                if (item.isRemote())
                {
                    if (text.length() > 0) text += " ";
                    text += item.url;
                }

            } else
            {
                // we have no title; use URL instead
                if (item.url != null && item.url.length() > 0)
                {
                    text = item.url;
                } else
                {
                    text = "";
                }
            }
        }

        // listening_to is a format string that takes the built text; an empty result is passed
        // back unformatted so callers can test its length.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio163076_activity_title);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //----------------------------------------------------------------------------------------------
    private int rotation = -1;

    /**
     * Finishes a ringtone-type request once WRITE_EXTERNAL_STORAGE is granted. id is the request
     * code 1, 2 or 3 taken from the context-menu group, and type carries the track position.
     * Without the permission it shows a rationale dialog first or asks the system directly, using
     * id as the permission request code so onRequestPermissionsResult can map the answer back;
     * with the permission it calls setAsRingtone at once.
     */
    private void checkStoragePermission(final int id, final int type)
    {
        // Stored before any dialog opens, because the anonymous listeners below and the later
        // permission callback read these fields rather than the parameters.
        pendingRequestCode = id;
        pendingRingtoneType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True after the user has denied the permission before, so the reason is shown in a
            // confirm dialog ahead of the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio163076.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            // Cancel, and any other button value, drops the request so nothing
                            // stays pending; the cancel listener below does the same for a dialog
                            // dismissed with back or a tap outside.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
            }
        } else // permission is already granted
        {
            // do the work based on the request code
            switch (id)
            {
                // Maps the group to a RingtoneManager type. Example: group 2 with track position 5
                // calls setAsRingtone(5, TYPE_NOTIFICATION); an unknown id does nothing.
                case 1: // ringtone
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared here because the request finished synchronously; on the asynchronous path
            // onRequestPermissionsResult clears them instead.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    //----------------------------------------------------------------------------------------------
    private void startLoadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis goes
        // into the MAX_AGE_MILLISECS extra: onCreate passes 0 or one day, onRestart one day. The
        // outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.action.LOAD", null, Audio163076.this, Audio163076_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163076_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // see whether we need to start expanding again
        if (playlistExpandable)
        {
            AdManager.refresh();

            // On return from the background an expandable playlist is refreshed by the manager's
            // status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day limit
            // (24 * 60 * 60 * 1000 = 86,400,000 ms), and any other status leaves the list as it
            // is.
            PlaylistStatus status = Audio163076_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED)
            {
                startLoadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // sets the resource string ID to use as the default title
        setToolbarTitle(R.string.Audio163076_activity_title);

        // Inflates the music controls into the stub. With View.NO_ID as the inflated id the new
        // root keeps the id from its own layout; if inflation yields nothing the stub is hidden.
        ViewStub controlsSub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsSub != null)
        {
            controlsSub.setLayoutResource(R.layout.music_controls);
            controlsSub.setInflatedId(View.NO_ID);
            View controlsSubView = controlsSub.inflate();
            if (controlsSubView == null) controlsSub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not cached yet, and each routes its clicks to onClick,
        // which tells them apart by view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);

        // ---------------------------------------------------------------------
        // set up recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so it can skip re-measuring itself when
        // the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme has not been read yet; the index is later used to name the theme in
        // share text.
        if (themeIndex == -1)
        {
            themeIndex = ThemeHelper.getThemeId(this);
        }

        // true when restoring with track info shown or being fetched
        boolean isExpanding = false;

        // Restores what onSaveInstanceState wrote; the keys must stay identical on both sides, and
        // missing ints fall back to the defaults given here.
        if (savedInstanceState != null)
        {
            // when restoring with track info, force-load the playlist from the
            // cache instead by setting the MAX_AGE_MILLISECS to 0
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            isExpanding = showingTrackInfo; // special case for instance state resume; don't redownload
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An in-flight track info fetch is saved as this item, so its presence also counts as
            // expanding and selects a max age of 0 below.
            if (trackInfoItem != null) isExpanding = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last now-playing text is shown at once, before the service connects and sends
            // fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setNowPlayingText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Restores a permission request that was in progress, so onActivityResult or
            // onRequestPermissionsResult can still complete it in the new instance.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // don't auto-start playback on connect
        startOnConnect = false;

        // ---------------------------------------------------------------------
        // set up playlist manager
        if (!Audio163076_PlaylistManager.isLoading(this))
        {
            // No load is running, so decide afresh whether the manager is needed. Expandable
            // playlists load asynchronously and turn on the refresh action; others are built
            // synchronously from the four resource arrays and listed immediately.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163076_track_types, R.array.Audio163076_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age 0 while track info is shown or being fetched, otherwise 86,400,000 ms,
                // which is one day.
                long millis = (showingTrackInfo || isExpanding) ? 0 : 24 * 60 * 60 * 1000;
                startLoadPlaylist(millis);
            } else
            {
                // create the original current playlist for this activity
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same id, so both paths build playlists under one id.
                expander.id = "Audio163076/playlist_593566_417767_163076";

                Playlist.PlaylistExpander loaded =
                        expander.fromResources(this,
                                R.array.Audio163076_track_files,
                                R.array.Audio163076_track_titles,
                                R.array.Audio163076_track_descriptions,
                                R.array.Audio163076_track_types);
                // The saved shuffle and repeat modes are applied to the new playlist before it is
                // built.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = this.getClass().getName();
                currentPlaylist = loaded.build();

                // Creates or updates the adapter and scrolls to the row saved by savePosition.
                refreshList();
            }

        } else
        {
            // A load is already running, for example one started before a recreation. Only a fresh
            // start recomputes playlistExpandable; after recreation the restored values stand, and
            // the running load's broadcast delivers the playlist.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163076_track_types, R.array.Audio163076_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio163076_PlaylistManager.isExpanding(this))
            {
                // we have a currently-expanding playlist; get the special
                // progress bar displayed right
                showRefreshAction();
            }
        }

        // Volume adjusts music while in app.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // adds audio advertising banner
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // save display's rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // rotation stays -1 when no display is returned.
        if (display != null) rotation = display.getRotation();

        // apply the default theme colors
        applyTheme(-1);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a play mode changed elsewhere applies when the screen returns.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binding happens once per start; the flags stop a second bindService while the first
        // connection is still pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service when it is not running; the result arrives
            // asynchronously in playbackConnection.onServiceConnected.
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, Audio163076.this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio filter lists the five service broadcasts AudioServiceReceiver handles; a
        // broadcast whose action is not added here never reaches it.
        if (audioReceiver == null)
        {
            // setup intent filters
            IntentFilter audioFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // register intent filters
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerAppReceiver(audioReceiver, audioFilter);
            }

        }

        // Ringtone results from SetRingtoneService are received only while this screen is started.
        if (ringtoneReceiver == null)
        {
            // setup intent filters
            IntentFilter rtFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            rtFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            rtFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // register intent filters
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerAppReceiver(ringtoneReceiver, rtFilter);
            }
        }

        // Receives the playlist manager's load, save, expand and error broadcasts; an expansion
        // finishing while the activity is stopped is therefore not seen here, and onRestart checks
        // the manager's status instead.
        if (playlistReceiver == null)
        {
            // setup intent filters
            IntentFilter rtFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            rtFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            rtFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            rtFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            rtFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.ERROR");
            rtFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // register intent filters
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerAppReceiver(playlistReceiver, rtFilter);
            }
        }

        // Until the service is connected this only disables the seek bar; onServiceConnected calls
        // it again with a service.
        updateSeekBar();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //----------------------------------------------------------------------------------------------
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint()
    {
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll row and playlist state each time the screen leaves the foreground, so
        // the next refreshList scrolls back to the same row.
        savePosition();
        retainingInstance = false;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A pending metadata task is cancelled so its callback does not post dialogs to a
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // The service reference is dropped and the blinking of the paused time display ends.
        audioService = null;
        blinkTimer.stop();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor)
    {
        // -1 means no title swatch color; the controls keep their current background and only the
        // body color is applied.
        if (titleColor != -1)
        {
            swatchColor = titleColor;

            // now reset the background of the music controls
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(swatchColor);
            }
        }

        // applyTheme treats a bodyColor of -1 as a request to take the color from the toolbar
        // theme.
        applyTheme(bodyColor);
    }

    //----------------------------------------------------------------------------------------------
    private void applyTheme(int bodyColor)
    {
        // -1 means: take the text color from the toolbar theme
        if (bodyColor == -1)
        {
            // When the theme attribute is missing (0) activeColor keeps its previous value, which
            // starts at 0xDFFFFFFF.
            int dark_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (dark_theme != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, dark_theme));
            }
        } else
        {
            activeColor = bodyColor;
        }

        // inactiveColor equals activeColor unless a toolbar theme is present to derive a dimmer
        // shade from it.
        inactiveColor = activeColor;

        int dark_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (dark_theme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, dark_theme), activeColor);
        }

        // Play, pause, previous, next, the title and both times use activeColor; the shuffle and
        // repeat indicators start in inactiveColor until updateShuffleIcon and updateRepeatIcon
        // color them from the current modes.
        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(activeColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(activeColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(activeColor);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();

        // Only expandable playlists are written through the manager, and not while a save is
        // already running, so two saves do not overlap.
        if (playlistExpandable && !Audio163076_PlaylistManager.isSaving(this))
        {
            savePlaylistToManager();
        }

        // A running cache sync is cancelled; its loop checks isCancelled per item and
        // onPostExecute skips the redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag counts, since bindService registers the connection before onServiceConnected
        // runs; both are cleared so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            // unbind from the playback service
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister receivers
        if (audioReceiver != null)
        {
            // Each receiver is unregistered and nulled, which lets onStart register a new one next
            // time.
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

        // A null titleView makes the next updateSeekBar refresh the now-playing text.
        titleView = null;
        seekBar = null;

        // The receivers are gone, so no PLAYLIST_EXPANDED broadcast can hide the refresh spinner;
        // it is collapsed here instead.
        hideRefreshAction();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the screens that count as parents of this one, read from a resource
        // array.
        String[] ret = getResources().getStringArray(R.array.activity_000_classes);
        return ret;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; onCreate reads its presence to load the playlist
        // with max age 0.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is stored and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // save the current scroll location
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        // pendingRingtoneType is stored under PendingTrackIndex; onCreate reads the same key back.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingRingtoneType);
    }


    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void setContentView()
    {
        // Supplies the layout that the base class installs as this screen's content.
        setContentView(R.layout.audio_main);
    }

    //----------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();


            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // the ringtone is set; nothing to refresh on this screen

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action))
            {
                // the ringtone could not be set; no alert is shown
            }

        } // end of onReceive
    }  // end of SetRingtoneReceiver


    //----------------------------------------------------------------------------------------------
    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Applies the mode to the local playlist and to the service's playlist, updates the
        // indicator, stores the mode under PLAYLIST_MODE and optionally shows a toast.
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        if (audioService != null)
        {
            Playlist pl = audioService.getPlaylist();
            if (pl != null)
            {
                pl.shuffleMode = mode;

                if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                    // The service's playlist is shuffled separately only when there is no local
                    // playlist or hasSameOrder reports that its order differs from the local one
                    // just shuffled.
                    if (currentPlaylist == null || !pl.hasSameOrder(currentPlaylist))
                    {
                        pl.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(mode);

        // getShuffleMode reads the same file and key, so the choice survives restarts; commit
        // writes synchronously before the toast appears.
        SharedPreferences sharedPref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL and unknown modes reset the drawable and dim it; SHUFFLE keeps the current
        // drawable and colors it active.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    //----------------------------------------------------------------------------------------------
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF and unknown modes show the plain repeat drawable dimmed; ONE_TRACK switches to the
        // repeat-one drawable and ALL_TRACKS to the plain one, both ending in activeColor.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryLight = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(primaryLight);
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service gets the mode through its setter, the local playlist through its field, and
        // the choice is stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sharedPref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    //----------------------------------------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference wins, defaulting to OFF when the key is absent; valueOf throws
        // IllegalArgumentException if the stored text is not a RepeatMode name. The playlist and
        // service fallbacks apply only when getSharedPreferences returns null and mode stays null.
        Playlist.RepeatMode mode = null;

        SharedPreferences sharedPref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            String text = sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(text);
        }

        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            } else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    //----------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws
        // if the stored text is not a ShuffleMode name.
        Playlist.ShuffleMode mode = null;

        SharedPreferences sharedPref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            String text = sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }

        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            } else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    //----------------------------------------------------------------------------------------------
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener that tells them apart by the which argument; back or an
        // outside tap goes to cancelListener instead.
        AlertDialog.Builder build =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener);

        build.setOnCancelListener(cancelListener);

        build.create().show();
    }

    //----------------------------------------------------------------------------------------------
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing flag is honored only when the service is playing this playlist, so playback
        // started for another list still shows the play button here; exactly one of the two
        // buttons is visible afterwards.
        boolean playing = isPlaying && isPlaybackActive();

        // sets play/pause button visibility
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean canWriteSettings()
    {
        // WRITE_SETTINGS became a special permission at API level 23 (M); earlier versions grant
        // it at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        } else
        {
            return true;
        }
    }

    /**
     * Explains the need, then opens the system's write-settings screen for this package with
     * request code 50; onActivityResult picks the pending request up from there.
     */
    private void requestWriteSettings(final int requestCode, final int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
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
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    //----------------------------------------------------------------------------------------------
    private boolean isPhoneCapable()
    {
        // Defaults to true, also when no TelephonyManager is available; only PHONE_TYPE_NONE, a
        // device without a phone radio, returns false.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------
    private void syncWithService(Playlist playlist)
    {
        // Hands playlist to the service after aligning its current index and playback state with
        // what the service is doing. A service without a playlist simply receives this one, and
        // nothing happens when either argument is null.
        if (audioService != null && playlist != null)
        {
            Playlist audPlaylist = audioService.getPlaylist();
            if (audPlaylist != null)
            {
                // There are three cases. If the service playlist is currentPlaylist itself, the two
                // are already in step. If the service holds a different playlist altogether,
                // return without handing ours over, so playback started elsewhere is left alone.
                // Otherwise it is the same playlist, possibly a separate instance, and the current
                // index is worked out below.
                if (audPlaylist.equals(currentPlaylist))
                {
                    // currentPlaylist has KNOWN synchronization with the audio service's
                }
                else if (!audPlaylist.matches(playlist))
                {
                    // outside of KNOWN synchronization above, do NOT sync from different playlist to audio service
                    return;
                }
                else
                {
                    // possibly UNKNOWN synchronization; set current playlist manually
                    int checkSelector = audPlaylist.getCurrentIndex();
                    // Example: service index 3 whose item is the service's current item keeps 3.
                    // If the index is -1 or points elsewhere, the current track is searched by
                    // item and then by URL, so a hit at 7 selects 7; a null track leaves -1, which
                    // isValidIndex rejects.
                    if (checkSelector == -1 || !AudioItem.areSame(audPlaylist.getItem(checkSelector), audioService.getCurrentItem()))
                    {
                        // in the event the audio service's selector is not set or no match
                        // we might be able to find a match from the current track
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            // attempt match by AudioItem
                            checkSelector = playlist.indexOf(track);
                            if (checkSelector == -1)
                            {
                                // attempt match by URI
                                checkSelector = playlist.indexOfUri(track.url);
                            }
                        } else
                        {
                            checkSelector = -1;
                        }
                    }

                    // if we have a valid selector, make our playlist sync
                    if (playlist.isValidIndex(checkSelector))
                    {
                        playlist.setCurrentIndex(checkSelector);
                    }
                }

                // in ALL cases that we made it to this point, save the player state
                playlist.playbackState = audioService.getPlaybackState();
            }

            // finally, we can send the playlist to the service as is
            audioService.setPlaylist(playlist);

            // startIndex is reset to 0 after each hand-over, as every other setPlaylist call in
            // this class does.
            audioService.startIndex = 0;
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setTotalTimeText(String text)
    {
        // Finds and caches the time view on first use; with no such view in the layout the text is
        // dropped.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setNowPlayingText(String text)
    {
        // statusText is kept even when the title view is missing, so onSaveInstanceState still
        // saves it and the stopped-state checks can compare it.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }


    //----------------------------------------------------------------------------------------------
    private static String getEventName()
    {
        // Builds "audio_event": "Audio".toLowerCase() gives "audio" and "_event" is appended.
        return "Audio".toLowerCase() + "_event";
    }

    //----------------------------------------------------------------------------------------------
    private boolean isPlaybackActive()
    {
        // True only when the service is bound and its playlist matches currentPlaylist. The
        // receivers, the seek bar and the previous and next buttons all use it to leave alone
        // playback that belongs to another playlist.
        return audioService != null
                && currentPlaylist != null
                && currentPlaylist.matches(audioService.getPlaylist());
    }

    //----------------------------------------------------------------------------------------------
    private void playTrack(int position)
    {
        // Selects position locally, hands currentPlaylist to the service with autoplay off, then
        // sends a play intent that carries the index. Nothing is sent when the adapter has no item
        // there or the service is not yet connected.
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selection = adapter != null ?
                adapter.getItem(position) : null;
        if (selection != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio163076.this, audioService.getClass());
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
                startService(intent);

                // Forces the next updateSeekBar to fetch fresh now-playing text for the new track.
                titleView = null;

                // When the connection is lost the same intent is used to bind again and
                // playbackConnection refreshes the controls; otherwise updateSeekBar does it at
                // once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    updateSeekBar();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private String getRingtoneTypeName(int type)
    {
        // Names the type for messages; any type other than the three RingtoneManager constants
        // throws IllegalArgumentException.
        String result = "";
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------
    private void setAsRingtone(int index, int type)
    {
        // land here if permission for writing external storage is granted
        String externalState = Environment.getExternalStorageState();
        // Requires mounted external storage. It then checks in order: a playlist exists, the index
        // is valid, the item is not a live stream, and for TYPE_RINGTONE the device has a phone
        // radio; after that SetRingtoneService receives the item, the playlist folder and the
        // type, and reports back to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(externalState)) // storage mounted for write access
        {
            if (currentPlaylist != null)
            {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index))
                {
                    item = currentPlaylist.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // can't set a live stream as ringtone
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(Audio163076.this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // warn the user that only notifications and alarms can be set on a WiFi only device
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio163076.this, message, Toast.LENGTH_LONG).show();
                        return;

                    } else
                    {
                        Intent ringtoneIntent = new Intent(Audio163076.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    }

                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else // not mounted
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(Audio163076.this, message, Toast.LENGTH_LONG).show();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Play sends this screen's playlist to the service again, so the service plays
                // this list; the index comes from the local selection, or 0 when there is no
                // playlist.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(currentPlaylist);

                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio163076.this, audioService.getClass());
                        int idx = 0;
                        if (currentPlaylist != null)
                        {
                            idx = currentPlaylist.getCurrentIndex();
                        }
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", idx);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio163076.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio163076.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // With matching playback the service moves back a track; otherwise only the local
                // selection moves and the list redraws, without starting playback.
                case R.id.prev:
                    if (isPlaybackActive())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio163076.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (currentPlaylist != null)
                    {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Same split as previous: the service skips ahead, or the local selection advances
                // with reason MANUAL and the list redraws.
                case R.id.next:
                    if (isPlaybackActive())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio163076.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (currentPlaylist != null)
                    {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between two states only: SEQUENTIAL turns into SHUFFLE, and any other
                // mode turns back into SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        String text = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);

                    } else
                    {
                        String text = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                    }
                    break;

                // Each tap moves one step through the cycle OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
                        case OFF:
                            String msg = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                            break;
                        case ONE_TRACK:
                            msg = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                            break;
                        case ALL_TRACKS:
                            msg = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, msg);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the return from the write-settings screen. The storage step resumes
        // only when permission was granted and both pending values are still set; otherwise the
        // request is dropped. super runs for every code.
        switch (requestCode)
        {
            case 50:
            {
                // returning from the system's write settings screen
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    {
                       checkStoragePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are those checkStoragePermission passes; an empty grantResults, as from an
        // interrupted request, counts as denied. The track position comes from
        // pendingRingtoneType, and the pending values are cleared for every code, including those
        // handed to super.
        switch (requestCode)
        {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Builds the per-track menu. The group id picks the action and the item id carries the
        // track position, which onContextItemSelected reads back with getItemId.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
        {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null)
            {
                String menuTitle = item.title;
                menu.setHeaderTitle(menuTitle);
                // Track info, group 6, is offered only for a non-null item; the entries below
                // depend on the option flags alone.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // only add the ringtone item if in settings
            if (ringtoneEnabled && isPhoneCapable())
            {
                // The ringtone entry also needs a phone radio, so devices where isPhoneCapable is
                // false never offer it; notification and alarm entries depend only on their flags.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // only add the notification item if in settings
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // only add the alarm item if in settings
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;

        int selector = item.getItemId();
        // An item id of -1 is not treated as a track position and goes to the superclass.
        if (selector == -1)
        {
            result = super.onContextItemSelected(item);

        } else
        {
            int group = item.getGroupId();
            switch (group)
            {
                // Each ringtone-type group first makes sure WRITE_SETTINGS is granted, asking
                // through the system screen if not, then goes on to the storage check; the group
                // number doubles as the request code 1, 2 or 3.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(group, selector);
                        } else // attempt to request permission to modify settings
                        {
                            requestWriteSettings(group, selector);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(group, selector);
                        } else // attempt to request permission to modify settings
                        {
                            requestWriteSettings(group, selector);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(group, selector);
                        } else // attempt to request permission to modify settings
                        {
                            requestWriteSettings(group, selector);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (currentPlaylist != null)
                        {
                            AudioItem selection = currentPlaylist.getItem(selector);

                            if (selection != null)
                            {
                                String message = getListeningText(selection);
                                // An item with neither title nor URL yields no text, so the share
                                // falls back to naming the theme.
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (currentPlaylist != null)
                    {
                        AudioItem selection = currentPlaylist.getItem(selector);
                        if (selection != null)
                        {
                            selection.type.isLiveStream();

                            // set item before showing dialog, since the
                            // dialog preparation starts the fetch
                            trackInfoItem = selection;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 to 19 act on the cache and on playback of the chosen track;
                // onCreateContextMenu in this class adds only groups 1, 2, 3, 4 and 6.
                case 11:
                    if (currentPlaylist != null)
                    {
                        AudioItem selection = currentPlaylist.getItem(selector);
                        if (selection != null)
                        {
                            // Only cacheable items that are not live streams are downloaded; the
                            // third download argument matches the AUTOPLAY extra used when the
                            // service still has to be started.
                            if (selection.isCacheable() && !selection.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(selection.url, false, true);
                                }
                                else
                                {
                                    // cache service not yet running -- start it
                                    Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", selection.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (currentPlaylist != null)
                    {
                        AudioItem selection = currentPlaylist.getItem(selector);
                        if (selection != null)
                        {
                            if (selection.isCacheable() && !selection.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(selection.url, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", selection.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling a download needs a connected cache service; without one the choice is
                // ignored.
                case 13:
                    if (currentPlaylist != null && cacheService != null)
                    {
                        AudioItem selection = currentPlaylist.getItem(selector);
                        if (selection != null)
                        {
                            cacheService.cancelDownload(selection.url);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track through playTrack.
                case 14:
                    playTrack(selector);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(selector);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the chosen track is the current one of the playlist the service
                // is playing; group 17 below stops under the same condition.
                case 16:
                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean playing =
                                currentPlaylist.matches(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(selector);
                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // pause current
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio163076.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean playing =
                                currentPlaylist.matches(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(selector);
                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // stop current
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio163076.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets a track to its start: the current track also seeks to 0, and the cached
                // progress for its URI is set to 0 when the cache service is connected. The list
                // redraws only if something was reset.
                case 18:
                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean playing = false;
                        boolean reset = false;

                        playing =
                                currentPlaylist.matches(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(selector);
                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(currentPlaylist.getUri(selector), 0);
                            }
                            reset = true;

                        } else if (cacheService != null)
                        {
                            // not the current track, so just
                            // reset the position
                            cacheService.setProgress(currentPlaylist.getUri(selector), 0);
                            reset = true;
                        }

                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file for the track, starting the cache service with a DELETE
                // intent when it is not connected.
                case 19:
                    if (currentPlaylist != null)
                    {
                        AudioItem selection = currentPlaylist.getItem(selector);
                        if (selection != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(selection.url);
                            }
                            else
                            {
                                // service not running, start it and queue action
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", selection.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass result directly instead of true.
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // share icon in the action bar
        if (shareIconEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for playlists built by the manager. A showRefreshAction call
        // made before the menu existed left startProgressWhenReady set, and the spinner starts now
        // that refreshItem is known.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //----------------------------------------------------------------------------------------------
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a showRefreshAction call made while refreshItem was null;
     * needRefreshAction says whether the menu keeps the refresh item. Both are saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored modes: any shuffle mode other than
        // SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                int selectItem;
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    selectItem = R.id.shuffle_mode_off;
                } else
                {
                    selectItem = R.id.shuffle_mode_on;
                }

                MenuItem selectedItem = sub.findItem(selectItem);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                int selectItem;
                Playlist.RepeatMode playerMode = getRepeatMode();
                switch (playerMode)
                {
                    case OFF:
                        selectItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectItem = R.id.repeat_mode_all;
                        break;
                    default:
                        selectItem = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = sub.findItem(selectItem);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //----------------------------------------------------------------------------------------------
    private void showRefreshAction()
    {
        // Expanding the action view shows the spinner at once; without the menu item the request
        // is remembered for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    //----------------------------------------------------------------------------------------------
    private void hideRefreshAction()
    {
        // Get our refresh item from the menu
        if (refreshItem != null)
        {
            // Collapses the spinner if the item exists and always clears the deferred request, so
            // a later menu creation does not start it.
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // This item only shows a toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // handled stays false for the two shuffle items, so the returned value comes from
            // super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items act only when a playlist exists; without one they fall through to
            // super.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio163076.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The scroll row is stored before the manager rebuilds the playlist, so refreshList
            // can return to it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                handled = true;
                savePosition();  // save the current position before we refresh
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Example: service text "Song" for a remote item with URL u gives the listening_to
            // text for "Song" followed by " u"; if the service text is empty or equals no_track,
            // the text is just "u".
            case R.id.share:
                handled = true;
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0) text += " ";
                        text += audioItem.url;
                    }

                } else if (currentPlaylist != null)
                {
                    // Without a selected track (-1) the text stays empty and the theme name is
                    // shared instead.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        AudioItem audioItem = currentPlaylist.getCurrentItem();
                        text = getListeningText(audioItem);
                    }
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------------------
    private void savePosition()
    {
        // Stores the first fully visible row, or 0 when none is (for example an empty list), in
        // this activity's own preferences, together with the playlist's playback state name and
        // current index; refreshList scrolls back to listIndex.
        if (layoutManager != null)
        {
            int result = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (result == RecyclerView.NO_POSITION)
            {
                // keep at beginning
                result = 0;
            }

            // save index and top position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", result);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the worker reads; the task reconciles the cache
         * service's per-URL records with the playlist and the current playback off the main thread
         * and returns whether anything changed.
         */
        Audio163076 audio;

        //------------------------------------------------------------------------------------------
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean doUpdate = false;

            if (audio.currentPlaylist != null && audio.cacheService != null)
            {
                // deleteDownloadedOnMiss decides whether files on disk are checked;
                // downloadWhenQueued lets queued items start downloading.
                boolean deleteDownloadedOnMiss = CacheSettings.isCacheEnabled();
                boolean downloadWhenQueued = CacheSettings.isAutoDownloadEnabled();

                if (audio.audioService != null)
                {
                    boolean playingThisPlaylist = audio.currentPlaylist.matches(audio.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the
                    // comparison item for playingThisItem.
                    AudioItem currPlaying = playingThisPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.currentPlaylist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked once per item, so cancel(true) from onStop ends
                        // the loop early.
                        if (isCancelled()) break;

                        AudioItem pi = audio.currentPlaylist.getItem(i);
                        if (pi != null)
                        {
                            String uri = pi.url;
                            boolean playingThisItem = pi.matches(currPlaying);

                            // if the downloaded file is missing on the
                            // filesystem, mark it as not downloaded now
                            if (audio.cacheService.contains(uri))
                            {
                                CacheItem ci = audio.cacheService.getItem(uri);
                                if (ci.downloaded)
                                {
                                    // found starts false and only the file check below can set it,
                                    // which runs when isCacheEnabled is true and the URI is
                                    // non-empty; a record left with found false is marked not
                                    // downloaded and flags a redraw.
                                    boolean found = false;
                                    if (deleteDownloadedOnMiss)
                                    {
                                        // verify that the file exists in the filesystem;
                                        // if it doesn't exist, set it as not-downloaded
                                        File cachedFile = null;

                                        if (audio.cacheService != null && uri != null && uri.length() > 0)
                                        {
                                            String path = audio.cacheService.getFilePath(uri);
                                            cachedFile = new File(path);
                                        }

                                        if (cachedFile != null && cachedFile.exists())
                                        {
                                            found = true;
                                        }
                                    }

                                    if (!found)
                                    {
                                        audio.cacheService.setDownloaded(uri, false);
                                        doUpdate = true;
                                    }
                                }

                                CacheItem.CacheState status = ci.state;
                                // A queued cacheable, non-live item starts downloading without
                                // autoplay when auto-download is on; a PLAYING or STREAMING mark
                                // on anything but the service's current track becomes STOPPED.
                                if (downloadWhenQueued && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (pi.isCacheable() && !pi.type.isLiveStream())
                                    {
                                        audio.cacheService.download(pi.url, false, false);
                                    }

                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // first check current playlist and current item
                                    if (!playingThisPlaylist || !playingThisItem)
                                    {
                                        // if the service marks as playing, but it's not our current track, set to stopped
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        doUpdate = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING according to
                            // where it plays from, or PAUSED; a stopped current track is left
                            // unchanged here.
                            if (playingThisPlaylist && playingThisItem)
                            {
                                // then check playing status and playing item
                                if (audio.audioService.isPlaying())
                                {
                                    // current item is playing
                                    if (audio.audioService.isStreaming())
                                    {
                                        // playing from stream
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        doUpdate = true;
                                    } else
                                    {
                                        // playing from cache
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        doUpdate = true;
                                    }
                                } else
                                {
                                    // current item is not playing
                                    if (audio.audioService.isPaused())
                                    {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        doUpdate = true;
                                    }
                                }

                            }
                        }
                    }

                } else
                {
                    // Without a playback service only the on-disk check runs for each item.
                    int count = audio.currentPlaylist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem pi = audio.currentPlaylist.getItem(i);
                        if (pi != null)
                        {
                            String uri = pi.url;
                            if (audio.cacheService.contains(uri))
                            {
                                CacheItem ci = audio.cacheService.getItem(uri);
                                if (ci.downloaded)
                                {
                                    boolean found = false;
                                    if (deleteDownloadedOnMiss)
                                    {
                                        // verify that the file exists in the filesystem;
                                        // if it doesn't exist, set it as not-downloaded
                                        File cachedFile = null;

                                        if (audio.cacheService != null && uri != null && uri.length() > 0)
                                        {
                                            String path = audio.cacheService.getFilePath(uri);
                                            cachedFile = new File(path);
                                        }

                                        if (cachedFile != null && cachedFile.exists())
                                        {
                                            found = true;
                                        }
                                    }

                                    if (!found)
                                    {
                                        audio.cacheService.setDownloaded(uri, false);
                                        doUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else
            {
                if (audio.currentPlaylist != null)
                {
                    AudioCacheService ridgeCacheService = audio.cacheService;
                }
            }

            // The flag is boxed because the raw AsyncTask type returns Object; onPostExecute casts
            // it back.
            return new Boolean(doUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task never redraws, and a finished one redraws only when a record
            // changed.
            if (!isCancelled())
            {
                boolean hasChanges = ((Boolean) result).booleanValue();
                if (hasChanges)
                {
                    // refresh icons
                    if (audio.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean playlistExpandable;

    /**
     * Starts an asynchronous rebuild. The manager receives a playlist built with only the id,
     * source and current modes, plus the four resource array ids and the file name;
     * SAVE_AFTER_EXPANDING asks it to store the result. The spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163076_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio163076/playlist_593566_417767_163076";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        // The playlist is placed in the manager before startService, so it is in place when the
        // EXPAND intent is handled.
        Audio163076_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163076_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163076_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163076_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163076_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163076_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    //----------------------------------------------------------------------------------------------
    private void refreshList()
    {
        // The first call creates the adapter with this activity as item and context-menu listener;
        // later calls swap the playlist into the existing adapter.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio163076));
            } else
            {
                PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                if (pa != null) pa.setPlaylist(currentPlaylist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Row saved by savePosition, or 0 when nothing was saved.
                int result = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(result);
                }
            }

            // && binds tighter than ||: track 0 starts when the service is stopped, or when it is
            // paused on a different playlist; paused on this playlist it is left alone. The flag
            // is cleared either way.
            if (startOnConnect && currentPlaylist != null && audioService != null)
            {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
                startOnConnect = false;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void savePlaylistToManager()
    {
        // Places currentPlaylist in the manager and asks it to write the JSON file; the
        // PLAYLIST_SAVED answer is ignored by the receiver.
        Intent playlistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.action.SAVE", null, Audio163076.this, Audio163076_PlaylistManager.class);
        playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163076_playlist.json");
        Audio163076_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(playlistIntent);
    }

    //----------------------------------------------------------------------------------------------
    private boolean startOnConnect;
    /**
     * Last now-playing text, kept even without a title view; saved in the instance state and
     * compared with no_track before the title is cleared.
     */
    private String statusText;

    /**
     * Turns service broadcasts into screen updates, but only while isPlaybackActive, so broadcasts
     * about another playlist's playback leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to name a PlaybackState constant, otherwise it
                // throws.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps)
                {
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // begin blinking current time
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        // stop blinking current time
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(android.view.View.VISIBLE);
                        }
                        break;

                    // Stopped resets the bar and time to zero, shows play, and ends blinking with
                    // the time left visible.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(android.view.View.VISIBLE);
                        }

                        // After a stop the title is cleared unless it already reads no_track.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setNowPlayingText("");
                        }
                        break;

                    // Preparing counts as playing for the buttons and resets the position display
                    // to 0:00 for the coming track.
                    case Preparing:
                        if (audioService != null)
                            setNowPlayingText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        // stop blinking current time
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(android.view.View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // The list redraws after every state change, so the rows reflect the new playback
                // state.
                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) pa.notifyDataSetChanged();

            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
            {
                // custom formatted time message
                if (seekBar != null)
                {
                    // Moves the bar and time text to the reported position; nothing happens before
                    // the seek bar has been found.
                    int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is Stopped, non-empty text
                // becomes "" unless statusText already reads no_track, so after a stop the title
                // stays blank.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);

                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false)
                {
                    // while stopped, clear a text that is not "no track"
                    text = "";
                }

                setNowPlayingText(text);
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
            {
                // Service errors replace the now-playing text; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setNowPlayingText(errorMessage);
                }
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean blinkVisible = false;

    // toggles the current time view while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time between VISIBLE and INVISIBLE; INVISIBLE keeps its space,
            // so the layout does not shift. Blinking starts on Paused and stops, leaving the time
            // visible, on Playing, Stopped and Preparing.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //----------------------------------------------------------------------------------------------
    // utility called on time tick
    private Runnable progressUpdater = new Runnable()
    {
        // Refreshes the bar and time once a second while playing. It reposts itself only when the
        // service is playing, so the loop ends at pause or stop and updateSeekBar starts it again;
        // a position of -1 shows 0:00.
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object, read through
            // serviceReference.get().
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // If this playlist is already paused in the service, blinking starts at once.
            if (isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, receives this screen's
                // playlist with autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // if we get a null playlist back, or the playlist
                    // is there but empty, then send our current playlist down
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else
                {
                    // have the non-empty service playlist
                    if (currentPlaylist.matches(servicePlaylist))
                    {
                        // same playlist; use the service's copy
                        currentPlaylist = servicePlaylist;
                        // The list now shows the service's playlist object, so index changes the
                        // service makes appear here.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null) pa.setPlaylist(servicePlaylist);
                    }
                }

                if (startOnConnect)
                {
                    // force track 0
                    playTrack(0);

                    startOnConnect = false;
                }
            }

            // Indicators follow the stored modes, not the service's own values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // ---------------------------------------------------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // On connect the cache service is asked to load this screen's cache file.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;

            cacheService.requestLoad("Audio163076_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheConnected = false;
            cacheHandle = null;
        }
    };

    //----------------------------------------------------------------------------------------------
    private void updateSeekBar()
    {
        // The seek bar is looked up again each call and enabled only while this playlist is
        // playing. With a track it sets the range from the duration, shows position and total
        // times, starts the one-second updater while playing, installs a seek listener and syncs
        // play and pause; otherwise it is disabled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaybackActive())
            {
                // enable and update progress seekbar ui changes
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // A null titleView, after a start or playTrack, means the title must be
                    // fetched from the service again.
                    if (titleView == null)
                    {
                        setNowPlayingText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // start tracking the playback status
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; setProgress calls from the updater report fromUser
                        // as false and so never loop back into seekTo.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaybackActive())
                            {
                                // The time text follows the thumb even when no seek is sent.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        //------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playlistChanged is true when the service has no playlist or holds one matching
                // the old currentPlaylist; a service busy with another playlist keeps it. Without
                // a service it stays false and nothing is pushed.
                boolean playlistChanged = false;

                if (audioService != null)
                {
                    if (audioService.getPlaylist() != null)
                    {
                        // force sync if old playlist is same as new playlist
                        if (audioService.getPlaylist().matches(currentPlaylist))
                        {
                            playlistChanged = true;
                        }
                    }
                    else
                    {
                        playlistChanged = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio163076_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // The loaded playlist replaces the current one, and the stored modes overwrite
                    // whatever the file held.
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncWithService(currentPlaylist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted playlist is saved back through the manager; the EXPANDED branch
                    // skips this because expandPlaylist already requests a save.
                    savePlaylistToManager();

                    // audioService is non-null here, since playlistChanged can only become true
                    // inside the check on it above.
                    if (playlistChanged)
                    {
                        // update
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Blinking restarts if this playlist is paused in the service.
                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // try to expand it instead
                expandPlaylist();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED without the save; the spinner is hidden
                // afterwards whether or not a playlist arrived.
                boolean playlistChanged = false;

                if (audioService != null)
                {
                    if (audioService.getPlaylist() != null)
                    {
                        // forces sync if old playlist is same as new playlist
                        if (audioService.getPlaylist().matches(currentPlaylist))
                        {
                            playlistChanged = true;
                        }
                    }
                    else
                    {
                        playlistChanged = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio163076_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncWithService(currentPlaylist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistChanged)
                    {
                        // update
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // file saved; do nothing
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163076.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the spinner, and other errors change nothing on screen.
                String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        } // end of onReceive()
    } // end of BroadcastReceiver

    // ---------------------------------------------------------------------------------------------
    boolean showingTrackInfo;

    /**
     * Texts shown by dialog 2; showTrackInfo fills them and the instance state saves them, so a
     * recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info pane, applied again by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Content of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    // source of the last fetched track info
    volatile String lastHtml;

    /**
     * Created on the main thread with the activity, so runnables posted from the task callbacks
     * run there.
     */
    private final Handler handler = new Handler();

    /**
     * Item whose info is being fetched; set from the context menu and cleared by showTrackInfo, a
     * cancel or onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;


    //----------------------------------------------------------------------------------------------
    // Dialogues: 2 = track info, 3 = getting track info
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 clears showingTrackInfo on OK or cancel, so a later recreation does not reopen
        // it; dialog 3 is the indeterminate progress shown during a fetch.
        Dialog result;
        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3,
                        // discarding it instead of keeping it for reuse.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------
    void showTrackInfo(final AudioItem item, TrackMetadata data)
    {
        // Called with the fetch result. The in-flight state is cleared at once; the screen work is
        // posted to the handler, which closes the progress dialog, builds the texts and opens
        // dialog 2.
        final TrackMetadata meta = data;

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // null or the instance returned by TrackMetadata.empty(), compared by
                    // reference, means there are no stream statistics: the title alone is used.
                    if (meta == null || meta == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else
                    {
                        String endl = System.getProperty("line.separator");

                        // Example: item title "A" with stream song "B" gives "A", two line
                        // separators, then "B"; an empty song title leaves just "A".
                        if (meta.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + endl + endl + meta.getSongTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }

                        // One line each: online or offline, current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = (meta.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + endl
                                + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)
                                + endl
                                + getString(R.string.metadata_peak_listeners, meta.peakListeners)
                                + endl
                                + getString(R.string.metadata_max_listeners, meta.maxListeners)
                                + endl
                                + getString(R.string.metadata_bitrate, meta.bitrate);
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Recorded only when a live stream produced no metadata; the next request for
                    // the same URL then skips the network and shows the empty result directly.
                    if (item.type.isLiveStream() && (meta == null || meta == TrackMetadata.empty()))
                    {
                        lastHtml = item.url;
                    }
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean isDifferentFromLastHtml(String uri)
    {
        // Null is never different. Example: with lastHtml "u", "u" gives false and "v" gives true.
        return (uri != null && uri.equals(lastHtml) == false);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream and description) shows its heading, divider
        // and text only when its text is non-empty, and hides all three otherwise.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    } else
                    {
                        // An empty title falls back to the track_has_no_title text.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // scroll on a runnable so drawing actually happens first and the scrollY is valid
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3)
        {
            // Showing the progress dialog is what starts the fetch; the task type depends on
            // whether the item is a live stream, an asset or something else.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // live streams are only queried when not fetched before
                    boolean shouldDownload = isDifferentFromLastHtml(item.url);
                    if (shouldDownload)
                    {
                        // request from network on worker thread
                        trackInfoItem = item;

                        MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // The task is kept in trackInfoTask so cancelling dialog 3 or destroying
                        // the activity can stop it.
                        MetadataFetchTask streamTask = new MetadataFetchTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});

                    } else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }

                } else
                {
                    // do asset or file request on worker thread
                    trackInfoItem = item;

                    TrackInfoListener callback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    // Assets are opened from the playlist folder. Example: folder "audio" and url
                    // "a.mp3" open "audio/a.mp3"; a null or empty folder opens the url as given.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;

                        try
                        {
                            String filename = item.url;
                            String path = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (path != null && "".equals(path) == false)
                            {
                                filename = path + "/" + filename;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe)
                        {
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }

                    } else
                    {
                        // Items that are neither live streams nor assets are read from their URL
                        // by a RemoteMetadataTask.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }

            } else
            {
                // With no item, such as after a cancel, the progress dialog is removed by a posted
                // runnable after the current show finishes.
                if (handler != null) handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }
}
