/*
 * An Android activity that shows a playlist of audio tracks and drives a separate playback
 * service, both through intents and through a bound connection. On creation the playlist is either
 * built straight from resource arrays or, when it is expandable, requested from a playlist manager
 * service that loads a saved JSON copy; the results come back as broadcasts, which replace the
 * playlist and hand it to the player service. onStart binds the player service and registers three
 * broadcast receivers, and onStop unbinds and unregisters them, so receiver callbacks and service
 * fields are live only between those two calls. Shuffle and repeat modes persist in a shared
 * preferences file and are copied onto both the activity's playlist and the service's playlist. A
 * two-dialog flow (a progress dialog, then a result dialog) fetches track metadata on background
 * tasks, and ringtone actions pass write-settings and storage permission checks before a ringtone
 * service is started.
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

public class Audio162561 extends AndromoActivity
                        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Looked up lazily by setTrackTitle. playTrackAt and onStop set it back to null, and
     * updateSeekBar refreshes the title from the service only while it is null, so nulling it
     * forces the next update to show the service's now-playing text.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again on every updateSeekBar call. onStop sets it to null, and progressUpdater
     * stops reposting itself once it sees null.
     */
    private SeekBar seekBar;
    /**
     * Play and pause buttons are looked up lazily wherever they are needed. updatePlayPauseButtons
     * keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Kept only when the menu keeps its refresh item, and set to null when that item is removed.
     * showRefreshAction expands it as a progress action view, or defers through progressShowing
     * while it is still null.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until it is built from resources or delivered by the playlist manager. When the bound
     * service holds a matching playlist, the service's instance replaces this one, so both sides
     * then share the same object.
     */
    private Playlist playlist;

    /**
     * Content and scroll offset of the track info dialog. These are all written to and read back
     * from the instance state, so the dialog shows the same text after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this activity. isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private CacheHandle cacheListener;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * showingTrackInfo is true while the result dialog (id 2) should be on screen, and the
     * dialog's OK and cancel handlers clear it. gettingTrackInfo is the item whose metadata is
     * being fetched for the progress dialog (id 3). trackInfoTask is the running fetch, which is
     * cancelled when that dialog is cancelled or the activity is destroyed.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;

    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * The ringtone kind (1 ringtone, 2 notification, 3 alarm) and the playlist position waiting on
     * a permission grant; -1 in both means nothing is pending. They are saved in the instance
     * state, so a request survives recreation while a permission screen is showing.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * -1 means unset. onCreate fills it from ThemeHelper.getThemeId, and the share actions pass it
     * to getThemeName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Overwritten by applyThemeColors before any control is tinted. accentTint colors the active
     * controls and text, and tintColor is the inactive shade used for the shuffle and repeat
     * indicators while those modes are off.
     */
    private int accentTint = -536870913;
    private String statusText;
    private int tintColor = -536870913;
    /**
     * Toggled on each blinkTimer tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread. Fetch callbacks post their dialog changes
     * through it, so removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;

    private AudioService audioService;
    /**
     * serviceBound is set once the connection callback has fired; serviceStarted is set as soon as
     * a bind is requested. onStop unbinds when either is true, so a bind that was requested but
     * has not connected yet is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu applies it once the item has been found, and the flag is saved across
     * recreation.
     */
    private boolean progressShowing;
    /**
     * Decides whether the options menu keeps its refresh item. It is true whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Set to true when non-configuration state is retained, and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * When true, refreshPlaylistView and the player connection start track 0 as soon as both a
     * playlist and a service are available, then clear the flag. onCreate always resets it to
     * false.
     */
    private boolean progressPending;
    /**
     * Expandable playlists are loaded, expanded and saved through the playlist manager service
     * rather than built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * URL of the last live stream whose metadata fetch failed. isNewHtml returns false for it, so
     * that stream goes straight to an empty-metadata dialog. It is written inside runnables posted
     * to the handler, read when the progress dialog is prepared, and saved in the instance state.
     */
    volatile String lastBadHtml;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * When non-null, the cache actions call this service directly; otherwise they send intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private int toolbarColor;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its child views, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Makes the current-time view blink while playback is paused. It is started on the Paused
     * state and stopped on the Preparing, Stopped and Playing states and in onStop; each of those
     * stops also forces the view back to visible, so it can never be left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Applies the current phase and then flips it, so successive ticks alternate:
                // visible, invisible, visible, and so on.
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker, passing this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Parent class names come from a string array resource instead of being hard-coded.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Order matters in this method: the controls are inflated and wired first, then the saved
     * state is restored, and only then is the playlist loaded or built, because the loading branch
     * reads the restored track-info flags to choose the cache age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio162561_activity_title);
        // The stub is present only on the first inflation. Setting the inflated id to NO_ID leaves
        // the root view's own id from the music_controls layout unchanged, and that id is what
        // onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are looked up only if they are not already cached. Each control that exists
        // sends its clicks to this activity's onClick, which dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // A recycler view is required by the layout; it is dereferenced here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fills the accent only while it is still at its unset value of -1.
        if (accentColor == -1)
            accentColor = ThemeHelper.getThemeId(this);

        // Becomes true when, at save time, a metadata fetch was in progress or the info dialog was
        // showing. In that case the playlist load below passes a maximum age of 0 instead of one
        // day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status line at once, before the service connects and replaces it.
            if (statusText != null)
                setTrackTitle(statusText);
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestArg = savedInstanceState.getInt("PendingRequestArg", -1);
        }

        progressPending = false;
        // The manager is not already loading, so this create decides for itself how the playlist
        // is obtained.
        if (!Audio162561_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162561_track_types, R.array.Audio162561_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                long maxAge;
                if (showingTrackInfo || restoringTrackInfo)
                    maxAge = 0;
                else
                    maxAge = 24 * 60 * 60 * 1000;
                // The loaded playlist does not arrive here; it comes back later through the
                // PLAYLIST_LOADED broadcast, and PLAYLIST_NOT_LOADED triggers a fresh expansion
                // instead.
                startPlaylistManagerLoad(maxAge);
            }
            else
            {
                // A fixed playlist is built synchronously from four parallel resource arrays
                // (files, titles, descriptions, types) under a fixed id, taking its shuffle and
                // repeat modes from the saved preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio162561/playlist_593566_417767_162561";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio162561_track_files, R.array.Audio162561_track_titles,
                        R.array.Audio162561_track_descriptions, R.array.Audio162561_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already running, for example after recreation during a load. On a fresh
            // start the flags are recomputed; after recreation the restored values are kept. The
            // playlist itself still arrives through the receiver.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio162561_track_types, R.array.Audio162561_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh spinner (or defers it until the menu exists) while an expansion is
            // in progress.
            if (Audio162561_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 tells applyThemeColors to take its tint from the toolbar theme's primary color,
        // because no swatch color is known yet.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs each time a managed dialog is shown. Dialog 2 is filled from the trackInfo fields;
     * dialog 3 starts a new fetch every time the progress dialog appears, including after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // A null or empty title shows the "no title" placeholder rather than a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }
                // Artist, album, year, stream status and description each have a heading, a
                // divider line and a text view. A section is shown only when its field is
                // non-empty and is hidden completely otherwise; for example, an empty year hides
                // all three year views.
                View lv = trackInfoView.findViewById(R.id.artist_heading);
                View lv2 = trackInfoView.findViewById(R.id.artist_line);
                TextView av = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (lv != null)
                        lv.setVisibility(View.VISIBLE);
                    if (lv2 != null)
                        lv2.setVisibility(View.VISIBLE);
                    if (av != null)
                    {
                        av.setText(trackInfoArtist);
                        av.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (lv != null)
                        lv.setVisibility(View.GONE);
                    if (lv2 != null)
                        lv2.setVisibility(View.GONE);
                    if (av != null)
                        av.setVisibility(View.GONE);
                }
                lv = trackInfoView.findViewById(R.id.album_heading);
                lv2 = trackInfoView.findViewById(R.id.album_line);
                av = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (lv != null)
                        lv.setVisibility(View.VISIBLE);
                    if (lv2 != null)
                        lv2.setVisibility(View.VISIBLE);
                    if (av != null)
                    {
                        av.setText(trackInfoAlbum);
                        av.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (lv != null)
                        lv.setVisibility(View.GONE);
                    if (lv2 != null)
                        lv2.setVisibility(View.GONE);
                    if (av != null)
                        av.setVisibility(View.GONE);
                }
                lv = trackInfoView.findViewById(R.id.year_heading);
                lv2 = trackInfoView.findViewById(R.id.year_line);
                av = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (lv != null)
                        lv.setVisibility(View.VISIBLE);
                    if (lv2 != null)
                        lv2.setVisibility(View.VISIBLE);
                    if (av != null)
                    {
                        av.setText(trackInfoYear);
                        av.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (lv != null)
                        lv.setVisibility(View.GONE);
                    if (lv2 != null)
                        lv2.setVisibility(View.GONE);
                    if (av != null)
                        av.setVisibility(View.GONE);
                }
                lv = trackInfoView.findViewById(R.id.shoutcast_heading);
                lv2 = trackInfoView.findViewById(R.id.shoutcast_line);
                av = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (lv != null)
                        lv.setVisibility(View.VISIBLE);
                    if (lv2 != null)
                        lv2.setVisibility(View.VISIBLE);
                    if (av != null)
                    {
                        av.setText(trackInfoShoutcast);
                        av.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (lv != null)
                        lv.setVisibility(View.GONE);
                    if (lv2 != null)
                        lv2.setVisibility(View.GONE);
                    if (av != null)
                        av.setVisibility(View.GONE);
                }
                lv = trackInfoView.findViewById(R.id.description_heading);
                lv2 = trackInfoView.findViewById(R.id.description_line);
                av = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (lv != null)
                        lv.setVisibility(View.VISIBLE);
                    if (lv2 != null)
                        lv2.setVisibility(View.VISIBLE);
                    if (av != null)
                    {
                        av.setText(trackInfoDescription);
                        av.setVisibility(View.VISIBLE);
                        // The restore scroll is posted so that it runs after the dialog has been
                        // laid out; an unmeasured ScrollView has no content height to scroll into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (lv != null)
                        lv.setVisibility(View.GONE);
                    if (lv2 != null)
                        lv2.setVisibility(View.GONE);
                    if (av != null)
                        av.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // The item is copied to a final local so the callbacks below keep it after
            // gettingTrackInfo is cleared.
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    String url = trackItem.url;
                    // A URL equal to lastBadHtml failed last time, so the network fetch is skipped
                    // and an empty-metadata dialog is shown directly.
                    if (isNewHtml(url))
                    {
                        gettingTrackInfo = trackItem;
                        // On success, showTrackInfoDialog clears the task state and posts the
                        // dialog. On error, the task state is cleared and the result dialog is
                        // shown with whatever the trackInfo fields already hold, and the URL is
                        // recorded as bad so the next request for it skips the fetch.
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata)
                            {
                                showTrackInfoDialog(trackItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            lastBadHtml = trackItem.url;
                                        }
                                    });
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(url);
                    }
                    else
                        showTrackInfoDialog(trackItem, TrackMetadata.empty());
                }
                else
                {
                    gettingTrackInfo = trackItem;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfoDialog(trackItem, TrackMetadata.empty());
                        }
                    };
                    // Asset tracks are opened from the APK assets, prefixed with the playlist
                    // folder when one is set; for example, folder "audio" and URL "a.mp3" open
                    // "audio/a.mp3". Other non-live items are fetched by URL on a
                    // RemoteMetadataTask.
                    if (trackItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String uri = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNewHtml(trackItem.url);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        trackInfoTitle = getString(R.string.unable_to_get_track_info);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Each id is created once and then reused until removeDialog drops it. Dialog 2 wraps the
     * inflated info view; dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and back-cancel clear the flag, so a later recreation
                                // does not reopen the dialog.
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
                return dialog;
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only acts when a fetch is running. removeDialog discards this instance
                        // so that the next showDialog(3) creates it again and onPrepareDialog
                        // starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    private boolean isNewHtml(String uriString)
    {
        if (uriString == null)
            return false;
        return !uriString.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once on the calling thread, then posts the UI update so
     * removeDialog and showDialog run on the handler's thread.
     */
    void showTrackInfoDialog(AudioItem currentItem, TrackMetadata result)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            final AudioItem trackItem = currentItem;
            final TrackMetadata metadata = result;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // TrackMetadata.empty() is compared by reference as a sentinel, so only real
                    // fetched metadata produces the stream status block.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        // With a song title the heading becomes the item title, a blank line, then
                        // the song, such as "Station\n\nSong"; otherwise it is the item title
                        // alone.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = trackItem.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = trackItem.title;
                        // Builds one line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, separated by
                        // the platform line separator.
                        StringBuilder infoBuilder = new StringBuilder()
                                .append((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = infoBuilder.toString();
                    }
                    else
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked on this path; the description
                    // comes from the playlist item, and the scroll offset resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String uri = trackItem.url;
                    isNewHtml(uri);
                }
            });
        }
    }

    /**
     * The scroll offset is read from the live view only while the dialog is showing; otherwise the
     * last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Only written when a fetch is in progress, so on restore a missing key yields null.
        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressShowing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRequestArg", pendingRequestArg);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Unbinding and receiver cleanup
     * already happened in onStop.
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
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * The share action is forced into the toolbar when showShareAction is set and removed
     * otherwise. The refresh item is kept only when needRefresh is true, and a spinner request
     * that was deferred before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat choices are applied only when a playlist exists. Stop sends the service's stop action
     * as an intent and counts as handled even without a service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                AudioService service = audioService;
                if (service != null)
                {
                    Intent i = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position and playback state first, then asks the manager to
                // rebuild the playlist; the result arrives as PLAYLIST_EXPANDED.
                savePlaylistState();
                startPlaylistExpand();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text, plus the track
                // URL when the track is remote; otherwise the selected playlist item described by
                // describeItem; and, if both are empty, a generic line naming the theme.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String titleText = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title.
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, titleText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    shareText = describeItem(selectedItem);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }


    /**
     * Checks whichever submenu entry matches the modes stored in preferences, so the menu reflects
     * the saved state rather than the playlist object.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at "off", so a mode outside the three cases still checks an entry.
                int itemId = R.id.repeat_mode_off; // default
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row index saved by savePlaylistState (0 if none).
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio162561));
            else
            {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // A pending start plays track 0 when the service is stopped, or when it is paused on a
            // different playlist; a paused service on the same playlist is left alone. The flag is
            // cleared either way.
            if (progressPending && playlist != null && audioService != null)
            {
                boolean match = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped())
                    playTrackAt(0);
                else if (audioService.isPaused())
                {
                    if (!match)
                        playTrackAt(0);
                }
                progressPending = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio162561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String analyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), together with the playlist's
     * playback state name and current index. commit writes synchronously, so the values are on
     * disk before the activity stops.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts a playlist containing only id, source, modes and class name into the manager's static
     * current slot, then sends the resource array ids, the JSON file name and SAVE_AFTER_EXPANDING
     * so that the manager fills the tracks and saves the result.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio162561_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio162561/playlist_593566_417767_162561";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio162561_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio162561_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio162561_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio162561_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio162561_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162561_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the spinner now; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * The manager reads the playlist from its static current slot rather than from the intent, so
     * setCurrentPlaylist must come before startService.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.action.SAVE",
                null, this, Audio162561_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162561_playlist.json");
        Audio162561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the track the service is on selected
    private void trackPlaylistChanged(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // The service holds a different object. The handover continues only if that
                // playlist matches the new one, so a service playing some other list keeps its
                // own.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise the item is searched in the new list, first as an item and
                    // then by URL; for example, a track at index 4 that moved to 2 after a refresh
                    // ends up selected at 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    // An index that cannot be found (-1) or lies out of range leaves the new
                    // list's selection as it is.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the live playback state so the list shows the right play or pause status
                // for its selection.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects the row, then, if the adapter has an item there and a service exists, hands the
     * playlist over and sends a play intent carrying the position as TRACK_INDEX. It binds if no
     * connection exists yet; otherwise it refreshes the seek bar at once.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
                startService(intent);
                // Nulling the cached title view makes the next updateSeekBar pull the new
                // now-playing text.
                titleView = null;
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            analyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns true when there is no telephony manager, or when the device reports a phone type
     * other than none.
     */
    private boolean isPhoneIdle()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Each menu entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the playlist position; onContextItemSelected decodes both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (allowRingtone && isPhoneIdle())
            {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String typeName(int ringtoneType)
    {
        String description;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                description = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                description = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                description = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return description;
    }

    /**
     * Requires mounted external storage, a playlist and a valid position. Live streams are
     * refused, and the ringtone type is also refused when isPhoneIdle is false. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int itemId, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(itemId))
                    item = playlist.getItem(itemId);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The item id is the playlist position; -1 means the entry did not come from the playlist menu
     * and goes to the superclass. Every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 6:
                    // Group 6 records the item and shows the progress dialog; the fetch itself
                    // starts in onPrepareDialog.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            gettingTrackInfo = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Write-settings access is checked first; only once it is granted does the
                    // storage permission check run and then set the sound. The same pattern serves
                    // ringtone, notification and alarm.
                    if (allowRingtone)
                        if (canWriteSettings())
                            checkStoragePermission(1, position);
                        else
                            checkWriteSettingsPermission(1, position);
                    break;
                case 2:
                    if (allowNotification)
                        if (canWriteSettings())
                            checkStoragePermission(2, position);
                        else
                            checkWriteSettingsPermission(2, position);
                    break;
                case 3:
                    if (allowAlarm)
                        if (canWriteSettings())
                            checkStoragePermission(3, position);
                        else
                            checkWriteSettingsPermission(3, position);
                    break;
                case 11:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            // Only cacheable, non-live items are downloaded. Group 11 asks for
                            // playback after download, and group 12 downloads without it.
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                    cacheService.download(trackItem.url, false, true);
                                else
                                {
                                    Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", trackItem.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                    cacheService.download(trackItem.url, false, false);
                                else
                                {
                                    Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", trackItem.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                            cacheService.cancelDownload(trackItem.url);
                    }
                    break;
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteItem(trackItem.url);
                            else
                            {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", trackItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is on this playlist and the position is
                // its current track.
                case 16:
                    {
                        AudioService service = audioService;
                        if (service != null && playlist != null && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            Intent i = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17:
                    {
                        AudioService service = audioService;
                        if (service != null && playlist != null && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            Intent i = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(i);
                        }
                    }
                    break;
                // Restart seeks the current track to 0 and resets its cached progress; for another
                // track only the cached progress is reset, and only when the cache service is
                // bound. The list is redrawn only if something was reset.
                case 18:
                    {
                        AudioService service = audioService;
                        if (service != null && playlist != null)
                        {
                            boolean trackRestarted = false;
                            if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                                service.startIndex = 0;
                                service.setAutoPlay(false);
                                service.seekTo(0);
                                if (cacheService != null)
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                trackRestarted = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                trackRestarted = true;
                            }
                            if (trackRestarted)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Shares describeItem's text, falling back to the generic themed line when that
                // text is empty.
                case 4:
                    if (allowShare)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                String shareText = describeItem(selectedItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else
            return super.onContextItemSelected(item);
    }

    /**
     * Write-settings access is a runtime grant only from API 23; below that it is always reported
     * as available.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Records the pending request first, because the result may arrive after recreation. If
     * storage permission is already granted the sound is set at once and the pending state
     * cleared; otherwise a rationale dialog or a direct system request follows, with the ringtone
     * kind as its request code.
     */
    private void checkStoragePermission(int requestCode, int arg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code because the listener runs later, after the
                                // dialog is answered.
                                ActivityCompat.requestPermissions(Audio162561.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(Audio162561.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setRingtoneFromItem(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen for this package's write-settings access
     * with request code 50; onActivityResult resumes the flow from the stored pending values.
     */
    private void checkWriteSettingsPermission(int requestCode, int arg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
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
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            listener, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    /**
     * The request code is the ringtone kind, and the position comes from pendingRequestArg. An
     * empty grantResults array, which is what an interrupted request returns, does nothing. The
     * pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the button argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String permission,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(permission)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Only code 50, from the write-settings screen, is handled. Access is re-checked because the
     * result code does not say whether it was granted; if granted and a request is pending, the
     * storage check runs next.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                int reqCode = pendingRequestCode;
                int arg = pendingRequestArg;
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    checkStoragePermission(reqCode, arg);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * releases the service binding and all three receivers, stops the blink and leaves the time
     * visible, and drops cached views so onStart rebuilds them.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio162561_PlaylistManager.isSaving(this))
            savePlaylistToFile();
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceStarted)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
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
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position on every pause, including configuration changes.
        savePlaylistState();
        configChanging = false;
    }

    /**
     * After a restart an expanded but unsaved playlist is expanded again, and a saved one is
     * reloaded if it is at most one day old (86,400,000 ms).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio162561_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistManagerLoad(86400000L);
            }
        }
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no copy within
     * maxAge exists, in which case the receiver starts an expansion.
     */
    private void startPlaylistManagerLoad(long maxAge)
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.action.LOAD",
                null, this, Audio162561_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162561_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds with the START action only when no binding exists or is pending, then registers the
     * three receivers if they were released, and refreshes the seek bar from whatever service
     * state is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and error; all of
            // them reach AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerAppReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null)
        {
            // Playlist manager results for this activity: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter playlistFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, playlistFilter);
        }
        updateSeekBar();
    }

    /**
     * Once connected, an empty service receives this playlist; a service already on a matching
     * playlist supplies its own instance, which the adapter then shows. A deferred start plays
     * track 0, and the indicators are redrawn from the saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Resumes the blink if this playlist is paused in the service.
            if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                if (progressPending)
                {
                    playTrackAt(0);
                    progressPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service reference and asks it to load this activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio162561_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * A real swatch color (not -1) recolors the controls bar; the text color is then used as the
     * controls' accent.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * Each setter looks its view up once and caches it; nothing happens when the view is absent
     * from the layout.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even if no title view exists, because it is saved across recreation
        // and compared against the "no track" text.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Overrides the base with an empty body, so leaving through Home runs no extra work here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the "listening to" text. The title comes first, then album, artist and year in
     * brackets, whichever are non-empty: "Title (Album, 2001)". A remote track adds its URL. With
     * an empty title, only the URL is used. An empty text (or a null item) gives "".
     */
    private String describeItem(AudioItem selectedItem)
    {
        String message;
        String description = "";
        String album = "";
        String artist = "";
        if (selectedItem != null)
        {
            description = selectedItem.title;
            if (description != null && description.length() > 0)
            {
                album = selectedItem.album;
                artist = selectedItem.artist;
                // message holds the year here; at the end it is reused for the final result.
                message = selectedItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasMessage = message != null && message.length() > 0;
                if (hasAlbum || hasArtist || hasMessage)
                {
                    description += " (";
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                            description += ", " + artist;
                        if (hasMessage)
                            description += ", " + message;
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasMessage)
                            description += ", " + message;
                    }
                    else if (hasMessage)
                        description += message;
                    description += ")";
                }
                if (selectedItem.isRemote())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += selectedItem.url;
                }
            }
            else
            {
                description = selectedItem.url;
                if (description == null || description.length() <= 0)
                    description = "";
            }
        }
        // A non-empty description is wrapped in the "listening to" string; an empty one returns
        // "".
        message = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return message;
    }

    /**
     * With -1, accentTint comes from the toolbar theme's primary color, if that theme attribute is
     * set; otherwise the given color is used. tintColor is the theme's inactive shade of that
     * accent. Playback controls and texts take accentTint, while the shuffle and repeat indicators
     * take tintColor until their modes turn them on.
     */
    private void applyThemeColors(int bodyTextColor)
    {
        if (bodyTextColor == -1)
        {
            int oldTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (oldTheme != 0)
                accentTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, oldTheme));
        }
        else
            accentTint = bodyTextColor;
        tintColor = accentTint;
        int oldTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (oldTheme != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, oldTheme);
            tintColor = ThemeUtils.getInactiveColor(themedContext, accentTint);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(accentTint);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(accentTint);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(accentTint);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it leaves
     * progressShowing set so onCreateOptionsMenu can apply it later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressShowing = false;
        }
        else
            progressShowing = true;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressShowing = false;
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file and defaults to OFF when it is missing.
     * The playlist and service fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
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
     * ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * with the accent; OFF shows the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and persists the
     * mode name, so the next getRepeatMode returns it; the toast is shown only when a message is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL, with the same fallbacks as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE only retints the button and keeps its current icon; SEQUENTIAL resets the shuffle
     * icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffling reorders the playlist at once, and the service's copy is updated as well, so both
     * stay on the chosen mode before it is persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's copy unless it already shares the order just made above
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Play hands the playlist to the service and starts its current index (0 without a playlist).
     * Prev and next go to the service only while it is on this playlist; otherwise they just move
     * the local selection and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        final int id;
        if (view != null)
        {
            id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", currentTrack);
                    i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(i);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                AudioService service = audioService;
                if (service != null)
                {
                    Intent i = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop)
            {
                AudioService service = audioService;
                if (service != null)
                {
                    Intent i = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, message);
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming
                // each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
     * Reuses a single Toast, so rapid taps replace its text instead of queueing several messages.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * True when the service's playlist matches this activity's playlist, whether or not audio is
     * actually playing.
     */
    private boolean isPlaylistPlaying()
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.matches(servicePlaylist);
        }
        return false;
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when the service is playing and is on this playlist; in every other
        // case play is shown.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * While the service is on this playlist, the bar's maximum is set to the track duration and
     * its progress to the current position (-1 means unknown and shows "0:00"), and a one-second
     * refresh is scheduled while playing. Otherwise the bar is disabled. The change listener
     * attached here seeks only for user drags and only on this playlist.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);
                    // The title is refreshed only after a track change or a restart has nulled the
                    // cached view.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int value = audioService.getPosition();
                    if (value != -1)
                    {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    value = audioService.getDuration();
                    if (value != -1)
                        setTotalTimeText(TimeFormatter.format(value));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Moves the bar and the time text once a second while the service reports playing; it stops
     * reposting once playback stops or the bar is released in onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Every broadcast is ignored while the service is on some other playlist. State changes update
     * the buttons, bar, title and blink, then redraw the list so the rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
            {
                String stateValue = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared, unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". While the service is stopped, any other text is
                // blanked, unless the title already shows "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * A loaded or expanded playlist replaces the current one, takes the saved modes, goes to the
     * service through trackPlaylistChanged and refreshes the list. Only a loaded one is saved back
     * to file, and only an expanded one hides the spinner. "Not loaded" starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service against the
                // old list; if the service had no playlist, or a matching one, it is given the new
                // list.
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Audio162561_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null)
                {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    trackPlaylistChanged(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            if (blinkTimer != null)
                                blinkTimer.start();
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Audio162561_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null)
                {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    trackPlaylistChanged(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162561.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only an expansion error is acted on here: it hides the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles the cache's records with the files on disk and the player's
     * state, and reports whether any record changed, so the list is redrawn only then.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio162561 activity;

        public CacheStatusTask()
        {
        }

        @Override
        protected Boolean doInBackground(Void[] params)
        {
            boolean found = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The item that is playing counts as current only when the service is on this
                    // playlist; otherwise an empty item is used, which matches none of the rows.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uriString = item.url;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.cacheService.contains(uriString))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
                            boolean downloaded = cacheItem.downloaded;
                            if (downloaded)
                            {
                                // A record marked downloaded is reset when caching is off or its
                                // data file is missing, so the row stops claiming a local copy.
                                boolean isInCache = false;
                                if (cachingEnabled)
                                {
                                    if (activity.cacheService != null &&
                                            uriString != null && uriString.length() > 0)
                                    {
                                        File dataFile = new File(activity.cacheService
                                                .getFilePath(uriString));
                                        boolean dataFileExists = dataFile.exists();
                                        isInCache = dataFileExists;
                                    }
                                }
                                if (!isInCache)
                                {
                                    activity.cacheService.setDownloaded(uriString, false);
                                    found = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            boolean cued = (state == CacheItem.CacheState.QUEUED);
                            boolean startDownload = false;
                            boolean playing = (state == CacheItem.CacheState.PLAYING);
                            boolean streaming = (state == CacheItem.CacheState.STREAMING);
                            // With preloading enabled, queued items that are cacheable and not
                            // live are started as downloads without autoplay.
                            if (preloadEnabled && cued)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    startDownload = true;
                            }
                            else if (playing || streaming)
                            {
                                if (!isCurrentPlaylist || !isCurrentItem)
                                {
                                    activity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                    found = true;
                                }
                            }
                            if (startDownload)
                            {
                                activity.cacheService.download(item.url, false, false);
                            }
                        }
                        // The current item's record follows the player: streaming or playing while
                        // it plays, paused while it is paused.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                    found = true;
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                    found = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                found = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the downloaded-file check runs.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uriString = item.url;
                        if (activity.cacheService.contains(uriString))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
                            boolean downloaded = cacheItem.downloaded;
                            if (downloaded)
                            {
                                boolean isInCache = false;
                                if (cachingEnabled)
                                {
                                    if (activity.cacheService != null &&
                                            uriString != null && uriString.length() > 0)
                                    {
                                        File dataFile = new File(activity.cacheService
                                                .getFilePath(uriString));
                                        boolean dataFileExists = dataFile.exists();
                                        isInCache = dataFileExists;
                                    }
                                }
                                if (!isInCache)
                                {
                                    activity.cacheService.setDownloaded(uriString, false);
                                    found = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(found);
        }

        /**
         * Redraws the list only when the pass finished, changed at least one record, and the list
         * still exists.
         */
        @Override
        protected void onPostExecute(Boolean found)
        {
            if (!isCancelled() && found && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
            // No current housekeeping tasks to carry out when cancelled
        }
    }
}
