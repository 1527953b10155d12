/*
 * Shows one audio playlist with play, pause, previous, next, seek, shuffle and repeat controls,
 * and drives playback through a bound AudioService that can also hold a list of its own. The
 * playlist either comes straight from resource arrays or, when the resources describe an
 * expandable list, from a playlist manager service that loads, expands and saves a JSON file and
 * reports back by broadcast. The activity's playlist field and the service's playlist are kept in
 * step on bind, on load and on every play request, while shuffle and repeat modes live in shared
 * preferences and are reapplied to each new list. onStart binds the service and registers three
 * receivers, and onStop unbinds, unregisters and saves the list, so the service and receivers are
 * only used between those two calls. Track details come from a two-step dialog flow: a context
 * menu item opens a progress dialog, its prepare step starts a background fetch, and the result
 * fills fields that the info dialog shows.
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
 * Acts as the click listener for its own control buttons and as both callback listeners of
 * PlaylistAdapter, so row clicks and row context menus come back here as list positions.
 */
public class Audio162623 extends AndromoActivity implements View.OnClickListener,
                                                      PlaylistAdapter.PlaylistItemListener,
                                                      PlaylistAdapter.ContextMenuListener
{
    /**
     * Used as the id of every playlist this screen builds, whether directly from resources in
     * onCreate or as the template handed to the playlist manager in expandPlaylist.
     */
    public static final String ARG_FOLDER = "Audio162623/playlist_593566_417767_162623";

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes; the list scroll
     * position, playback state and current track go instead into the activity's own getPreferences
     * file.
     */
    private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for values kept in the saved instance state bundle across activity recreation.
     */
    protected static final String STATUS_TEXT = "StatusText";
    protected static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    protected static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    protected static final String LAST_BAD_7_HTML = "LastBad7Html";
    protected static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    protected static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    protected static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    protected static final String TRACK_INFO_YEAR = "TrackInfoYear";
    protected static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    protected static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    protected static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Managed dialog ids passed to showDialog and routed through onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Static and shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet set; onCreate fills it from ThemeHelper and the share actions use it to
     * build fallback text when a track yields no description.
     */
    int themeColor = -1;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * pendingIndex holds the context menu group (1 ringtone, 2 notification, 3 alarm), which also
     * serves as the permission request code, while pendingType holds the playlist position of the
     * chosen track; -1 in both means no request is waiting.
     */
    private int pendingIndex = -1;
    private int pendingType = -1;
    /**
     * True between onServiceConnected and onStop or a disconnect; serviceBinding below marks a
     * bind that has been started, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean configChanging;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress should show but the options menu, and so refreshMenuItem, does
     * not exist yet; onCreateOptionsMenu consumes it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the service and the list are ready; checked in
     * onServiceConnected and refreshList, which clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * True while the track info dialog is meant to be on screen; saved across recreation so the
     * dialog content can be rebuilt.
     */
    boolean showingTrackInfo;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private Playlist playlist;
    private CacheHandle pendingLoader;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tints for active and inactive controls, recomputed in applyThemeColors from the toolbar
     * theme or the toolbar swatch.
     */
    private int defaultColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Next visibility the blink runnable will apply to the current time label; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; fetch callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Url of the last live stream whose info dialog was shown with empty metadata; hasNewBadHtml
     * compares against it so the same stream is not fetched again. It is volatile, so a write is
     * visible to any thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Text shown in the track info dialog; showTrackInfo fills it, onPrepareDialog reads it, and
     * the instance state bundle carries it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The running metadata fetch, cancelled when the progress dialog is cancelled or the activity
     * is destroyed; gettingTrackItem is the track being looked up and is saved as a parcelable so
     * the fetch can start again after recreation.
     */
    TrackInfoTask trackInfoTask;
    AudioItem gettingTrackItem;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Receives the AudioService binding; on connect it reconciles the service's playlist with this
     * screen's list and refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService; any other binder makes this cast fail.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // audioService is now set, so this can enable the seek bar and show the position when
            // the service plays this screen's list.
            updateSeekBar();

            // Restores the blinking time label when playback of this list is paused, since the
            // Paused broadcast may have arrived while unbound.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a list, or with an empty one, takes this screen's list without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // startIndex goes back to 0 every time a list is handed to the service here.
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Adopt the service's instance when it holds the same playlist.
                    boolean isService = playlist.matches(servicePlaylist);
                    // When the lists match, the screen switches to the service's instance so both
                    // share one current index and playback state.
                    if (isService)
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        // The adapter gets the service's instance too, so rows render from the
                        // list the service actually advances.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A deferred auto-play request is carried out now that the service exists, then
                // cleared so it runs once.
                if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Both indicators read the modes from preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };

    /**
     * Receives the cache service binding, keeps the service and has it load this screen's cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            // The cache file name is fixed per screen, so each audio screen keeps its own cache
            // records.
            cacheService.loadCache("Audio162623_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // A disconnect drops any pending loader along with the bound flag.
            pendingLoader = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is found lazily by setCurrentTime, so ticks before it exists do nothing.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipping after each tick alternates visible and invisible, producing the blink.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service and posts itself again every 1000 ms
     * while the service is playing; once playback stops it is not reposted, so updateSeekBar has
     * to start it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int msecs = audioService.getPosition();
                    // -1 means the service has no position, so the label falls back to 0:00.
                    if (msecs != -1)
                    {
                        seekBar.setProgress(msecs);
                        setCurrentTime(TimeFormatter.format(msecs));
                    }
                    else
                    {
                        seekBar.setProgress(msecs);
                        setCurrentTime("0:00");
                    }

                    // The next tick is scheduled only while playing, which ends the chain on pause
                    // or stop.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item, for example title "A", artist "B", no album, year "2"
     * becomes "A (B, 2)". A shareable item gets a space and its uri appended. An item without a
     * title falls back to its uri, and a null item gives an empty name. A non-empty result is
     * passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                nowPlaying = item.title;

                String artists = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtists = (artists != null && artists.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Only the fields that are present are joined; for example title "A" with only
                // album "C" gives "A (C)", and with no artist, album or year the title stays bare.
                if (hasArtists || hasAlbum || hasYear)
                {
                    nowPlaying += " (";

                    if (hasArtists)
                    {
                        nowPlaying += artists;

                        if (hasAlbum) nowPlaying += ", " + album;
                        if (hasYear) nowPlaying += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;

                        if (hasYear) nowPlaying += ", " + year;
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // Remote items get their url appended so the shared text carries a link, for
                // example "A (B, 2) " followed by the url.
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.url;
                }
            }
            else
            {
                // Without a title the url alone stands in; an item with neither gives an empty
                // result and no listening_to text.
                String src = item.url;

                if (src != null && src.length() > 0)
                {
                    nowPlaying = item.url;
                }
                else
                {
                    nowPlaying = "";
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Makes sure external storage can be written before setting a sound. index is the menu group,
     * also used as the request code, and type is the track position. With the permission already
     * granted it calls setAsRingtone at once; otherwise it asks for it, first through a rationale
     * dialog when the system says one should be shown, and the answer arrives in
     * onRequestPermissionsResult under the same code. The pending pair is stored first so the
     * dialog and the result callback can read it.
     */
    private void requestRingtonePermission(int index, int type)
    {
        pendingIndex = index;
        pendingType = type;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingIndex equals index here, so the permission result comes
                                // back under request code 1, 2 or 3 and selects the sound type.
                                ActivityCompat.requestPermissions(Audio162623.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingIndex);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining clears the pending pair, so a later permission or
                                // settings result finds nothing to act on.
                                pendingIndex = -1;
                                pendingType = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingIndex = -1;
                        pendingType = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, index);
            }
        }
        else
        {
            // Maps the group to a RingtoneManager type; a group outside 1 to 3 sets nothing but
            // still clears the pending pair below.
            switch (index)
            {
                case 1:
                {
                    // pendingType is the track position stored at the top of this method.
                    setAsRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingIndex = -1;
            pendingType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a file no older
     * than ageLimit milliseconds (0 means no cached file is accepted). The answer is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and the
     * latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long ageLimit)
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.action.LOAD",
                null, Audio162623.this, Audio162623_PlaylistManager.class);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162623_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageLimit);

        startService(intent);
    }

    /**
     * Turns fetched metadata into the info dialog's fields and shows it. The fetch references are
     * cleared first so onSaveInstanceState no longer saves a pending fetch, and the dialog work is
     * posted to the handler so it runs on the handler's thread whichever thread delivers the
     * result.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // recreates it and runs onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackMetadata.empty() is compared by reference, so only the shared empty
                    // instance counts as no metadata here.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String eol = System.getProperty("line.separator");

                        // A non-empty stream song title goes under the track title after a blank
                        // line, for example "Radio" followed by two line breaks and "Song".
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = track.title
                                    + eol + eol + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }

                        // Builds the stream section line by line: online or offline status, then
                        // current and unique listeners, peak, maximum and bitrate, each joined by
                        // the platform line separator.
                        trackInfoShoutcast = (metadata.online != 0 ?
                                                        getString(R.string.metadata_status_online) :
                                                        getString(R.string.metadata_status_offline))
                                + eol + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;

                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    // A new dialog starts at the top; only a restored dialog keeps an older scroll
                    // position.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog reuses or creates the dialog and then calls onPrepareDialog,
                    // which copies these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that yielded the empty metadata instance is remembered by url,
                    // so the next request for it skips the network and shows empty metadata
                    // straight away.
                    if (track.type.isLiveStream() && metadata == TrackMetadata.empty())
                    {
                        lastBadHtml = track.url;
                    }
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current icon and tints it with the active color; sequential, and any
     * other mode, resets the icon and applies the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, updates the
     * indicator, stores the mode in preferences and shows the message when one is given. A null or
     * empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // If the service's list already has the same order as this screen's freshly shuffled
            // list, it is not shuffled again, so the two lists keep a matching order.
            boolean sameOrder = (playlist != null && servicePlaylist.hasSameOrder(playlist));
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !sameOrder)
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so getShuffleMode reads the new value on the very next
        // call.
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Picks the icon and tint for each repeat mode: OFF and unknown modes show the plain repeat
     * icon with the inactive color, ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain
     * icon, both with the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on this screen's list, then updates the
     * indicator, preferences and the optional toast, mirroring setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. A playing state is treated as not playing
     * when the service plays another list, so this screen then offers play. The buttons are looked
     * up lazily and skipped while they are absent.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing && !isPlayingCurrentPlaylist())
        {
            playing = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the uri is null or empty; otherwise it checks
     * whether the file at the cache service's path for that uri exists. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the url is non-null and differs from the last live stream recorded as having no
     * metadata; for example with lastBadHtml "u1", a request for "u1" gives false and the dialog
     * shows empty metadata without fetching.
     */
    private boolean hasNewBadHtml(String document)
    {
        boolean haveNew = (document != null && !document.equals(lastBadHtml));

        return haveNew;
    }

    /**
     * Asks, through a confirm dialog, for the system permission to modify settings, which setting
     * a sound needs from API 23 on. OK opens this package's settings page with request code 50,
     * and onActivityResult then continues to the storage permission step with the stored pending
     * pair; any other choice clears the pair.
     */
    private void requestSettingsPermission(int index, int type)
    {
        pendingIndex = index;
        pendingType = type;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingIndex = -1;
                        pendingType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingIndex = -1;
                pendingType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {

                // The reconciliation below only runs when the service holds a list other than this
                // screen's current one.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service list that does not match the new list belongs to something else,
                    // so it is left in the service untouched.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is used only if it still points at the item being
                    // played; otherwise the playing item is looked up in the new list, first as an
                    // item and then by url, and -1 means it was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's own current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so its rows show whether the
                // current track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // This is reached when the service had no list, held this screen's list, or held one
            // equal to the new list. startIndex is reset to 0 each time the list is handed
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is created on first use and reused, with only its text changed for each
     * message; a null or empty message shows nothing.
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
    }

    /**
     * Sets the active and inactive tints and applies them to the controls. swatchColor -1 means
     * derive the active color from the toolbar theme's primary color; any other value is used as
     * given. Without a toolbar theme the active color keeps its previous value and the inactive
     * color equals it.
     */
    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            defaultColor = swatchColor;
        }

        // Inactive starts equal to active and is replaced below when a toolbar theme can derive a
        // dimmer variant.
        inactiveColor = defaultColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(defaultColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(defaultColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // Both mode indicators start inactive here; updateShuffleIndicator and
            // updateRepeatIndicator give them the active color when their mode is on.
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(defaultColor);
        }
    }

    /**
     * Starts SetRingtoneService to make the track at position index the sound of the given
     * RingtoneManager type. It requires mounted external storage, a playlist, a valid item that is
     * not a live stream, and for the ringtone type a device with telephony; each failed condition
     * shows a long toast instead.
     */
    private void setAsRingtone(int index, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                // An out-of-range position gives a null item and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service gets the item, the list's folder and the sound type, and
                        // does the file work off this screen.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                item);
                        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(serviceIntent);
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily and ignores the call while it is absent.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at a list position. The playlist cursor moves first, the item is taken from
     * the adapter, then the whole list is handed to the service and the play action is sent with
     * the position as TRACK_INDEX. Nothing is sent when the adapter has no item there or the
     * service is not connected; recyclerView must already exist.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio162623.this, audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar find it again and load
            // the now-playing text, because updateSeekBar only sets the title when this field is
            // null.
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind, and onServiceConnected will
            // update the seek bar; when already bound the seek bar is updated now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the label up lazily and ignores the call while it is absent.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the display name of a RingtoneManager type for error messages; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;

        switch (type)
        {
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
     * statusText keeps the title even when the view is missing; it is saved in the instance state
     * and compared against the no_track text by AudioServiceReceiver.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays and
     * save the result to the JSON file. A template list with this screen's id, modes and class
     * name is placed in the manager first, then the EXPAND intent carries the resource ids. The
     * refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio162623_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = ARG_FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio162623_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio162623_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio162623_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio162623_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio162623_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162623_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list view, creating the adapter on first use and swapping
     * its list afterwards, scrolls to the position saved by savePlaylistState, and carries out a
     * pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio162623));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // The scroll position comes from the activity's own preferences, defaulting to the top
            // when none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                int index = prefs.getInt(LIST_INDEX, 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null)
            {
                boolean isService = playlist.matches(audioService.getPlaylist());
                // Auto-play starts the first track only when the service is stopped, or paused on
                // a different list; playback of this list that is merely paused is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isService))
                {
                    playTrackAt(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF when none is stored; Enum.valueOf
     * throws if the stored text is not a constant name. The fallbacks to the list, the service or
     * OFF are reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPrefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPrefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPrefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when no row is fully visible), and when a list exists
     * its playback state and current index, into the activity's own preferences. Nothing is saved
     * before the layout manager exists. It runs in onPause and before a manual refresh, so
     * refreshList can scroll back afterwards.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, index);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False while either the service or this screen's list is missing; otherwise whether the
     * service's list matches this one. Many UI updates and every AudioServiceReceiver broadcast
     * are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isSame = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                isSame = playlist.matches(servicePlaylist);
            }
        }

        return isSame;
    }

    /**
     * Before API 23 (M) writing settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the menu item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu created later does not show the progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and, when the service plays this list, enables it and syncs maximum,
     * position, times, title, listener and play/pause buttons; for any other list it is disabled.
     * It is called on start, on connect, after a list load and on each Playing broadcast.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            boolean playingCurrentPlaylist = false;

            if (audioService != null)
            {
                playingCurrentPlaylist = isPlayingCurrentPlaylist();
            }

            if (playingCurrentPlaylist)
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's range is the track duration in milliseconds, so progress values
                    // are positions in milliseconds.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view was dropped, as after
                    // onStop or playTrackAt, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int msec = audioService.getPosition();
                    if (msec != -1)
                    {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    msec = audioService.getDuration();
                    if (msec != -1)
                    {
                        setTotalTime(TimeFormatter.format(msec));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progressUpdater chain when playback is running.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Without a loaded track the bar sits at 0.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Only user drags reach the service, and only while it plays this
                            // list; the time label follows the drag in either case.
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // audioService is non-null here, because playingCurrentPlaylist can only be true
                // with a service.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Places this screen's list in the playlist manager and asks it to write the list to the JSON
     * file; the PLAYLIST_SAVED broadcast that follows needs no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.action.SAVE",
                null, Audio162623.this, Audio162623_PlaylistManager.class);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162623_playlist.json");

        Audio162623_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Row taps arrive as adapter positions; a negative position, meaning no row, is ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index >= 0)
        {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu, putting the action in the group id and the list position in the
     * item id so onContextItemSelected can decode both. The track info entry needs a non-null
     * item, the ringtone entry needs telephony, and each sound or share entry also needs its
     * enabled flag.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio162623_activity_title);
    }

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

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared static helper whether the parent screen can be reached for the "material"
     * style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the settings page opened by requestSettingsPermission. If writing
     * settings is now allowed and a request is pending, the flow continues to the storage
     * permission step with the stored group and position; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingIndex != -1 && pendingType != -1)
                {
                    requestRingtonePermission(pendingIndex, pendingType);
                }
            }
            else
            {
                pendingIndex = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this screen's list to the service and plays its
     * current index, pause and stop send the service's actions, and previous or next either drive
     * the service, when it plays this list, or just move this list's cursor. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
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
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // The track index is 0 when there is no list, otherwise the list's current
                    // index.
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio162623.this, audioService.getClass());

                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, Audio162623.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio162623.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // Previous goes through the service only when it plays this list; otherwise only
                // this screen's cursor moves and the rows are redrawn to show it.
                boolean isCurrent = isPlayingCurrentPlaylist();

                if (isCurrent)
                {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio162623.this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Next mirrors previous, advancing the local cursor with a MANUAL reason when the
                // service plays something else.
                boolean isCurrent = isPlayingCurrentPlaylist();

                if (isCurrent)
                {
                    startService(new Intent(audioService.getNextAction(), null, Audio162623.this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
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
     * Decodes a context menu choice: the item id is the list position and the group id is the
     * action. An id of -1 and unknown groups go to the superclass; handled groups return true.
     * Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 and 12 download, 13 cancels a
     * download, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress and 19 deletes the cached
     * file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean isHandled;
        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // Without the settings permission the settings step comes first; its
                        // result in onActivityResult then leads to requestRingtonePermission with
                        // the same group and position.
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1, index);
                        }
                        else
                        {
                            requestSettingsPermission(1, index);
                        }
                    }

                    break;
                }

                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2, index);
                        }
                        else
                        {
                            requestSettingsPermission(2, index);
                        }
                    }

                    break;
                }

                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3, index);
                        }
                        else
                        {
                            requestSettingsPermission(3, index);
                        }
                    }

                    break;
                }

                case 4:
                {
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(shareItem);

                                // When the item gives no text, the share falls back to the theme
                                // name inside the listening_to string.
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(Audio162623.this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                }

                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            // Storing the item and showing the progress dialog is enough:
                            // onPrepareDialog reads gettingTrackItem and starts the fetch.
                            gettingTrackItem = trackItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }

                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(index);
                        // Only cacheable items that are not live streams are downloaded, since a
                        // stream has no end to save.
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the service with the same uri and autoplay flag.
                            if (cacheService != null)
                            {
                                cacheService.download(downloadItem.url, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        downloadItem.url);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        true);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(index);
                        // Same as group 11, but the download is queued without autoplay.
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(downloadItem.url, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        downloadItem.url);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        false);

                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }

                case 13:
                {
                    // Cancelling needs the bound cache service; without it the choice is silently
                    // ignored.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null)
                        {
                            cacheService.cancelDownload(downloadItem.url);
                        }
                    }

                    break;
                }

                case 14:
                {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 15:
                {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 16:
                {
                    // Pausing only applies when the service plays this list and the chosen row is
                    // its current track.
                    boolean isCurrent = (audioService != null &&
                            playlist != null && playlist.matches(audioService.getPlaylist()));

                    if (isCurrent && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, Audio162623.this, audioService.getClass()));
                    }

                    break;
                }

                case 17:
                {
                    // Stopping follows the same rule as pausing: only the service's current track
                    // of this list can be stopped.
                    boolean isCurrent = (audioService != null &&
                            playlist != null && playlist.matches(audioService.getPlaylist()));

                    if (isCurrent && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, Audio162623.this, audioService.getClass()));
                    }

                    break;
                }

                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentIndex = isCurrent && playlist.isCurrentIndex(index);

                        boolean needsUpdate = false;

                        // The current track is sought back to 0 in the player and in the cache
                        // record; any other track only has its stored cache progress reset, which
                        // requires the cache service.
                        if (isCurrentIndex)
                        {
                            needsUpdate = true;

                            audioService.startIndex = 0;

                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                        }
                        else if (cacheService != null)
                        {
                            needsUpdate = true;

                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        // Rows are redrawn only when something was reset, so their progress
                        // display shows the change.
                        if (needsUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent with the uri starts the service.
                        AudioItem uncacheItem = playlist.getItem(index);
                        if (uncacheItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(uncacheItem.url);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        uncacheItem.url);

                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            isHandled = true;
        }
        else
        {
            isHandled = super.onContextItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Builds the screen: inflates the controls into their stub, wires the buttons and list,
     * restores saved state, then picks the playlist source. When the manager is not already
     * loading, an expandable list is requested from the file and a fixed list is built from the
     * resource arrays and shown at once; when it is loading, only the refresh state is restored.
     * Volume keys, ads, rotation and colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio162623_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with one from the
            // stub.
            controlsStub.setInflatedId(View.NO_ID);

            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // The layout must contain this list view, as it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = ThemeHelper.getThemeId(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
            pendingType = savedInstanceState.getInt("PendingType", -1);

            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch that was running or a dialog that was showing at save time makes track info
            // pending, which forces a fresh playlist load below.
            trackInfoPending = (gettingTrackItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                // Restores the title text saved from the previous instance.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        // Auto-play is off on every creation, so the first-track checks only act if something sets
        // it later.
        pendingAutoPlay = false;

        if (!Audio162623_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162623_track_types,
                    R.array.Audio162623_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // One day, or no caching while track info is pending.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoPending)
                {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with the stored modes, and shown right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = ARG_FOLDER;

                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio162623_track_files,
                        R.array.Audio162623_track_titles, R.array.Audio162623_track_descriptions,
                        R.array.Audio162623_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();

                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else
        {
            // After recreation the expandable and refresh flags come from the bundle; only a fresh
            // start works them out from the resources.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio162623_track_types,
                        R.array.Audio162623_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh progress, or defers it until the menu exists.
            if (Audio162623_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a color.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The activity keeps each created dialog until removeDialog,
     * while onPrepareDialog runs on every showDialog, so content is filled there and not here. The
     * info dialog clears showingTrackInfo on OK or cancel; the progress dialog cancels the running
     * fetch when cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its widgets.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setOnCancelListener(cancelListener)
                    .create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the fetch and forgets the item so no info dialog
                        // follows, then removes the progress dialog so the next request prepares a
                        // new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            gettingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };

                progressDialog.setOnCancelListener(cancelListener);

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins the share item to the toolbar with its icon or removes it,
     * and keeps the refresh item only when the list is expandable, showing its progress if a
     * refresh was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the service reference and fetch item so late callbacks see
     * no service; the blink timer is stopped so it stops touching the label.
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
        gettingTrackItem = null;

        audioService = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and rebuilds the list; share
     * sends the service's now-playing text, or the current list item's text, or the theme-name
     * fallback; the mode items set shuffle or repeat without a toast, and repeat items only act
     * with a list present. Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio162623.this, audioService.getClass()));
                }

                isHandled = true;
                break;
            }

            case R.id.refresh:
            {
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                isHandled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                isHandled = true;
                break;
            }

            case R.id.share:
            {
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote track's url is appended to the shared text, after a space when text
                    // precedes it.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(Audio162623.this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);

                isHandled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }
        }

        return (isHandled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        // Saving here keeps the scroll position and playback state when the screen leaves the
        // foreground.
        super.onPause();

        savePlaylistState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        configChanging = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields, hiding a heading, divider
     * and text trio when its field is empty. For the progress dialog, starts the fetch that suits
     * the requested item; its callback ends in showTrackInfo, which replaces the progress dialog
     * with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the no-title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting the scroll runs it after the dialog is laid out, when the
                            // scroll view can reach the saved offset.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = gettingTrackItem;
            if (item != null)
            {
                // Live streams are asked for stream metadata, unless this url already gave none;
                // then the empty metadata is shown without a network call.
                if (item.type.isLiveStream())
                {
                    if (hasNewBadHtml(item.url))
                    {
                        gettingTrackItem = item;

                        MetadataFetchTask.DownloadListener streamCallback = new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata trackMetadata)
                            {
                                showTrackInfo(item, trackMetadata);
                            }
                        };

                        MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.url});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    gettingTrackItem = item;

                    TrackInfoListener callback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    // Bundled asset tracks are read through a file descriptor from the app's
                    // assets; any other item is looked up by its url remotely.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);

                        trackInfoTask = assetTask;

                        try
                        {
                            String track = item.url;
                            String folder = playlist != null ? playlist.folder : null;

                            // The playlist folder, when set and non-empty, prefixes the asset
                            // path; for example folder "f" and url "a.mp3" open "f/a.mp3".
                            if (folder != null && (!"".equals(folder))) {
                                track = folder + "/" + track;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(track);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.url});
                    }
                }
            }
            else
            {
                // No item, as when the fetch finished before the activity was recreated, leaves
                // nothing to fetch, so the progress dialog is removed in a posted step after this
                // prepare call returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown, so they follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null)
            {
                MenuItem shuffleModeItem;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null)
            {
                MenuItem repeatModeItem;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }

                    case OFF:
                    default:
                    {
                        repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }

                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound groups from requestRingtonePermission; on a grant the
     * track at pendingType is set with the matching type. The pending pair is cleared afterwards
     * whatever the outcome, including other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingIndex = -1;
        pendingType = -1;
    }

    /**
     * When the list is expandable, returning to the screen refreshes ads and follows the manager's
     * saved status: an expanded list is expanded again, and a saved one is reloaded with the
     * one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio162623_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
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

    /**
     * Marks the configuration change so onPause can tell it apart; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what the track info flow and the refresh progress need after recreation. The fetch
     * item is stored only when present, so a restore without it reads null; the dialog's scroll
     * offset is read from the live view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putInt("PendingIndex", pendingIndex);
        outState.putInt("PendingType", pendingType);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds AudioService with its START action unless a bind is in place or
     * under way, and registers the service, ringtone and playlist-manager receivers, each only if
     * not already registered. Binding here and unbinding in onStop keeps the service reachable
     * only while the screen is visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            // The null checks keep one registration per receiver; onStop unregisters each and
            // clears the field so the next start registers it anew.
            if (audioReceiver != null)
            {
                registerAppReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the seek bar with whatever the service is already doing, if it is bound by now.
        updateSeekBar();
    }

    /**
     * Mirrors onStart. An expandable list is saved unless the manager is already saving, the cache
     * sync stops, the service is unbound and the receivers are unregistered, and cached views are
     * dropped so the next start finds them again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio162623_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still under way, which needs no unbind only if it was never
        // started.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // With the title view gone, the next updateSeekBar reloads the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * rgb -1 means no swatch color, so the controls background stays as it is; the title color,
     * where -1 means derive from the theme, becomes the active color of the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor)
    {
        if (rgb != -1)
        {
            toolbarColor = rgb;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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
     * Reacts to the playlist manager's broadcasts: a loaded or expanded list replaces this
     * screen's list and is handed to the service, a missing file triggers expansion, and an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the list is replaced, so it asks whether the service has no
                // list or the list that was on screen until now.
                boolean setCurrentService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // The stored modes are read before the swap and applied to the new list, so modes
                // inside the file do not override the user's choice.
                Playlist.RepeatMode tempRepeat = getRepeatMode();
                Playlist.ShuffleMode tempMode = getShuffleMode();

                Playlist loadedPlaylist = Audio162623_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Apply the saved repeat and shuffle modes to the loaded list.
                    playlist.repeatMode = tempRepeat;
                    playlist.shuffleMode = tempMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager right away, with the
                    // modes just applied.
                    savePlaylist();

                    // A service that had no list or played the old one is moved to the new
                    // instance, so its index and state keep following this screen.
                    if (setCurrentService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for a loaded list, except that the manager already saved the
                // expanded list, so no save follows.
                boolean setCurrentService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode tempRepeat = getRepeatMode();
                Playlist.ShuffleMode tempMode = getShuffleMode();

                Playlist expandedPlaylist = Audio162623_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    // Apply the saved repeat and shuffle modes to the expanded list.
                    playlist.repeatMode = tempRepeat;
                    playlist.shuffleMode = tempMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setCurrentService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162623.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Enum.valueOf throws if the status name is not a constant of PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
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
     * Updates the controls from playback broadcasts. Everything is ignored unless the service is
     * connected and plays this screen's list, so another screen's playback leaves these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Stopped:
                    {
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            // Blinking is stopped and the label forced visible only once the label
                            // is known; it may otherwise stay hidden on its last tick.
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // After a stop the title is cleared unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // While preparing, the title follows the service and the pause button shows,
                    // with the position at zero until playback starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    case Playing:
                    {
                        // updateSeekBar restarts the progress chain that ended when playback
                        // paused or stopped.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // Paused playback makes the time label blink until another state stops it.
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the rows so the current track's state indicator
                // follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The extra is a position in milliseconds; a missing extra moves the bar to 0.
                    int msec = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no-track text; for example while stopped, a non-empty
                // text arriving when the title is not no-track clears the title instead.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

                // Errors replace the title text; a broadcast without a message changes nothing.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before the task runs, since doInBackground reads the playlist and both
         * services through it.
         */
        Audio162623 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            // With no list or no cache service there is nothing to sync and the result is false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list the empty item stands in, so no row
                    // matches the now-playing item.
                    AudioItem nowPlaying = isCurrentService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.url;

                            boolean isCurrent = item.matches(nowPlaying);

                            if (activity.cacheService.contains(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // A record marked downloaded is reset when caching is disabled or
                                // the file is gone from disk.
                                if (cacheItem.downloaded && !(storageAvailable && activity.cachedFileExists(fromUri)))
                                {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued cacheable tracks start downloading when auto-download is
                                // on; live streams are skipped.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentService || !isCurrent))
                                {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track gets its state from the player:
                            // streaming, playing or paused; a stopped player leaves it as it is.
                            if (isCurrentService && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flags are checked against the files.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.url;

                            if (activity.cacheService.contains(fromUri)
                                    && activity.cacheService.getItem(fromUri).downloaded
                                    && !(storageAvailable && activity.cachedFileExists(fromUri)))
                            {
                                activity.cacheService.setDownloaded(fromUri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed for the raw AsyncTask signature and unboxed in onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;

            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list view exists.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
