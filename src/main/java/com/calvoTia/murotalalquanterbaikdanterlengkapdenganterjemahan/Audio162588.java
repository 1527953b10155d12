/*
 * Runs the audio playlist screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar, and context actions for track info, sharing, caching and setting a
 * track as a ringtone, notification or alarm sound. The playlist is either built at once from
 * resource arrays or requested from Audio162588_PlaylistManager, which answers with broadcasts
 * that PlaylistManagerReceiver turns into a new list, handed over through the manager's static
 * current-playlist slot. Playback belongs to the bound AudioService: the activity sends it intents
 * and reads its state, while AudioServiceReceiver and a one-second poller keep the controls in
 * step. Shuffle and repeat modes live in SharedPreferences, which win over the playlist's own
 * fields, and the track-info dialog and the ringtone permission chain carry their state across
 * recreation through the saved instance bundle.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the control buttons and its own PlaylistAdapter
 * listener, so row taps arrive in onItemClick and row long-presses in onCreateContextMenu. The
 * row's playlist index travels as the context menu item id, and the chosen action travels as the
 * group id.
 */
public class Audio162588 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Builds the event name by lowercasing "Audio" and then appending "_event". Traced: "Audio"
     * becomes "audio", and then "audio_event", which is returned.
     */
    static private String buildEventName()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio");
        String lcase = sb.toString().toLowerCase();
        sb.setLength(0);
        sb.append(lcase);
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Holds -1 until onCreate fills it from ThemeHelper.getThemeId; the share actions pass it to
     * ThemeHelper.getThemeName to build a fallback text when no track text exists.
     */
    int themeColor = -1;
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Supplies the screen's title string resource to the analytics hooks of the base activity.
        return getString(R.string.Audio162588_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    /**
     * Overridden with an empty body, so the base class's handling of leaving the screen is not run
     * for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Delegates to the shared static ParentChecker with the "material" key, so every instance of
     * this activity answers the question the same way.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names of possible parent screens come from a string-array resource, not from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The pending ringtone request: 1 ringtone, 2 notification sound, 3 alarm sound, and -1 when
     * nothing is pending. It doubles as the runtime permission request code and survives
     * recreation through the saved state bundle.
     */
    private int permissionRequestCode = -1;
    /**
     * The playlist index that the pending ringtone request applies to, or -1. The permission
     * callbacks receive only a request code, so this field is how they find the track again.
     */
    private int permissionItemIndex = -1;

    private static boolean sPlayerEnabled = true;
    /**
     * One checker instance is shared by all instances of the activity because the field is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Tint for the active controls, in ARGB. The starting value is a mostly opaque white, and
     * applyToolbarColors replaces it once the toolbar colours are known.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyToolbarColors
     * derives it from tintColor through ThemeUtils.getInactiveColor.
     */
    private int activeTintColor = 0xDFFFFFFF;
    /**
     * These flags gate which entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on. All of them are true here, and the ringtone entry also needs
     * hasPhoneFeature.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu altogether.
     */
    private boolean shareMenuVisible = true;
    /**
     * The phase of the paused-time blink. Each run of the blink runnable shows or hides the
     * current-time view by this flag, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, so it posts to the looper of that thread.
     * applyTrackInfo and the track-info fetch use it to run dialog work later, outside the current
     * call.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance, and the
     * receivers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when a refresh spinner is wanted before the refresh menu item exists.
     * onCreateOptionsMenu starts the spinner once it holds the item, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item kept by onCreateOptionsMenu. When it is null, startRefreshAnimation defers
     * the spinner instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, the next service connection or setupList call starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * One toast instance is reused by showToast, so a rapid series of mode changes replaces the
     * message in place instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Vertical scroll offset of the track-info dialog. It is captured on save, restored by a
     * posted scrollTo, and reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is non-null from the context action until
     * applyTrackInfo, a fetch failure or a cancel clears it, and it is saved as a parcelable so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. Cancelling the progress dialog and onDestroy both call
     * cancel(true) on it and null it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata came back empty; isNewHtml skips a network fetch
     * for that same URL. It is volatile, so a write by one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog is meant to be open. The OK button and cancel clear it, and
     * onCreate uses it to choose a maxAge of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Set only when the framework asks for a non-configuration instance, and cleared again in
     * every onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheRequest;
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * serviceStarting is set as soon as a bind is requested, so onStop unbinds even if the
     * connection never arrived, and onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // For displaying track info in a dialog
    private View trackInfoView;

    /**
     * These views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so the
     * next start finds them afresh, and playTrack nulls trackTitleView so updateSeekBar rewrites
     * the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Receives the AudioService when a bind made in onStart or playTrack completes. It reconciles
     * this screen's playlist with the one the service holds, starts polling progress and restores
     * the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder is cast to this package's ServiceBinder, so the service has to return
            // that binder type; the service object is then taken from its serviceReference.
            ServiceBinder localBinder = (ServiceBinder) service;
            audioService = (AudioService) localBinder.serviceReference.get();
            serviceBound = true;

            // audioService must be assigned before this call, because updateSeekBar reads the
            // service's duration, position and state.
            updateSeekBar();

            // Update the UI with the current state of the service
            if ( isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                // A service that is paused on this playlist shows the paused-time blink straight
                // after the bind.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases. If the service holds a non-empty playlist that matches ours, the screen
            // adopts the service's copy so its current index and state reflect real playback. If
            // the service's list is null or empty, it receives ours. If it holds a different
            // non-empty list, nothing is exchanged, and the controls then treat this playlist as
            // not playing.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    // If the service holds the same playlist, use its copy.
                    if ( playlist.matches(servicePlaylist) )
                    {
                        playlist = servicePlaylist;
                        // Every hand-over in this file resets startIndex to 0 and turns auto-play
                        // off, so handing over a list does not by itself start a track.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was available plays the first track now
                // and clears the request, so it runs only once.
                if ( pendingPlaylistRefresh )
                {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The indicators are drawn from the stored modes, which getShuffleMode and
            // getRepeatMode read from SharedPreferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps its last reference, so code that
            // checks it for null still sees a service object.
            serviceBound = false;
        }
    };

    /**
     * Holds the AudioCacheService once bound. On connection it loads the cache index from the
     * "Audio162588_cache.dat" file, and on disconnection it forgets any outstanding cache request.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            ServiceBinder localBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheBound = true;

            cacheService.loadCache("Audio162588_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, so while the timer runs
     * the time blinks. Callers that stop the timer also force the view back to VISIBLE, because
     * the last run may have left it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Toggle the current time so that it blinks while paused.
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for a playlist item. A title is followed by an optional group of
     * album, artist and year in brackets, and then by the item URL when the item is remote.
     * Example: title T, no album, artist A, year Y and a local item give "T (A, Y)". An item with
     * no title falls back to its URL alone, with no metadata group. The result is wrapped in the
     * listening_to format string, and an empty result yields "".
     */
    private String formatTrackText(AudioItem item)
    {
        String trackText = "";
        if ( item != null )
        {
            String fileName = "";

            trackText = item.title;
            // With no title, only the URL is used. The brackets and the remote-URL suffix are in
            // the else branch, so they never apply in this case.
            if ( trackText == null || trackText.length() <= 0 )
            {
                // Assigns the URL to fileName inside the condition, then tests it for null and
                // empty.
                if ( (fileName = item.url) != null && fileName.length() > 0 )
                {
                    trackText = item.url;
                }
                else
                {
                    trackText = "";
                }
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // A field counts as present only when it is non-null and non-empty, so an empty
                // string behaves the same as a missing one.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Present fields go into the brackets in the order album, artist, year, joined by
                // ", ". With only a year, the result is "T (Y)", and with none of the three there
                // are no brackets at all.
                if ( hasAlbum || hasArtist || hasYear )
                {
                    trackText += " (";
                    if ( hasAlbum )
                    {
                        trackText += album;
                        if ( hasArtist )
                        {
                            trackText += ", " + artist;
                        }
                        if ( hasYear )
                        {
                            trackText += ", " + year;
                        }
                    }
                    else if ( hasArtist )
                    {
                        trackText += artist;
                        if ( hasYear )
                        {
                            trackText += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        trackText += year;
                    }
                    trackText += ")";
                }

                // A remote item's URL is appended after a space; trackText is never empty here,
                // because this branch needs a non-empty title.
                if ( item.isRemote() )
                {
                    if ( trackText.length() > 0 )
                    {
                        trackText += " ";
                    }
                    trackText += item.url;
                }
            }
        }
        // Only a non-empty text goes through the listening_to string resource.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * A background pass that reconciles the cache service's records with the files on disk and
     * with the service's playback state. It returns true when any record changed, so that
     * onPostExecute redraws the list. doInBackground reads activity without a null check, so the
     * field must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * The owning activity. All of the task's state lives in that activity's fields.
         */
        Audio162588 activity;

        // Perform the possibly time-consuming operation on a background thread
        @Override
        protected Boolean doInBackground(Object... params)
        {
            // The result starts false and becomes true each time a cache record is changed, as the
            // "redraw" markers show.
            boolean rval = false;
            // With no playlist or no bound cache service, nothing is checked and false is
            // returned.
            if ( activity.playlist != null && activity.cacheService != null )
            {
                // When caching is disabled, fileExists below is false for every item, so every
                // entry marked downloaded is marked not downloaded. When auto-download is on,
                // queued items are started.
                boolean uncache = CacheSettings.isCacheEnabled();
                boolean download = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    AudioService service = activity.audioService;

                    // If the service plays a different list, the empty placeholder item stands in
                    // for the current item, so isCurrentItem is false for every row.
                    boolean isCurrentPlaylist = activity.playlist.matches(service.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // playlist.size() is read once, before the loop, so the loop covers the items
                    // that were present when it started.
                    for ( int i = 0; i < size; ++i )
                    {
                        // Checked before each item, so a cancel from onStop ends the pass at the
                        // next item instead of after the whole list.
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String uri = item.url;
                            // Marks the row that the service is actually playing. The loop uses it
                            // both to keep that row's status and to set it from the service.
                            boolean isCurrentItem = item.matches(currentItem);

                            // Records are touched only for URIs the cache already knows; the cache
                            // does not gain entries here.
                            if ( activity.cacheService.contains(uri) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record that claims a download but has no file at
                                // getFilePath(uri) is marked not downloaded. Empty or null URIs
                                // also count as missing.
                                if ( cacheItem.downloaded )
                                {
                                    boolean fileExists = uncache
                                            && activity.cacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && (new File(activity.cacheService.getFilePath(uri))).exists();
                                    if ( !fileExists )
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        rval = true;  // redraw
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when they are cacheable and not
                                // live streams. The two false arguments request a download without
                                // auto-play.
                                if ( download && cacheState == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isCacheable() && !item.type.isLiveStream() )
                                    {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ( (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem) )
                                {
                                    // A PLAYING or STREAMING status left on a row that is not the
                                    // service's current item is reset to STOPPED, so that only one
                                    // row shows as active.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    rval = true;  // redraw
                                }
                            }

                            // If this is our current item, also update its status
                            if ( isCurrentPlaylist && isCurrentItem )
                            {
                                // The current row's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged while
                                // stopped. Each update marks the result as changed, so every pass
                                // during playback leads to a redraw.
                                if ( service.isPlaying() )
                                {
                                    if ( service.isStreaming() )
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        rval = true;  // redraw
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        rval = true;  // redraw
                                    }
                                }
                                else if ( service.isPaused() )
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    rval = true;  // redraw
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service bound, only the check for missing files is done;
                    // playback statuses are left alone.
                    int size = activity.playlist.size();
                    for ( int i = 0; i < size; ++i )
                    {
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String uri = item.url;

                            if ( activity.cacheService.contains(uri) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if ( cacheItem.downloaded )
                                {
                                    boolean fileExists = uncache
                                            && activity.cacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && (new File(activity.cacheService.getFilePath(uri))).exists();
                                    if ( !fileExists )
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        rval = true;  // redraw
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if ( activity.playlist != null )
                {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The result is boxed for AsyncTask and unboxed in onPostExecute.
            return new Boolean(rval);
        }

        @Override
        protected void onPostExecute(Boolean modified)
        {
            // Runs on the UI thread. The adapter is redrawn only when the pass changed something
            // and was not cancelled.
            if ( !isCancelled() && modified.booleanValue() && activity.recycler != null )
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * An empty body, so a cancelled pass leaves the list untouched.
         */
        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates. Everything is gated on
     * isCurrentPlaylistPlaying, so broadcasts about another playlist, or arriving before the
     * service is bound, are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is matched against the five broadcasts registered in onStart; any other
            // action falls through all the branches.
            String action = intent.getAction();

            if ( isCurrentPlaylistPlaying() )
            {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
                {
                    // The STATE extra must be the exact name of an AudioService.PlaybackState
                    // constant, because valueOf throws for any other name and for null.
                    String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                            0);

                    switch ( AudioService.PlaybackState.valueOf(state) )
                    {
                        // Stopped resets the seek bar and time to zero, shows the play button and
                        // stops the blink with the time left visible.
                        case Stopped:
                            // The seek bar is looked up here because onStop nulls it, and a
                            // broadcast may arrive before updateSeekBar has run again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared unless it already reads no_track, so the
                            // placeholder text is kept.
                            if ( (statusText != null)
                                    && !statusText.equals(getString(R.string.no_track)) )
                            {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the service's now-playing text and the pause button
                        // before audio starts, and resets the position display to 0:00.
                        case Preparing:
                            if ( audioService != null )
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if ( blinkTimer != null && currentTimeView != null )
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ( seekBar != null )
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // Playing re-reads duration and position through updateSeekBar, which
                            // also restarts the one-second progress poll.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ( blinkTimer != null && currentTimeView != null )
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts the blink. The time view is left
                        // as the blink timer sets it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if ( blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so each row's playing or paused marker
                    // follows the service. recycler is set in onCreate and is not checked for null
                    // here.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position is applied only while a seek bar is cached. It uses the same
                    // unit as the service's getDuration, which sets the bar's maximum.
                    if ( seekBar != null )
                    {
                        int seekPos = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION",
                                0);

                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A real text that arrives
                    // while the service is stopped is blanked, unless the title already shows the
                    // placeholder.
                    if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ( audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)) )
                    {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
                {
                    // A service error message replaces the track title line; a null message leaves
                    // the title as it was.
                    String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if ( message != null )
                    {
                        setTrackTitle(message);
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
     * Polls the service once a second while it is playing and mirrors the position into the seek
     * bar and time label. It reposts itself only while isPlaying is true, so a pause or stop ends
     * the loop after one more run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing happens, and nothing is reposted, if the service or the seek bar is missing
            // at the time of the run.
            if ( audioService != null )
            {
                if ( seekBar != null)
                {
                    int seekPos = audioService.getPosition();
                    // A position of -1 is shown as 0:00; the progress is still set to the raw
                    // value.
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if ( audioService.isPlaying() )
                    {
                        // The next poll goes on the seek bar's own message queue, one second from
                        // now.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Applies a repeat mode everywhere it is kept: in the service, in the local playlist, in the
     * indicator icon and in SharedPreferences. The toast is optional, and the options-menu path
     * passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Both the service and the playlist may be missing early in the life of the screen; each
        // copy is updated only when present.
        if ( audioService != null )
        {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // This preferences file is what getRepeatMode reads first, so the stored value decides the
        // mode shown after recreation.
        SharedPreferences pref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if ( pref != null )
        {
            SharedPreferences.Editor editor = pref.edit();
            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit() writes synchronously, so a getRepeatMode call right afterwards already
                // sees the new value.
                editor.commit();
            }
        }
        // Null or empty toast text means a silent change.
        if ( toastText != null && toastText.length() > 0 )
        {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then to the
     * indicator and preferences. Switching to SHUFFLE reshuffles the local list each time;
     * switching to SEQUENTIAL only changes the mode field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                // The local list is shuffled before the service's list is compared with it below.
                playlist.shuffle();
            }
        }

        // The service's list is read separately because it can differ from the local list when the
        // service plays another playlist.
        Playlist servicePlaylist = null;
        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no local list to compare with,
            // or when its order already differs from the freshly shuffled local list.
            if ( mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)) )
            {
                servicePlaylist.shuffle();
            }
        }

        // The indicator is updated before the preference is stored; both reflect the mode
        // argument.
        updateShuffleIndicator(mode);

        // Stores the shuffle mode under PLAYLIST_MODE, which getShuffleMode reads first.
        SharedPreferences pref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if ( pref != null )
        {
            SharedPreferences.Editor editor = pref.edit();
            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 )
        {
            showToast(toastText);
        }
    }

    /**
     * Called by the framework each time a managed dialog is shown. Id 2 fills the info dialog from
     * the trackInfo fields, and id 3 starts the metadata fetch for trackInfoItem, so each
     * showDialog(3) starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The base class prepares the dialog first; both custom ids are handled after it.
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
            {
                // The info view exists only after onCreateDialog(2) has run. Without
                // showingTrackInfo, the dialog is shown with whatever the view already holds.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section has a heading, a divider line and a text view. All
                    // three are shown with the text when the value is non-empty, and set to GONE
                    // otherwise, so an empty section takes no space.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // The album section repeats the artist logic with its own views.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // The year section follows the same pattern.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // The stream-statistics section filled by applyTrackInfo; it is empty for
                    // non-live tracks, so those hide it.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    // The description section, the only one that also restores a scroll position.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);

                            // The scroll position has to be applied after the new text is laid
                            // out. Scrolling at once would be clamped to the old content height,
                            // so the call is posted to the view's queue.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null )
                            {
                                // Restore the saved scroll position once the text has been laid out.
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
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Prepares the progress dialog by starting the fetch that will later call
            // applyTrackInfo, which removes this dialog and shows the info dialog.
            case 3:
            {
                // trackInfoItem is set by the track-info context action, or restored from saved
                // state, before showDialog(3).
                AudioItem item = trackInfoItem;
                if ( item != null )
                {
                    // A live stream is fetched only when its URL differs from lastBadHtml.
                    // Otherwise empty metadata is applied at once, which shows the info dialog
                    // without stream statistics.
                    if ( item.type.isLiveStream() )
                    {
                        if ( isNewHtml(item.url) )
                        {
                            trackInfoItem = item;
                            Audio162588TrackMetadataListener listener = new Audio162588TrackMetadataListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            // The task is stored before execute, so cancelling the dialog or
                            // destroying the screen can cancel it.
                            trackInfoTask = task;
                            task.execute(new String[]{ item.url });
                        }
                        else
                        {
                            // applyTrackInfo posts its work to the handler, so the progress dialog
                            // is removed only after this prepare call has returned.
                            applyTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        // A non-live item: bundled assets are read through an AssetFileDescriptor,
                        // and all other items by URL through RemoteMetadataTask.
                        trackInfoItem = item;
                        Audio162588TrackInfoReadyListener listener = new Audio162588TrackInfoReadyListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String fromPath = item.url;
                                // A non-empty playlist folder prefixes the asset path. Example:
                                // folder "audio" and url "01.mp3" give "audio/01.mp3".
                                String playlistFolder = (playlist != null) ? playlist.folder : null;
                                if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                                    fromPath = playlistFolder + "/" + fromPath;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, and the catch below handles that case.
                                AssetFileDescriptor afd = getAssets().openFd(fromPath);
                                task.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio162588ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.url });
                        }
                    }
                }
                else
                {
                    // Showing the progress dialog with no item posts the error runnable instead of
                    // starting a fetch.
                    if (handler != null)
                    {
                        handler.post(new Audio162588TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates a managed dialog the first time its id is shown. The framework caches the result
     * until removeDialog, so onPrepareDialog is where the per-show content is set.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog rval = null;

        switch (id) {
            case 2: {
                // Inflated without a parent and kept in a field, so that onPrepareDialog and
                // onSaveInstanceState can reach the views inside the dialog.
                trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
                // The info dialog is cancelable and has a single OK button.
                rval = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not try to show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                // ProgressDialog shown while the track metadata is fetched
                ProgressDialog pDialog = new ProgressDialog(this);
                rval = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, so a late
                // result is not applied.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if ( trackInfoTask != null )
                        {
                            // cancel(true) allows the task's thread to be interrupted.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);  // Instead of dismiss()
                        }
                    }
                });
                break;
            }
            default:
                rval = super.onCreateDialog(id);
                break;
        }
        return rval;
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when the caller reports
     * playing and the service is on this playlist; otherwise play appears.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A service that is playing another playlist still leaves this screen showing the play
        // button.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();  // Only if this activity's playlist is playing.

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            if (isPlaying)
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
     * Ignores null or empty text, so callers can pass an optional message directly.
     */
    private void showToast(String text)
    {
        if ( text != null && text.length() > 0 )
        {
            // Reuse a single toast so that repeated messages replace each other.
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null )
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Computes the control tints from a status colour and applies them to the buttons, labels and
     * indicators. White means "use the toolbar theme": tintColor is then the theme's primary
     * colour, or stays unchanged if the theme attribute does not resolve.
     */
    private void applyToolbarColors(int color)
    {
        if ( color == Color.WHITE )
        {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else
        {
            tintColor = color;
        }
        // activeTintColor starts equal to tintColor and becomes the inactive variant whenever the
        // toolbar theme resolves.
        activeTintColor = tintColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            activeTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), tintColor);
        }

        // Play, pause, previous, next and both time labels use tintColor, while the two mode
        // indicators start with the inactive tint until updateShuffleIndicator and
        // updateRepeatIndicator recolour them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * A muted swatch colour other than white becomes the background of the control bar. The status
     * colour is always passed on to applyToolbarColors, so a white status colour falls back to the
     * theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int statusColor)
    {
        if ( mutedColor != Color.WHITE )
        {
            toolbarColor = mutedColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if ( linearLayout != null )
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(statusColor);
    }

    /**
     * Builds the screen in this order: the base class setup, the control bar, click wiring, the
     * list, restoration of saved state, then either loading the playlist or building it, and
     * finally volume keys, ads and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first; the views looked up below must exist by the time it returns.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio162588_activity_title);

        View view;

        // The control bar is a ViewStub that is inflated with the music_controls layout. With the
        // inflated id set to NO_ID, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null )
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            view = stub.inflate();
            if ( view == null )
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Caches the play and pause buttons and routes them, with previous, next and the two
        // indicators, to onClick.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if ( ib != null )
        {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if ( ib != null )
        {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( ib != null )
        {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( ib != null )
        {
            ib.setOnClickListener(this);
        }

        // recycler is used without a null check here and elsewhere, so the layout must contain
        // R.id.recycler.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Declares that item changes do not resize the RecyclerView itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved only once, while the field still holds its -1 sentinel.
        if ( themeColor == -1 )
        {
            themeColor = ThemeHelper.getThemeId(this);
        }

        // Set when saved state shows a fetch or dialog under way; it forces the playlist load
        // below to use a maxAge of 0.
        boolean trackInfoReady = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a metadata fetch was running at save time, and
            // showingTrackInfo means the dialog was open.
            if ((trackInfoItem != null) || showingTrackInfo) {
                trackInfoReady = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back on the title line at once; a null one leaves the
            // layout's default.
            if ( statusText != null )
            {
                setTrackTitle(statusText);
            }

            // The spinner flag is restored so the refresh animation resumes once the menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Re-show the refresh button when the Action Bar is ready
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The pending ringtone request survives recreation, so a permission result that
            // arrives after a rotation still knows its type and track.
            permissionRequestCode = savedInstanceState.getInt("PendingPermissionRequestCode", -1);
            permissionItemIndex = savedInstanceState.getInt("PendingPermissionItemIndex", -1);
        }

        // A refresh request never carries over from a previous instance.
        pendingPlaylistRefresh = false;

        // If the playlist manager is still loading the playlist, wait for it instead of
        // loading or creating the playlist here.
        if ( Audio162588_PlaylistManager.isLoading(this) )
        {
            // While the manager is loading, a fresh start still computes whether the list is
            // expandable, because that decides whether the refresh item is shown. A restored start
            // keeps the saved values.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio162588_track_types,
                        R.array.Audio162588_track_files);

                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is shown at once, or deferred until the
            // menu exists.
            if ( Audio162588_PlaylistManager.isExpanding(this) )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Expandable lists come from the manager asynchronously; the result arrives as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio162588_track_types,
                    R.array.Audio162588_track_files);

            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // The maximum age is one day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It
                // is 0 when track-info state was restored.
                long maxAge = (showingTrackInfo || trackInfoReady) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built at once from the four resource arrays, and the
                // list is shown in the same call.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This id must be the same as the one used in expandPlaylist, because matches()
                // comparisons between the screen's list and the service's list depend on it.
                builder.id = "Audio162588/playlist_593566_417767_162588";
                builder = builder.fromResources(this,
                        R.array.Audio162588_track_files, R.array.Audio162588_track_titles,
                        R.array.Audio162588_track_descriptions, R.array.Audio162588_track_types);
                // The stored shuffle and repeat modes are applied when the list is built, so the
                // new list starts in the user's last modes.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // setupList needs playlist to be set first, because the adapter is created with
                // it.
                playlist = builder.build();
                setupList();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attaches ads to the content ad container.
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
        {
            lastRotation = display.getRotation();
        }

        // White requests the toolbar theme colours; onToolbarSwatchReady may replace them later.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Returns true unless the device reports PHONE_TYPE_NONE, and also returns true when no
     * TelephonyManager is available. Only a false result blocks the ringtone entry and the
     * ringtone type in setRingtone.
     */
    private boolean hasPhoneFeature()
    {
        // Check for phone feature
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to their label strings, which are used in error toasts.
     * Any other type throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String soundType;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundType;
    }

    /**
     * From API 23, changing the system sound needs the user-granted write-settings permission,
     * checked with Settings.System.canWrite. Earlier versions grant it at install, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )  // API 23+ (Marshmallow)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    // type: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestStoragePermissionThenSet(final int type, final int itemIndex)
    {
        // Records the pending type and index, then either sets the sound or asks for storage
        // permission. The type doubles as the request code, so onRequestPermissionsResult cases 1
        // to 3 map back to ringtone, notification and alarm.
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;
        // Write access to external storage is needed before a sound can be set.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                // When the system says a rationale is due, a confirm dialog explains the request
                // first, and only OK asks the system.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch ( button )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the user taps OK.
                                ActivityCompat.requestPermissions(Audio162588.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, any other button and dismissing the dialog all clear the
                                // pending request, so a later result is not applied to a stale
                                // track.
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // With permission already granted, the sound is set at once. The codes 1, 2 and 3 map
            // to ringtone, notification and alarm, and other codes do nothing.
            switch (type)
            {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Permission is already granted
            permissionRequestCode = -1;
            // The pending request is cleared only after setRingtone has been called.
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks the user, through a confirm dialog, to open the system write-settings screen for this
     * package. The outcome returns to onActivityResult with request code 50, which continues with
     * the storage permission step.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex)
    {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;

        // The same listener handles both buttons; only the positive button leaves the request
        // pending.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The package URI opens this app's own entry on the write-settings
                                // screen.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                // Request code 50 is the value onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so the write-settings
                                // result is ignored.
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /**
     * Inflates the options menu, then shows or removes the share and refresh items from the flags.
     * The refresh item is kept only for expandable playlists, and a spinner requested earlier is
     * started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        // The share item is pinned to the bar with a share icon, or removed when shareMenuVisible
        // is false.
        if ( shareMenuVisible )
        {
            MenuItem item = optionsMenu.findItem(R.id.share);
            if ( item != null )
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( item != null )
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            optionsMenu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here because startRefreshAnimation and stopRefreshAnimation
        // need the item to expand and collapse it.
        if ( needRefreshAction )
        {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);

            // A refresh that began before the menu existed, or before recreation, gets its spinner
            // at this point.
            if ( startProgressWhenReady )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Clearing the field makes later spinner requests wait, through
            // startProgressWhenReady, instead of touching a removed item.
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this hook to set the screen's layout, which holds the recycler, the
        // control stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * The service was already unbound in onStop. Here the metadata fetch is cancelled and the
     * service reference dropped, so no late result touches this instance.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared even when no task was running, so nothing refers to the item after destruction.
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop send intents to the bound service and
     * do nothing while no service is bound. Previous and next go to the service when it plays this
     * playlist, and otherwise only move the local selection.
     */
    @Override
    public void onClick(View view)
    {
        if ( view != null )
        {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands this playlist to the service and then asks it to start at the
                        // playlist's current index. The intent goes through startService, so
                        // playback can outlast the binding.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Context appContext = this;
                        Intent intent = new Intent(audioService.getPlayAction(), null, appContext, audioService.getClass());
                        // The index defaults to 0 when there is no playlist.
                        int index = 0;
                        if ( playlist != null )
                        {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
                        // Player type 0 is sent here, the same value used when binding in onStart.
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                        appContext.startService(intent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Context appContext = this;
                        Intent intent = new Intent(audioService.getPauseAction(), null, appContext, audioService.getClass());
                        appContext.startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Context appContext = this;
                        Intent intent = new Intent(audioService.getStopAction(), null, appContext, audioService.getClass());
                        appContext.startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service plays this playlist, the service moves to the previous
                    // track itself.
                    if ( isCurrentPlaylistPlaying() )
                    {
                        Context appContext = this;
                        Intent intent = new Intent(audioService.getPreviousAction(), null, appContext, audioService.getClass());
                        appContext.startService(intent);
                    }
                    else if ( playlist != null )
                    {
                        // When it does not, the selection moves locally and the rows are redrawn;
                        // no playback starts.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        // With no playlist at all, the user gets an error toast.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if ( isCurrentPlaylistPlaying() )
                    {
                        Context appContext = this;
                        Intent intent = new Intent(audioService.getNextAction(), null, appContext, audioService.getClass());
                        appContext.startService(intent);
                    }
                    else if ( playlist != null )
                    {
                        // Next moves the local selection forward as a manual advance, without
                        // starting playback.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The shuffle button toggles between two modes: SEQUENTIAL becomes SHUFFLE,
                    // and any other mode becomes SEQUENTIAL.
                    if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    switch (mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * A row tap plays that row. Negative indexes, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if ( index >= 0 )
        {
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the playlist index, which is how onContextItemSelected finds both. An invalid
     * index or a missing playlist gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Entries are added only for an index the playlist accepts.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, track info, is offered only when the row has an item; otherwise the
                // header falls back to a generic title.
                menu.add(6, index, 0
                        , R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, because hasPhoneFeature is false on devices
            // that report no phone type.
            if (ringtoneEnabled && hasPhoneFeature()) {
                menu.add(1, index, 0
                        , R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0
                        , R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0
                        , R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Share entries are added in group 4.
                menu.add(4, index, 0
                        , R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Acts on a context menu choice. The item id is the playlist index and the group id is the
     * action, as the comment below lists for groups 1 to 4. The code also handles 6 for track info
     * and 11 to 19 for cache and playback actions, and other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean rval = true;
        // An item id of -1 is never produced by onCreateContextMenu here, and it goes straight to
        // the base class.
        int index = item.getItemId();
        if ( index != -1 )
        {
            switch (item.getGroupId())
            {
                // The group id selects the action:
                // 1 ringtone
                // 2 notification sound
                // 3 alarm sound
                // 4 share

                case 4:
                    // Share uses formatTrackText for the chosen row. An empty result falls back to
                    // listening_to with the theme name, so the shared text is never empty.
                    if ( shareEnabled )
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);
                            if ( selectedItem != null )
                            {
                                String text = formatTrackText(selectedItem);
                                if ( text.length() == 0 )
                                {
                                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                                }

                                // A plain-text ACTION_SEND lets the user choose the receiving app.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                        if ( intent != null )
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Groups 1 to 3 set a system sound. Write-settings permission is checked first;
                // without it, the user is sent to the settings screen, and storage permission is
                // handled when they return.
                case 1:
                    if (ringtoneEnabled) {
                        // With write-settings permission already granted, the flow goes straight
                        // to the storage permission check.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Track info stores the item and shows the progress dialog; onPrepareDialog case 3
                // then starts the fetch.
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Downloads the item and asks for playback when it is done. Live streams and items
                // that cannot be cached are skipped.
                case 11: {
                    // Download and Play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem != null)
                                && (selectedItem.isCacheable())
                                && !(selectedItem.type.isLiveStream())) {
                            // With the cache service bound, it is called directly; otherwise a
                            // DOWNLOAD intent with the URI and AUTOPLAY set to true starts the
                            // service. The last argument of download is true here and false in
                            // group 12, matching the AUTOPLAY extra on each path.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", selectedItem.url);
                                cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Download only, with the same filters as group 11 and auto-play off on both
                // paths.
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem != null) && (selectedItem.isCacheable())
                                && !(selectedItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, false);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", selectedItem.url);
                                cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; without it the choice does
                // nothing.
                case 13: {
                    // Cancel download / queue
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the chosen track.
                case 14: {
                    // Play
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    // Pause and Play
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Sends the service's pause action, but only when the chosen row is the current
                // track of this playlist in the service; other rows are ignored.
                case 16: {
                    // Resume
                    if ( audioService != null && playlist != null )
                    {
                        boolean isCurrentTrack = false;
                        // Both checks are needed: the service must hold a matching playlist, and
                        // the row must be that playlist's current index.
                        if ( playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index) )
                        {
                            isCurrentTrack = true;
                        }
                        if ( isCurrentTrack )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Context appContext = this;
                            Intent intent = new Intent(audioService.getPauseAction(), null, appContext, audioService.getClass());
                            appContext.startService(intent);
                        }
                    }
                    break;
                }

                // Sends the stop action under the same current-track condition.
                case 17: {
                    // Pause
                    if ( audioService != null && playlist != null )
                    {
                        boolean isCurrentTrack = false;
                        if ( playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index) )
                        {
                            isCurrentTrack = true;
                        }
                        if ( isCurrentTrack )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Context appContext = this;
                            Intent intent = new Intent(audioService.getStopAction(), null, appContext, audioService.getClass());
                            appContext.startService(intent);
                        }
                    }
                    break;
                }

                // Resets progress to zero. For the service's current track it seeks to 0 and
                // clears the cached progress; for any other row it only clears the cached
                // progress, and only while the cache service is bound.
                case 18: {
                    // Stop Download
                    if ( audioService != null && playlist != null )
                    {
                        boolean update = false;
                        boolean isCurrentTrack = false;
                        if ( playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index) )
                        {
                            isCurrentTrack = true;
                        }
                        if ( isCurrentTrack )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Seeking to 0 rewinds the playing track; autoPlay is already off.
                            audioService.seekTo(0);
                            if ( cacheService != null )
                            {
                                // Cached progress is keyed by the row's URI.
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            update = true;
                        }
                        else if ( cacheService != null )
                        {
                            String uri = playlist.getUri(index);
                            cacheService.setProgress(uri, 0);
                            update = true;
                        }

                        if ( update )
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the item from the cache, directly when the cache service is bound, or
                // through a DELETE intent that starts it otherwise.
                case 19: {
                    // Remove from Cache
                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ( selectedItem != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.deleteItem(selectedItem.url);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", selectedItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to the base class, which decides the return value.
                default: {
                    rval = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            rval = super.onContextItemSelected(item);
        }
        return rval;
    }

    /**
     * Recolours the shuffle button for a mode. SEQUENTIAL and unknown modes reset the shuffle icon
     * with the inactive tint, while SHUFFLE keeps the current icon and uses the full tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( ib != null )
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Recolours the repeat button for a mode. OFF and unknown modes show the plain repeat icon
     * with the inactive tint, ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS keeps the
     * plain icon; both active modes use the full tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if ( iv != null )
        {
            switch (mode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Runs before the options menu is shown and ticks the shuffle and repeat submenu entries that
     * match the stored modes, so the menu follows changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                int id;
                // Any mode other than SEQUENTIAL ticks the shuffle-on entry.
                Playlist.ShuffleMode mode = getShuffleMode();
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(id);
                if ( item != null )
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                // Unknown repeat modes tick the off entry.
                switch (mode)
                {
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

                item = subMenu.findItem(id);
                if ( item != null )
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Handled items return true. Shuffle items leave the result false,
     * so after changing the mode they are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rval = false;
        switch (item.getItemId()) {
            // Going to the current track only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rval = true;
                break;

            // Refresh re-expands the playlist through the manager and starts the spinner.
            case R.id.refresh: {
                saveListPosition();  // In case list is re-created by a screen orientation change.
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                rval = true;
                break;
            }

            // Each repeat option is handled only when a playlist exists; without one, the item
            // goes to the base class.
            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rval = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rval = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rval = true;
                }
                break;

            // Builds share text from what the service is playing when it has a track, from the
            // playlist's current item when one is selected, or otherwise from the theme name.
            case R.id.share: {
                String text = "";
                // The service's now-playing text is wrapped in listening_to unless it is empty or
                // the no_track placeholder. A remote current item then adds its URL, after a space
                // only if text already exists.
                if (audioService != null && audioService.hasTrack() )
                {
                    String broadcastText = "";
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        serviceText = getString(R.string.listening_to, serviceText);
                        broadcastText = text + serviceText;
                        text = broadcastText;
                    }
                    if ( audioService != null )
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            serviceText = text.length() > 0 ? " " : "";
                            broadcastText = text + serviceText;
                            text = broadcastText + audioItem.url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's selected item is formatted the same
                    // way as in the context share.
                    text = formatTrackText(playlist.getCurrentItem());
                }

                // An empty result falls back to the theme name, as in the context share.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }

                Intent sentIntent = new Intent(Intent.ACTION_SEND);
                sentIntent.setType("text/plain");
                sentIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sentIntent);

                rval = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop sends the stop action when a service is bound and is reported as handled either
            // way.
            case R.id.stop:
                if ( audioService != null )
                {
                    Context context = this;
                    Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
                    context.startService(intent);
                }
                rval = true;
                break;
        }
        // The base class sees only the items this method did not handle.
        return rval || super.onOptionsItemSelected(item);
    }

    /**
     * Coming back from the stopped state, an expandable playlist is brought in line with the
     * manager: an EXPANDED status triggers a fresh expansion and a SAVED status a load with a
     * one-day limit (86,400,000 ms). Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are refreshed only on this expandable path.
        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Audio162588_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds to the audio service and registers the three broadcast receivers, each only if it is
     * not already registered, then syncs the seek bar. onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get playerType from podcast preferences
        playerType = PodcastPreferences.getPlayMode(this);

        // The flags prevent a second bind while one is in flight or already connected.
        if ( !serviceBound && !serviceStarting )
        {
            // serviceStarting is set before the bind, so onStop unbinds even if onServiceConnected
            // never arrives.
            serviceStarting = true;
            Context appContext = this;
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, appContext, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type are part of the bind intent.
            appContext.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver listens for state, text, position, track and error broadcasts, and
        // onReceive handles state, text, position and error.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            // The filter includes the default category as well as the actions.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                registerAppReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Listens for the five playlist manager broadcasts that PlaylistManagerReceiver handles.
        if ( playlistReceiver == null )
        {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                registerAppReceiver(playlistReceiver, playlistReceiverFilter);
            }
        }

        // If the service is already bound, the controls show its state at once; otherwise
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved at every pause, so setupList can scroll back to it when the
        // screen returns.
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist when activity is in background for possibility of resuming later.
        if ( playlistExpandable && !Audio162588_PlaylistManager.isSaving(this))
        {
            // An expandable list is saved to its JSON file while the screen is in the background,
            // unless the manager is already saving.
            savePlaylist();
        }

        // A running cache pass is cancelled and dropped.
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, but audioService keeps its reference until onDestroy.
        if ( serviceBound || serviceStarting )
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Every receiver registered in onStart is unregistered and nulled, so onStart registers
        // them again next time.
        if ( audioServiceReceiver != null )
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views forces fresh lookups, and makes updateSeekBar rewrite the
        // title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // The blink stops with the time left visible, so the screen does not come back with the
        // time hidden.
        if ( blinkTimer != null )
        {
            blinkTimer.stop();
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves the track-info, spinner, playlist, status and permission state under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only while a fetch is pending, so its presence after a restore means
        // a fetch was running.
        if ( trackInfoItem != null )
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is absent and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The info dialog's texts are always saved, even empty or null, so a restored dialog shows
        // the same content.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        // The pending ringtone request is saved so a permission result that arrives after
        // recreation can still be applied.
        savedInstanceState.putInt("PendingPermissionRequestCode", permissionRequestCode);
        savedInstanceState.putInt("PendingPermissionItemIndex", permissionItemIndex);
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
        // Marks the activity as being recreated for a configuration change; onPause resets the
        // flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows the current playlist in the list. The adapter is created once and later only has its
     * playlist swapped, the saved scroll position is restored, and a pending refresh starts track
     * 0 when that does not cut into other playback.
     */
    private void setupList()
    {
        if ( recycler != null )
        {
            // A new adapter receives this activity three times, as its context, its item listener
            // and its context-menu listener.
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162588));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The activity-private preferences hold the scroll index written by saveListPosition,
            // which defaults to 0.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            int firstVisiblePosition = 0;
            if ( preferences != null )
            {
                firstVisiblePosition = preferences.getInt("listIndex", 0);
                if ( layoutManager != null )
                {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }

            // A pending refresh waits here until the playlist and the service are both available;
            // otherwise onServiceConnected takes it over.
            if ( pendingPlaylistRefresh
                    && playlist != null
                    && audioService != null )
            {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Track 0 is played when the service is stopped, or paused on another playlist. A
                // list that is playing, or paused on this same playlist, is left alone, and the
                // flag is cleared either way.
                if ( audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist) )
                {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is younger than
     * maxAge milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Context appContext = this;
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.action.LOAD",
                null, appContext, Audio162588_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162588_playlist.json");
        // maxAge is passed as a long; onCreate sends 0 or 86,400,000, and onRestart sends
        // 86,400,000.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        appContext.startService(intent);
    }

    /**
     * Saves the current playlist to its JSON file through the manager service. The intent carries
     * only the file name, so the playlist is handed over through the manager's static slot first.
     */
    private void savePlaylist()
    {
        Context appContext = this;
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.action.SAVE",
                null, appContext, Audio162588_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162588_playlist.json");
        // Must come before startService, because the manager reads this slot when it handles the
        // save.
        Audio162588_PlaylistManager.setCurrentPlaylist(playlist);
        appContext.startService(intent);
    }

    /**
     * Stores the index of the first fully visible row, plus the playlist's playback state and
     * current index, in the activity-private preferences. RecyclerView.NO_POSITION, which is -1
     * when no row is fully visible, is stored as 0.
     */
    private void saveListPosition()
    {
        int pos = 0;
        if ( layoutManager != null )
        {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( pos == RecyclerView.NO_POSITION )
            {
                pos = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if ( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null )
                {
                    editor.putInt("listIndex", pos);
                    if ( playlist != null )
                    {
                        // The playback state is stored by enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects a track and asks the bound service to play it. The row is looked up through the
     * adapter, so nothing plays before setupList has created one, or when the index has no item.
     */
    private void playTrack(int index)
    {
        if ( playlist != null )
        {
            // The selection moves even when nothing can be played.
            playlist.setCurrentIndex(index);
        }

        // recycler is dereferenced without a check, so this must not run before onCreate has set
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem selectedItem = null;
        if ( adapter != null )
        {
            selectedItem = adapter.getItem(index);
        }
        if ( selectedItem != null )
        {
            if ( audioService != null )
            {
                // The service always receives this playlist before the play intent, so TRACK_INDEX
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Context appContext = this;
                Intent intent = new Intent(audioService.getPlayAction(), null, appContext, audioService.getClass());
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
                appContext.startService(intent);
                // Nulling the cached title view makes the next updateSeekBar call rewrite the
                // title from the service.
                trackTitleView = null;
                // If the service object is still known but the binding was lost, the screen binds
                // again with the same intent and onServiceConnected updates the controls;
                // otherwise they are updated at once.
                if ( !serviceBound )
                {
                    serviceStarting = true;
                    appContext.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Returns the stored shuffle mode. The SEQUENTIAL name is the default when nothing is stored,
     * and a stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences pref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if ( pref != null )
        {
            // Because getString has a default, mode is null after this only when no preferences
            // object is available.
            String name = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        // Only then does the mode come from the playlist, or failing that from the service, or
        // default to SEQUENTIAL.
        if ( mode == null )
        {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if ( playlist != null ) mode = playlist.shuffleMode;
            else if ( audioService != null ) mode = audioService.getShuffleMode();
        }
        return mode;
    }

    /**
     * Reads the repeat mode the same way: REPEAT_MODE with OFF as the default, then the playlist,
     * then the service.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences pref = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if ( pref != null )
        {
            String name = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if ( mode == null )
        {
            mode = Playlist.RepeatMode.OFF;
            if ( playlist != null ) mode = playlist.repeatMode;
            else if ( audioService != null ) mode = audioService.getRepeatMode();
        }
        return mode;
    }

    /**
     * Reports whether the service holds a playlist matching this screen's playlist, whatever its
     * playback state; a paused or stopped service on this list still counts. Without a service or
     * a playlist it is false.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean rval = false;
        if ( audioService != null && playlist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            rval = playlist.matches(servicePlaylist) ? true : false;
        }
        return rval;
    }

    /**
     * Brings the seek bar, the time labels, the title and the play or pause button in line with
     * the service. The bar is enabled and wired only while the service is on this playlist, and
     * polling starts if it is playing.
     */
    private void updateSeekBar()
    {
        // The seek bar is looked up again on every call, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar != null )
        {
            if ( audioService != null && isCurrentPlaylistPlaying() )
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack() ) {
                    // The bar's maximum is the track duration, so position values map directly
                    // onto progress.
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only after the cached view has been dropped, by onStop
                    // or playTrack, so a title set by a broadcast is not overwritten on every
                    // sync.
                    if ( trackTitleView == null )
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 from the service shows as 0 on the bar and as 0:00 in the
                    // label.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second poll; progressUpdater reposts itself while playback
                    // continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only while the
                // service plays this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The button state follows the service, filtered again through
                // isCurrentPlaylistPlaying inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // A service on another playlist, or no service, leaves the bar visible but
                // disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * afterwards, then starts the spinner. The result arrives as PLAYLIST_EXPANDED, or as an ERROR
     * broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio162588_PlaylistManager.class);

        // The builder carries the playlist id, source, modes and class name, and no track arrays;
        // the manager receives it through the static slot and the arrays through the intent
        // extras.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio162588/playlist_593566_417767_162588";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        // The slot must be set before startService, because the manager reads it while handling
        // the intent.
        Audio162588_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Resource ids are passed instead of contents, so the manager reads the arrays itself.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162588_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162588_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162588_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162588_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162588_playlist.json");
        // The manager saves to the same JSON file used by loadPlaylist, so the next load can find
        // the expanded list.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view. If the menu does not
     * exist yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared once the spinner is shown, so the menu does not start it a second time.
            startProgressWhenReady = false;
        }
        else
        {
            // Start it once the options menu has been created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always drops any deferred request, so a spinner
     * stopped before the menu existed never appears.
     */
    private void stopRefreshAnimation()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * One listener receives both buttons and tells them apart by the button argument, as the
     * callers do. The cancel listener covers back-press and outside-touch dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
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

    // Copies the service's current track into the new playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a newly loaded or expanded playlist to the service, keeping the service's current
        // track selected in it. Nothing happens without a service or a new list. If the service
        // holds a different, non-matching playlist, the method returns without touching it.
        if ( audioService != null && newPlaylist != null )
        {
            // A service with no playlist simply receives the new one, with no index or state
            // copied.
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                // When the service still holds this screen's previous playlist object, the index
                // search is skipped and only the playback state is copied.
                if ( !servicePlaylist.equals(playlist) )
                {
                    // A list that is not the same playlist as the new one is left with the
                    // service, so another screen's playback is not replaced.
                    if ( !servicePlaylist.matches(newPlaylist) )
                    {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // actually playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is looked up in the new list, first as an item
                    // and then by URL. Example: service index -1 and current item URL U; indexOf
                    // fails and indexOfUri(U) returns 2, so index 2 is selected.
                    if ( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index the new list does not accept, including -1, leaves its selection
                    // unchanged.
                    if ( newPlaylist.isValidIndex(index) )
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the rows show the right
                // marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service receives the new list, with startIndex reset to 0 as in the other
            // hand-overs.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives fetched metadata, or empty metadata, for an item and shows it. The fetch state is
     * cleared at once, and the dialog work is posted to the handler, so the UI changes run outside
     * the caller's stack, on the handler's thread.
     */
    void applyTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clearing these first means a save that happens before the posted work runs no longer
        // records a pending fetch.
        trackInfoTask = null;
        trackInfoItem = null;

        if ( handler != null )
        {
            // Inside the posted block the progress dialog is removed, the info fields are filled,
            // and the info dialog is shown.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress dialog
                    removeDialog(3);

                    // The platform line separator splits the title from the song title and the
                    // statistics lines from each other.
                    String delimeter = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by identity, so only that exact instance
                    // counts as "no metadata".
                    if ( metadata != null && metadata != TrackMetadata.empty() )
                    {
                        if ( metadata.getSongTitle().length() > 0 )
                        {
                            // A stream with a current song shows the item title, a blank line and
                            // then the song. Example: title S and song X give S, a blank line,
                            // then X.
                            trackInfoTitle = item.title + delimeter + delimeter + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online value shows the online status string; 0 shows offline.
                        String statusInfo
                                = metadata.online
                                != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        // The statistics block has five lines: status, current and unique
                        // listeners, peak, maximum and bitrate, each from its format string.
                        trackInfoShoutcast = statusInfo + delimeter
                                + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + delimeter
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimeter
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimeter
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        // Without metadata, only the item title is shown and the statistics
                        // section is hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These fields are always cleared here, so onPrepareDialog hides the artist,
                    // album and year sections for results that come through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the fetched metadata.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set just before the dialog is shown, so onPrepareDialog
                    // fills it.
                    showDialog(2);    // Display the info dialog
                    // A live stream that produced no metadata is remembered, so the next info
                    // request for the same URL skips the network.
                    if ( item.type.isLiveStream() && metadata == TrackMetadata.empty() )
                    {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * A URL counts as new when it is non-null and differs from lastBadHtml; while lastBadHtml is
     * null, every non-null URL is new.
     */
    private boolean isNewHtml(String html)
    {
        boolean rval = html != null && !html.equals(lastBadHtml);
        return rval;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( !"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Checks that the chosen track can become the given system sound, then hands it to
     * SetRingtoneService together with the playlist folder and the type. Each refusal gives its
     * own toast: no external storage, no playlist, no item, a live stream, or a ringtone on a
     * device without telephony.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        // The storage check comes first, so its toast applies even when there is no playlist.
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
        {
            if ( playlist != null )
            {
                // An index the playlist rejects, such as -1, is treated as a missing item.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if ( item != null )
                {
                    // Live streams have no file to use, so they are refused for every type.
                    if ( item.type.isLiveStream() )
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if ( !hasPhoneFeature() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item itself, so it can resolve the file using
                        // the folder extra.
                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                        ringtoneService.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder is passed as stored; a null folder is sent as null.
                        ringtoneService.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneService.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneService);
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
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request code is the pending sound type, 1, 2 or 3, and the track comes from
     * permissionItemIndex. A grant sets the sound; a denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Codes other than 1 to 3 belong to the base class.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    // Only the first result is checked, because only one permission was requested.
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, whether it was granted or not, so a
        // stale track is never reused.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Handles the return from the write-settings screen, request code 50. If the permission is now
     * granted and a request is still pending, the flow continues with the storage permission;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( requestCode == 50 )
        {
            // The result code is not used; permission is checked directly, since the settings
            // screen gives no reliable answer.
            if ( canWriteSettings() )
            {
                if ( permissionRequestCode != -1
                        && permissionItemIndex != -1 )
                {
                    // Both the type and the index must still be pending, because declining in the
                    // dialog or a permission result clears them.
                    requestStoragePermissionThenSet(permissionRequestCode, permissionItemIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        // Every result, including code 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the title line and records the text in statusText, even when the view cannot be found,
     * so the value is saved and compared correctly.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The current-time label is looked up once and cached; the blink timer toggles this same
     * cached view.
     */
    private void setCurrentTime(String text)
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * The total-time label is cached the same way; a missing view makes the call a no-op.
     */
    private void setTotalTime(String text)
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list is taken from the
     * manager's static slot, the stored modes are applied, it is synced with the service and
     * shown. A list that is not loaded triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Loaded: the saved JSON playlist was fresh enough and is now waiting in the manager's
            // slot.
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service keeps playing this activity's playlist if it has none or the same one.
                boolean isCurrentPlaylist = true;
                // This is evaluated before the playlist is replaced. It is true when a service
                // exists and either holds no list or holds one matching the old list; no service,
                // or a service on another playlist, makes it false.
                if ( audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) )
                {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result from the slot leaves the screen unchanged.
                Playlist newplaylist = Audio162588_PlaylistManager.getCurrentPlaylist();
                if ( newplaylist != null )
                {
                    playlist = newplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before setupList, so the new list already carries the
                    // service's current index when the rows are drawn.
                    syncServicePlaylist(playlist);

                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right away, with the modes just applied.
                    savePlaylist();

                    // A service that was on the old list, or had none, now plays the new list.
                    if ( isCurrentPlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A service paused on this list starts the blink, the same as after a fresh
                    // bind.
                    if ( audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                    {
                        if ( blinkTimer != null )
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Expanded: handled like a load, without saving here, because the manager was
                // asked to save after expanding.
                boolean isCurrentPlaylist = true;
                if ( audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) )
                {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio162588_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    // The stored modes override whatever the manager's list carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if ( isCurrentPlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the slot held no list.
                stopRefreshAnimation();
            }
            else
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No action required.
            }
            else
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162588.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistStatus constant name, because valueOf throws
                // for any other value; a missing extra is ignored.
                String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if ( status != null )
                {
                    // Only ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist
                    // started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch ( playlistStatus )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
