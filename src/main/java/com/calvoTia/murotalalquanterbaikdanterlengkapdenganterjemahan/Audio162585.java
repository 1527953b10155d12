/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService by sending it
 * start intents for play, pause, stop, previous and next. The playlist is built in onCreate
 * directly from resource arrays, or, when it must be expanded, comes from the
 * Audio162585_PlaylistManager service through PlaylistManagerReceiver broadcasts; either way it is
 * pushed into the service and the list adapter. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them, so code that touches the service must cope
 * with it being null. Shuffle and repeat modes are kept in the shared preferences file read by
 * getShuffleMode and getRepeatMode. Context-menu ringtone requests pass through the write-settings
 * screen and the storage permission, with pendingRequestCode and pendingItemIndex carrying the
 * request across those steps.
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

public class Audio162585 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the theme has not been looked up yet; onCreate fills it from
     * ThemeHelper.getThemeId, and the share actions pass it to ThemeHelper.getThemeName for the
     * fallback "listening to" text when no track text exists.
     */
    int themeIndex = -1;
    /**
     * The three ringtone codes serve as context-menu group ids, as storage-permission request
     * codes and as the keys in onRequestPermissionsResult, so they must stay distinct from the
     * other group ids (4, 6, 11 to 19). REQUEST_WRITE_SETTINGS is the startActivityForResult code
     * for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable hands
     * it this activity and "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Together these hold a ringtone request while a permission dialog or the settings screen is
     * open; -1 in both means nothing is pending. They are saved in onSaveInstanceState and read
     * back in onCreate, so a request survives recreation of the activity.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Ids for the legacy showDialog mechanism. DIALOG_GETTING_INFO is a progress dialog whose
     * onPrepareDialog starts the metadata fetch; DIALOG_TRACK_INFO shows the result prepared by
     * showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Replaced in onStart by the mode stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Start values that stay until applyToolbarColors runs at the end of onCreate. themeColor
     * tints the transport buttons, time labels and the active shuffle or repeat state;
     * indicatorColor tints the inactive state.
     */
    private int themeColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Assigned only in onServiceConnected and cleared in onDestroy. serviceStarting marks a bind
     * that has been requested but not yet connected, so onStart does not bind twice and onStop
     * still unbinds a bind that is in flight.
     */
    private AudioService service;
    private boolean serviceStarting = false;
    private boolean serviceBound = false;
    /**
     * Set by cacheServiceConnection; every path that uses the cache checks it and otherwise sends
     * an intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Created and registered in onStart and set back to null in onStop; the null checks keep a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private CacheHandle cacheHandle;
    /**
     * All of these start true. The context-menu flags are checked both when the menu is built and
     * again when an item is chosen; showShareAction decides whether the share toolbar item is
     * kept.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A live-stream URL whose metadata fetch came back empty; isNewUrl then skips fetching it
     * again. volatile makes writes visible to any thread that reads it. It is saved under the
     * "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * Phase of the blink: the next tick shows the label when true and hides it when false, then
     * flips.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it runs posts on the thread that built it; metadata listeners
     * post through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Track-info state: trackInfoItem is non-null while a fetch is pending, showingTrackInfo is
     * true while the info dialog should be shown, and the String fields are what onPrepareDialog
     * puts into it. All are saved and restored across recreation.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * playlistExpandable is true when the resource playlist must be expanded by the playlist
     * manager instead of built here. refreshItem is the toolbar refresh action, null until the
     * options menu exists or when it was removed. startProgressWhenReady remembers a refresh
     * started before that item existed. needRefreshAction decides whether the refresh item is
     * kept. When refreshPending is true, onServiceConnected and refreshPlaylistView start track 0
     * and clear it.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
     * string by the receivers.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Bound in onStart and playTrack. On connect it decides whether the service takes this
     * activity's playlist or the activity adopts the service's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service instance held by the binder; the cast assumes the binder is a
            // ServiceBinder from AudioService.
            Audio162585.this.service = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBarState();
            // A paused track of this playlist at reconnect restarts the blinking time label, as
            // the Paused broadcast would.
            if (isPlayingThisPlaylist() && Audio162585.this.service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio162585.this.blinkTimer != null) {
                    Audio162585.this.blinkTimer.start();
                }
            }

            if (playlist != null && Audio162585.this.service != null) {
                Playlist servicePlaylist = Audio162585.this.service.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist
                // without auto-play, so the play button can start it. If the service already holds
                // a matching playlist, the activity adopts the service's instance so the adapter
                // shows its current index and state. Any other playlist in the service is left
                // playing untouched.
                if (servicePlaylist == null || servicePlaylist != null && servicePlaylist.size() == 0) {
                    Audio162585.this.service.setPlaylist(playlist);
                    Audio162585.this.service.startIndex = 0;
                    Audio162585.this.service.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    Audio162585.this.service.startIndex = 0;
                    Audio162585.this.service.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that was waiting for the service starts playback from the first track
                // once, then clears the flag.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators follow the stored modes, which getShuffleMode and getRepeatMode read
            // from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service field keeps its last reference.
            Audio162585.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Asks the bound cache service to load the cache index file named for this activity.
            cacheService.requestLoad("Audio162585_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache handle depends on the bound cache service, so it is dropped with it.
            cacheHandle = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the share text as "title (artist, album, year) url", leaving out empty parts. For
     * example, title "A", artist "B", year "2000" and url "u" give "A (B, 2000) u". Without a
     * title only the URL is used, and a null item gives an empty string. A non-empty result goes
     * through listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album;
                String artist;
                String year;
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;
                artist = item.artist;
                album = item.album;
                year = item.year;

                haveArtist = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;
                // Only the present tags go in the parentheses, comma separated: title "T" with
                // only album "C" and year "1999" gives "T (C, 1999)"; with only artist "B" it
                // gives "T (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URL appended after the title, so a shared text for a
                // streamed track reads like "T (B) u"; local items get no URL.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            }
            else {
                // Without a title the URL is used on its own, with no tags and no remote check.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                }
                else {
                    title = "";
                }
            }
        }
        else {
            title = "";
        }

        // An empty result is returned as is so callers can detect it and substitute their own
        // fallback text.
        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    /**
     * Precondition: the caller has already made sure settings can be written. The request is
     * stored as pending first, then WRITE_EXTERNAL_STORAGE is checked. If it is granted, the sound
     * is set at once by type and the pending pair is cleared; otherwise a rationale dialog or the
     * system prompt asks for it, and the answer arrives in onRequestPermissionsResult under the
     * same request code.
     */
    private void requestRingtone(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] permissions = new String[1];
                                    permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    // The listener reads the field, which at this point holds the
                                    // requestCode stored above, so the result comes back under the
                                    // right case.
                                    ActivityCompat.requestPermissions(Audio162585.this, permissions, pendingRequestCode);
                                    break;
                                // Declining, or any button other than OK, drops the pending
                                // request so a later permission result cannot act on it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog){
                            // Dismissing the dialog by back or touching outside also drops the
                            // pending request.
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            }
            else {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else {
            // Permission already held: the request code picks the RingtoneManager type; unknown
            // codes do nothing but still clear the pending pair.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case REQUEST_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
                default:
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * False for null and for the URL last marked bad. For example, after lastBadUrl is set to "u",
     * isNewUrl("u") is false and onPrepareDialog shows empty metadata instead of fetching again.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Sends a LOAD request to the playlist manager for the saved JSON file, passing maxFileAge
     * through in milliseconds. The answer comes back as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into an expand request.
     */
    private void requestPlaylistLoad(long maxFileAge) {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.action.LOAD", null, this, Audio162585_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162585_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }

    /**
     * Clears the pending-fetch fields at once, then does the dialog work in a posted runnable on
     * the handler's thread, because listeners may call this from a background task. The title gets
     * the stream's song title on a second paragraph when there is one, and the listener block is
     * filled only for real metadata.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String lineBreak = System.getProperty("line.separator");
                    TrackMetadata theMetadata = metadata;

                    // TrackMetadata.empty() is compared by reference, the same value callers pass
                    // when nothing was fetched.
                    if (theMetadata != null && theMetadata != TrackMetadata.empty()) {
                        if (theMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + theMetadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value picks the online string. The listener counts,
                        // peak, maximum and bitrate follow, each on its own line.
                        trackInfoShoutcast = (theMetadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineBreak + getString(R.string.metadata_current_listeners, theMetadata.currentListeners, theMetadata.uniqueListeners) + lineBreak + getString(R.string.metadata_peak_listeners, theMetadata.peakListeners)
                            + lineBreak + getString(R.string.metadata_max_listeners, theMetadata.maxListeners) + lineBreak + getString(R.string.metadata_bitrate, theMetadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so those sections of the
                    // dialog stay hidden for a freshly fetched item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that produced no metadata has its URL remembered, so asking
                    // for its info again skips the network fetch.
                    if (item.type.isLiveStream() && (theMetadata == null || theMetadata == TrackMetadata.empty())) {
                        lastBadUrl = item.url;
                    }
                }
            });
        }
    }

    /**
     * Negative positions, such as the -1 RecyclerView reports for a row no longer bound, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry encodes its action in the group id and the row position in the item id, and
     * onContextItemSelected decodes both. Nothing is added for an invalid position. The ringtone
     * entry appears only on devices with a phone, and the track-info entry only when the item
     * could be read.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasCellularPhone()) {
                menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(REQUEST_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(REQUEST_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * The group id selects the action and the item id carries the playlist position. An id of -1
     * goes to the superclass, and unknown groups return the superclass result directly instead of
     * reporting the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The cache service is read once into a local, which the null checks below use.
        AudioCacheService cache = cacheService;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case REQUEST_RINGTONE:
                    // The ringtone, notification and alarm cases run the same two steps: on API 23
                    // and above, the system write-settings permission is obtained first through
                    // requestWriteSettings and onActivityResult, and only then does
                    // requestRingtone check storage.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestRingtone(REQUEST_RINGTONE, position);
                        }
                        else {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }
                break;
                case REQUEST_NOTIFICATION_SOUND:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestRingtone(REQUEST_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                break;
                case REQUEST_ALARM_SOUND:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestRingtone(REQUEST_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettings(REQUEST_ALARM_SOUND, position);
                        }
                    }
                break;
                // Share uses the tag-based text for the chosen row and falls back to "listening
                // to" with the theme name when that text is empty.
                case 4: {
                    Intent nowPlayingIntent = null;
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem theItem = playlist.getItem(position);
                            if (theItem != null) {
                                String nowPlayingText = getNowPlayingText(theItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                                }
                                nowPlayingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                nowPlayingIntent.setType("text/plain");
                                nowPlayingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (nowPlayingIntent != null) {
                            startActivity(nowPlayingIntent);
                        }
                    }
                break;
                }
                // trackInfoItem must be set before showDialog, because onPrepareDialog for
                // DIALOG_GETTING_INFO reads it to decide what to fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null) {
                            theItem.type.isLiveStream();
                            trackInfoItem = theItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                break;
                }
                // Queues a download of a cacheable, non-live item with auto-play, through the
                // bound cache service or, when it is not bound, through a DOWNLOAD intent carrying
                // the URL and AUTOPLAY true. Group 12 below does the same with the last argument
                // and the AUTOPLAY extra set to false.
                case 11: {
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null && theItem.isCacheable() && !theItem.type.isLiveStream()) {
                            if (cache != null) {
                                cacheService.download(theItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", theItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null && theItem.isCacheable() && !theItem.type.isLiveStream()) {
                            if (cache != null) {
                                cacheService.download(theItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", theItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                break;
                }
                // Cancelling needs the bound cache service; with no binding the choice is ignored.
                case 13: {
                    if (playlist != null && cache != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null) {
                            cacheService.cancelDownload(theItem.url);
                        }
                    }
                break;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                break;
                case 15:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                break;
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track. The service is also told to start at index 0 without
                // auto-play before the intent is sent.
                case 16:
                    if (service != null && playlist != null && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        Intent intent = new Intent(service.getPauseAction(), null, Audio162585.this, service.getClass());
                        startService(intent);
                    }
                break;
                case 17:
                    if (service != null && playlist != null && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        Intent intent = new Intent(service.getStopAction(), null, Audio162585.this, service.getClass());
                        startService(intent);
                    }
                break;
                // Rewinds the chosen row: if it is the track playing now, the service seeks to 0
                // as well; either way the cached progress for its URI is reset when the cache is
                // bound. The list is redrawn only when something changed.
                case 18:
                    if (service != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                break;
                // Deletes the cached copy through the bound cache service or, when it is not
                // bound, through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(position);
                        if (theItem != null) {
                            if (cache != null) {
                                cacheService.deleteItem(theItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", theItem.url);
                                startService(intent);
                            }
                        }
                    }
                break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler view is set up before any playlist is shown. R.id.recycler must exist, as it is
     * used without a null check. Saved state is restored before the playlist source is chosen,
     * because it decides the load's maximum age and whether the refresh action is kept.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio162585_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout's root already has, rather than giving it a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields so updatePlayPauseButtons can toggle their visibility
        // without new lookups.
        if (playButton == null) {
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeId(this);
        }

        // True when the activity is recreated with a pending or visible track-info dialog; the
        // playlist load then asks for a maximum age of 0 instead of 86400000 ms (24 hours).
        boolean serviceStopped = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            serviceStopped = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown again right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        }

        refreshPending = false;
        // If the manager is not already loading: an expandable playlist asks for the saved file,
        // and expansion follows only if loading fails. Otherwise the playlist is built here from
        // the four resource arrays with the stored modes and shown at once.
        if (!Audio162585_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162585_track_types, R.array.Audio162585_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !serviceStopped ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander resources = expander.fromResources(this,  R.array.Audio162585_track_files, R.array.Audio162585_track_titles, R.array.Audio162585_track_descriptions, R.array.Audio162585_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.className = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is loading, a fresh start works out expandability itself, but a
            // recreated activity keeps the restored values. A running expansion restarts the
            // spinner, which waits in startProgressWhenReady until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio162585_track_types, R.array.Audio162585_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio162585_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors use the toolbar theme's primary color until
        // onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set, and a refresh started before the menu existed
     * starts its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text, skipping it when it equals no_track, and
     * appends the URL of a remote current item; failing that, it uses the playlist's current item,
     * and then the theme name. The shuffle cases leave handled false, so the superclass also sees
     * them; the repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                Context context = this;
                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(context.getString(R.string.no_track))) {
                        nowPlayingText = context.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }
                Intent nowPlayingIntent = new Intent(android.content.Intent.ACTION_SEND);
                nowPlayingIntent.setType("text/plain");
                nowPlayingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(nowPlayingIntent);
                handled = true;
            break;
            // This entry always answers with a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            break;
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can restore it once
                // the expanded playlist arrives.
                saveListState();
                requestPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
            break;
            case R.id.stop:
                Intent intent;
                if (service != null) {
                    intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            break;
            default:
                handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The track-info layout is kept in trackInfoView, where onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                View trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = trackInfoView;
                Dialog trackInfoDialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new OkListener()).setOnCancelListener(new CancelListener()).create();
                return trackInfoDialog;
            case DIALOG_GETTING_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops and forgets a running fetch. If no task has started
                        // yet, the fields are left as they are.
                        if (Audio162585.this.trackInfoTask != null) {
                            Audio162585.this.trackInfoTask.cancel(true);
                            Audio162585.this.trackInfoTask = null;
                            Audio162585.this.trackInfoItem = null;
                            Audio162585.this.removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Checks the submenu radio items that match the stored shuffle and repeat modes each time the
     * menu opens; unknown repeat modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem shuffleItem = null;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playerShuffleMode = getShuffleMode();
                int id;
                if (playerShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        MenuItem repeatItem = null;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode playerRepeatMode = getRepeatMode();
                int id;
                switch (playerRepeatMode) {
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
                }
                repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the track-info dialog and starts metadata fetches. showDialog calls it on every show,
     * including when dialogs come back after recreation, so a restored trackInfoItem starts a new
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the artist, album, year, stream and description sections shows its
                // heading, divider and text only when its text is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    String trackInfoTyped = trackInfoArtist;
                    if (trackInfoTyped != null && trackInfoTyped.length() > 0) {
                        if (trackArtistHeading != null) {
                            trackArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackArtistLine != null) {
                            trackArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackArtist != null) {
                            trackArtist.setText(trackInfoArtist);
                            trackArtist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackArtistHeading != null) {
                            trackArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackArtistLine != null) {
                            trackArtistLine.setVisibility(View.GONE);
                        }
                        if (trackArtist != null) {
                            trackArtist.setVisibility(View.GONE);
                        }
                    }

                    View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                    String trackInfoTyped2 = trackInfoAlbum;
                    if (trackInfoTyped2 != null && trackInfoTyped2.length() > 0) {
                        if (trackAlbumHeading != null) {
                            trackAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbumLine != null) {
                            trackAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setText(trackInfoAlbum);
                            trackAlbum.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackAlbumHeading != null) {
                            trackAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackAlbumLine != null) {
                            trackAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setVisibility(View.GONE);
                        }
                    }

                    View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                    String trackInfoTyped3 = trackInfoYear;
                    if (trackInfoTyped3 != null && trackInfoTyped3.length() > 0) {
                        if (trackYearHeading != null) {
                            trackYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackYearLine != null) {
                            trackYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackYear != null) {
                            trackYear.setText(trackInfoYear);
                            trackYear.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackYearHeading != null) {
                            trackYearHeading.setVisibility(View.GONE);
                        }
                        if (trackYearLine != null) {
                            trackYearLine.setVisibility(View.GONE);
                        }
                        if (trackYear != null) {
                            trackYear.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    String trackInfoTyped4 = trackInfoShoutcast;
                    if (trackInfoTyped4 != null && trackInfoTyped4.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    String trackInfoTyped5 = trackInfoDescription;
                    if (trackInfoTyped5 != null && trackInfoTyped5.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, restoring the offset
                            // saved by onSaveInstanceState.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio162585.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            break;
            // Live streams fetch stream metadata by URL unless the URL was marked bad. Other items
            // read their tags from the asset or the remote file, and the result always reaches
            // showTrackInfo as empty metadata. With no item the progress dialog is simply removed.
            case DIALOG_GETTING_INFO:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.url)) {
                            trackInfoItem = item;
                            MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onMetadataLoaded(final TrackMetadata result) {
                                    // The listener may run off the main thread, so it only clears
                                    // fields and posts the dialog change to the handler.
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_INFO);
                                                showTrackInfo(item, result);
                                            }
                                        });
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.url });
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            // The file's tags are not shown: the dialog gets no
                                            // stream metadata.
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String url = item.url;
                                // A non-empty playlist folder is put in front of the asset path:
                                // folder "audio" and url "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.url });
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
            break;
        }
    }

    /**
     * Reads the stored mode name, with SEQUENTIAL as default. Enum.valueOf never returns null and
     * throws for an unknown name, so the playlist, service and SEQUENTIAL fallbacks run only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playerShuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playerShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playerShuffleMode == null) {
            if (playlist != null) {
                playerShuffleMode = playlist.shuffleMode;
            }
            else if (service != null) {
                playerShuffleMode = service.getShuffleMode();
            }
            else {
                playerShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playerShuffleMode;
    }

    /**
     * Same pattern as getShuffleMode, with OFF as the default repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playerRepeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playerRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (playerRepeatMode == null) {
            if (playlist != null) {
                playerRepeatMode = playlist.repeatMode;
            }
            else if (service != null) {
                playerRepeatMode = service.getRepeatMode();
            }
            else {
                playerRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return playerRepeatMode;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162585_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent activities are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The base class calls this to set the audio_main layout, which holds the recycler, the
     * controls stub and the ad container looked up in onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the track-info state, the refresh flags, the status text and the pending ringtone
     * request under the keys onCreate reads. The dialog's scroll offset is read live only while it
     * is shown; otherwise the key is left out and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View trackInfoView = this.trackInfoView;
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingItemIndex", pendingItemIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * An expandable playlist checks where the manager stands: EXPANDED asks for a new expansion,
     * SAVED reloads the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio162585_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds with a START action and player type 0; BIND_AUTO_CREATE creates the service if needed.
     * The service is still null on a first start, so the seek-bar update at the end leaves the bar
     * disabled until onServiceConnected runs it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBarState();
    }

    /**
     * The playlist is saved unless the manager is already saving. The bind is released whether it
     * connected or is still starting. titleView and seekBar are dropped, so the next
     * updateSeekBarState and setTrackTitle look them up again, and the progress loop stops once it
     * sees no seek bar.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio162585_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the list scroll position each time the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Stops the blink, cancels any metadata fetch and drops the service reference, so late
     * callbacks find no work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        service = null;
    }

    /**
     * A vibrant color of -1 leaves the controls background alone; the accent color goes on to
     * applyToolbarColors, where -1 also means using the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            themeColor = accentColor;
        }
        // The inactive indicator color is derived from themeColor through the toolbar theme;
        // without that theme it stays equal to themeColor.
        indicatorColor = themeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playlistTitle = (TextView)findViewById(R.id.track_title);
        if (playlistTitle != null) {
            playlistTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only when the service plays this
     * playlist; then the duration, position and time labels come from the service, -1 from it
     * shows as "0:00", the progress loop starts while playing, and the buttons are synced. The
     * title is set only when titleView is null, which onStop and playTrack arrange.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (service.hasTrack()) {
                    int currentPosition;

                    seekBar.setMax(service.getDuration());

                    if (titleView == null) {
                        String trackTitle = service.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    currentPosition = service.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    currentPosition = service.getDuration();
                    if (currentPosition != -1) {
                        setTotalTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_FREQUENCY);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Dragging seeks the service only while it plays this playlist, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio162585.this.service != null) {
                            if (isPlayingThisPlaylist()) {
                                Audio162585.this.service.seekTo(progress);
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

                updatePlayPauseButtons(service.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in this activity's private
     * preferences, together with the playlist's playback state and current index; commit writes
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Back from the write-settings screen: a pending ringtone request continues to the
     * storage-permission step if writing is now allowed, and is dropped otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtone(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands this activity's playlist to the service and starts at its current index, or 0
     * without a playlist. Previous and next go to the service when it plays this playlist, and
     * otherwise only move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Without a bound service the play button does nothing.
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, Audio162585.this, service.getClass());
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, Audio162585.this, service.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, Audio162585.this, service.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingThisPlaylist is only true with a non-null service, so the service calls
                // here are guarded.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getPreviousAction(), null, Audio162585.this, service.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getNextAction(), null, Audio162585.this, service.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playerShuffleMode = getShuffleMode();
                if (playerShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode playerRepeatMode = getRepeatMode();
                switch (playerRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The label is looked up lazily and cached; the blink timer toggles this same cached view.
     */
    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * The activity's own list is reshuffled when shuffle is turned on. The service's list is
     * reshuffled only when its order differs from the activity's list, or when the activity has
     * none. The mode is then stored in preferences, and a toast appears only for a non-empty
     * message, which the menu callers never pass.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        AudioService player = service;
        Playlist playlist;

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (player != null) {
            playlist = player.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service, the activity's playlist, the indicator and preferences, in
     * that order; a toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        AudioService player = service;
        if (player != null) {
            player.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with themeColor; SEQUENTIAL and any
     * other mode reset the plain shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon in themeColor, ALL_TRACKS shows the plain repeat
     * icon in themeColor, and OFF and other modes use the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState can still
        // save it.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the playlist cursor even without a service. The item is read through the adapter, so
     * the recycler must already have one for playback to start. The play intent carries the
     * position; it is also used for the bind when the service is not bound, and otherwise the seek
     * bar is refreshed at once. titleView is cleared so updateSeekBarState fetches the new title.
     */
    private void playTrack(int position) {

        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        AudioService service = this.service;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoPlay(false);
            Intent intent = new Intent(service.getPlayAction(), null, Audio162585.this, service.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBarState();
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist matching this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return (service != null && this.playlist != null && this.playlist.matches(service.getPlaylist()));
    }

    /**
     * The updater runs once a second and reposts itself only while the service reports playing, so
     * a pause, a stop or a null seek bar ends the loop.
     */
    private static final int PROGRESS_UPDATE_FREQUENCY = 1000;
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int currentPosition = service.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_FREQUENCY);
                    }
                }
            }
        }
    };

    /**
     * Below API 23 (M) writing system settings needs no runtime grant; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        int sdk = Build.VERSION.SDK_INT;
        return sdk >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * page for this package, and the outcome reaches onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int requestCode, final int position) {

        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI is a literal and must match the app's package name,
                            // or the settings page opens for another app.
                            intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog){
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Uses the index stored before the prompt, so the item survives recreation. An empty
     * grantResults, as in a cancelled request, counts as denied. The pending pair is cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Needs mounted external storage and a valid index. Live streams are refused, as are ringtones
     * on devices without a phone. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type, and reports back through broadcasts that SetRingtoneReceiver is
     * registered for.
     */
    private void setAsRingtone(int index, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types,
     * which are the only ones the callers here pass.
     */
    private String getTypeName(int type) {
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
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * OK and Cancel share one listener and are told apart by the which argument; back or touching
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The base playlist, with id, source, modes and class name, is handed to the manager through
     * its static setter before the EXPAND intent, which carries the four resource array ids, the
     * file name and save-after-expanding. The spinner starts here, and the EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162585_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio162585_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162585_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162585_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162585_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162585_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162585_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * The first call creates the adapter with this activity as item and context-menu listener;
     * later calls only swap the playlist. The scroll position saved by saveListState is restored,
     * 0 if none, and a pending refresh may then start track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162585);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && service != null) {
                boolean playingThisPlaylist = playlist.matches(service.getPlaylist());

                // This reads as isStopped() || (isPaused() && !playingThisPlaylist). Track 0 is
                // played when the service is stopped, or paused on another playlist.
                if (service.isStopped() || service.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // A service playlist matching neither the old nor the new list is left alone. One matching
        // the new list but not the old carries its current track over: if its current index does
        // not point at the service's current item, the item is looked up in the new list by
        // identity, then by URL; for example, a current item now at 5 sets index 5. The service's
        // playback state is copied over before the service takes the new list.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    /**
     * Hands the playlist to the manager through its static setter, then asks it to save to the
     * JSON file; the playlist may be null at this point.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.action.SAVE", null, this, Audio162585_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162585_playlist.json");
        Audio162585_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expanding the refresh action view shows its progress. Before the menu exists the request is
     * remembered, and onCreateOptionsMenu starts it.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu does not start a spinner for a
     * finished refresh.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The same id is given to the playlist built in onCreate and the one handed over for
     * expansion.
     */
    private static final String PLAYLIST_ID = "Audio162585/playlist_593566_417767_162585";

    /**
     * OK clears the flag so the dialog is not prepared again after recreation.
     */
    private class OkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
        }
    }

    /**
     * Cancelling clears the flag just as OK does.
     */
    private class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
        }
    }

    /**
     * Works in the background to bring cache entries in line with files on disk and with playback.
     * It reads the activity's fields from the worker thread, so the activity field must be set
     * before execute. The Boolean result says whether anything changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio162585 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            AudioService service;
            Playlist playlist;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                service = activity.service;
                if (service != null) {
                    boolean playingThisPlaylist;
                    AudioItem serviceItem;
                    playlist = activity.playlist;
                    playingThisPlaylist = playlist.matches(service.getPlaylist());
                    if (playingThisPlaylist) {
                        serviceItem = service.getCurrentItem();
                    }
                    else {
                        serviceItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // it early.
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = playlist.getItem(ii);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(serviceItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                boolean fileValid;
                                // When CacheSettings.isCacheEnabled() is false no file is checked,
                                // fileValid stays false and every downloaded entry is marked not
                                // downloaded.
                                if (ci.downloaded) {
                                    fileValid = false;
                                    if (checkFiles) {
                                        AudioCacheService cache = activity.cacheService;
                                        if (cache != null && url != null && url.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(url);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                fileValid = true;
                                            }
                                        }
                                    }

                                    if (!fileValid) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                // With auto-download on, QUEUED entries that are cacheable and not
                                // live streams start downloading without auto-play. An entry
                                // marked playing or streaming that is not the service's current
                                // track is set to STOPPED.
                                CacheItem.CacheState state = ci.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track of this playlist takes its status from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            // Any other state leaves it unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (service.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                else {
                    // Without a bound service only the downloaded files are checked; no playback
                    // status is touched.
                    boolean fileValid;

                    playlist = activity.playlist;
                    int count = playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ++ii) {
                        AudioItem item = playlist.getItem(ii);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.downloaded) {
                                    fileValid = false;
                                    if (checkFiles) {
                                        AudioCacheService cache = activity.cacheService;
                                        if (cache != null && url != null && url.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(url);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                fileValid = true;
                                            }
                                        }
                                    }

                                    if (!fileValid) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean isChanged = (Boolean)result;
            // The list is redrawn only for a finished run that changed something.
            if (!isCancelled() && isChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. State changes reset
     * or sync the controls and the blink, then redraw the rows; position, now-playing text and
     * error broadcasts update only the seek bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {

                    String stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE extra makes valueOf throw, since Enum.valueOf
                    // rejects null and unknown names.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Stop resets the seek bar and time, shows the time label steadily, and
                        // clears the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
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
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        break;
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        break;
                        // Pause keeps the time on screen but starts blinking it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        break;
                        // Preparing shows the new title and the pause button at once, and resets
                        // position and time for the coming track.
                        case Preparing:
                            if (service != null) {
                                String trackTitle = service.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                        break;
                        default:
                            break;
                    }

                    // Rows are redrawn so each row's play state follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need a seek bar, which is null after onStop and before the
                    // first updateSeekBarState.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Empty text becomes no_track. Non-empty text that arrives while the service
                    // is stopped and the title does not read no_track is blanked, so a stopped
                    // player shows an empty title.
                    String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }

                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist with the stored modes,
     * push it to the service and redraw. LOADED also writes the playlist back to its file and
     * resyncs the seek bar and blink; EXPANDED stops the spinner whether or not a playlist
     * arrived. NOT_LOADED asks for an expansion, and an ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list; a service with no playlist also counts.
                boolean playingThisPlaylist = service != null && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio162585_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylistToFile();

                    if (playingThisPlaylist) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    updateSeekBarState();
                    if (service != null && isPlayingThisPlaylist()) {
                        if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }

            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            }

            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = service != null && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio162585_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                stopRefreshing();
            }

            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162585.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    // PlaylistStatus.valueOf throws for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                        break;
                        default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing a new toast each
     * time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

}
