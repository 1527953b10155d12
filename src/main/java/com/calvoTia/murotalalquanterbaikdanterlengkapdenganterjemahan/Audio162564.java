/*
 * Shows a playlist screen and drives playback of it through a bound AudioService. The playlist
 * either comes straight from array resources or, when it is expandable, from
 * Audio162564_PlaylistManager, which answers LOAD, EXPAND and SAVE intents with broadcasts that
 * PlaylistManagerReceiver handles. Play, pause, skip, seek and mode changes go to the service as
 * action intents or direct calls, and the service's state comes back through AudioServiceReceiver
 * to update the buttons, seek bar and title. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them. Shuffle and repeat modes are kept in a
 * shared preferences file and copied into both the local and the service playlist on every change.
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
 * Activity that shows a playlist of audio tracks together with the
 * playback controls of the audio service.
 */
public class Audio162564 extends AndromoActivity implements View.OnClickListener,
                                                     PlaylistAdapter.PlaylistItemListener,
                                                     PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent screen can be reached with the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Background colour from the last toolbar swatch; onToolbarSwatchReady stores it and paints
     * the music_controls layout with it only when the swatch colour is not -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Created on first use by showToast and then reused, so each new status message replaces the
     * text of the same toast.
     */
    private Toast statusToast = null;
    /**
     * Colour for the playback buttons, the time texts and an enabled shuffle or repeat indicator;
     * applyThemeColors recomputes it from the toolbar theme or from a swatch colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Colour for a shuffle or repeat indicator in its off state; applyThemeColors first copies
     * activeColor into it and then derives it from the toolbar theme when that attribute resolves.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * -1 means the theme has not been looked up yet; onCreate resolves it once, and the share
     * fallback text uses it to name the theme.
     */
    int themeColor = -1;

    // Request code and track index of a pending ringtone request
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the track index of the pending ringtone request, as
     * setRingtoneWithPermission and requestWriteSettingsPermission store it. -1 in either field
     * means nothing is pending, and onActivityResult only resumes the request when both fields are
     * set.
     */
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    // Variables related to playlist management and audio playback
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * it can still point at a service this activity is no longer bound to. Every use checks it for
     * null.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested so that a second onStart before the connection arrives
     * does not bind twice; onStop resets it together with serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled by cacheConnection. Every cache action in the context menu checks it and, for
     * downloads and deletions, falls back to an intent addressed to AudioCacheService when it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheHandle cacheServiceRef;

    /**
     * These three flags decide both which context menu entries onCreateContextMenu adds and
     * whether onContextItemSelected acts on groups 1, 2 and 3.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * Both receivers follow the same null-while-unregistered rule as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Content view of dialog 2, the track info dialog; onCreateDialog inflates it, onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info ScrollView. It is saved only while the dialog shows,
     * restored with a default of 0, and reset to 0 whenever new info is displayed.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the dialog's field values. For every field but the title, a
     * null or empty value hides its heading, divider line and text together; an empty title shows
     * the track_has_no_title string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared when the fetch
     * completes or is cancelled, and saved across recreation. Its presence on restore makes
     * onCreate load the playlist with a maxAge of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task fetching track info; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info was shown with empty metadata, saved under the key
     * LastBad7Html. When the same URL is requested again, differsFromLastHtml returns false and
     * onPrepareDialog shows the info without starting another fetch.
     */
    volatile String lastTrackInfoHtml;
    /**
     * Whether the playlist is built by Audio162564_PlaylistManager rather than directly from
     * resources; it decides loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupRecycler call starts track 0 and clears the
     * flag; onCreate always starts it as false.
     */
    private boolean refreshPending;
    /**
     * Cache status task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask metadataFetchTask;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item while the options menu holds it, otherwise null; showRefreshAction defers
     * the progress view through progressStartPending when it is null.
     */
    private MenuItem refreshMenuItem;

    // Variables representing the current state of the playlist
    private boolean progressStartPending;
    /**
     * progressStartPending means the refresh progress view should start as soon as refreshMenuItem
     * exists; needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
     * Both are saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to show; both of the dialog's dismissal paths
     * clear it, and onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;

    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    // Views in the media controls layout
    private boolean blinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Created when the activity is constructed, so its runnables run on the activity's main
     * thread. Fetch callbacks post through it before they touch dialogs or fields the dialogs
     * read.
     */
    private final Handler mainHandler = new Handler();

    // Display rotation when the activity was created
    private int displayRotation = -1;

    // A connection with the audio service which plays audio
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs when the bind from onStart or playTrack completes. It records the service, syncs
        // the seek bar and blinker, decides whose playlist wins, and refreshes the mode indicators
        // from preferences.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // Record the fact that service is now bound
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // The blinker is only started by Paused broadcasts, so a pause that happened while
            // this activity was unbound would otherwise show a steady time after reconnecting.
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {

                // See if the audio service has a current playlist
                Playlist newPlaylist = audioService.getPlaylist();
                // Three cases: if the service has no tracks, it receives the local playlist; if
                // its playlist matches the local one, the local code adopts the service's instance
                // so both share the current index and state; otherwise the service keeps playing
                // its own playlist untouched.
                if ((newPlaylist == null) || (newPlaylist.size() == 0)) {

                    // Give the audio service the playlist that we already have
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.matches(newPlaylist)) {

                    // If the loaded playlist is the same as the one that
                    // is playing in the audio service, use the service's one
                    playlist = newPlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter must show the adopted instance, or list highlighting would
                    // follow the discarded local copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // Start playback of the playlist if a refresh is pending
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are read from preferences here because the service's playlist may have
            // been swapped in above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept here; only onDestroy clears it.
            serviceBound = false;
        }
    };

    // A connection with the audio caching service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // Record the fact that service is now bound
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestLoad("Audio162564_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheServiceRef is cleared with the flag; audioCacheService itself keeps its last
            // value.
            cacheServiceBound = false;
            cacheServiceRef = null;
        }
    };

    // Makes the play time blink while the player is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the view's visibility; code that stops the blinker then sets the
            // view VISIBLE, because a stop could land between ticks and leave the time hidden.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Refreshes the seek bar and time text, then reposts itself after 1000 ms only while
            // the service is playing, so the loop ends on its own at pause or stop and
            // updateSeekBar starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then shows
                    // "0:00". For example, a position of 83000 shows as
                    // TimeFormatter.format(83000) and moves the bar to 83000 out of the duration
                    // set in updateSeekBar.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * From Android M the system write-settings grant must be checked at run time; earlier versions
     * grant it at install time, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean retval = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        } else {
            retval = true;
        }
        return retval;
    }

    /**
     * A null TelephonyManager counts as a phone; the result is false only when the device reports
     * PHONE_TYPE_NONE. The ringtone menu entry and ringtone setting depend on it.
     */
    private boolean isTelephonyActive() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    ////////////////////////// PlaylistItemListener interface implementation ///////////////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored so a click on a row
        // being removed starts nothing.
        if (position >= 0) {
            playTrack(position);

            // Analytics event name and title (computed, not posted)
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    ////////////////////////// ContextMenuListener interface implementation ///////////////////////////

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the menu for one track. The group id encodes the action (1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info) and the item id carries the track
        // position, which onContextItemSelected decodes. Invalid positions give an empty menu, and
        // a null item gets a generic header and no track info entry.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone can only be offered on devices with telephony.
            if (ringtoneAllowed && this.isTelephonyActive()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ////////////////////////// Activity overrides ///////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162564_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * This method is called when user clicks on one of the buttons
     * in the activity.  Its responsibility is to send an intent to the
     * audio service to process the user action.
     *
     * @param view The view that has been clicked
     */

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and resumes at its current index. Prev and next
        // act on the service only when it is playing this playlist, otherwise they just move the
        // local selection. Shuffle toggles and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and
        // back to OFF, each with a toast.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {

                // Send an intent to play to the audio service
                if (audioService != null) {
                    // The service switches to this playlist even when it was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(),
                                 null,
                                 this,
                                 audioService.getClass());
                    // Starts from the playlist's current index, or 0 when there is no playlist.
                    i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(i);

                    // Analytics event name and title (computed, not posted)
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {

                // Send an intent to pause to the audio service
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(),
                                 null,
                                 this,
                                 audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {

                // Send an intent to stop to the audio service
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                                 null,
                                 this,
                                 audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {

                // Only go to previous if we're the current player
                if (isCurrentPlaylistPlaying()) {

                    // Send an intent to go to previous to the audio service
                    Intent i = new Intent(audioService.getPreviousAction(),
                                 null,
                                 this,
                                 audioService.getClass());
                    startService(i);
                } else {
                    // This player is not running, only move the selection back
                    if (playlist != null) {
                        // Only the local index moves; the adapter redraws so the highlighted row
                        // follows it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {

                // Only go to next if we're the current player
                if (isCurrentPlaylistPlaying()) {

                    // Send an intent to go to next to the audio service
                    Intent i = new Intent(audioService.getNextAction(),
                                 null,
                                 this,
                                 audioService.getClass());
                    startService(i);
                } else {
                    // This player is not running, only move the selection forward
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
     * This method handles the selection of an item in a track's context menu.
     *
     * @param item The selected context menu item; its id is the track index
     * @return true if the selection was handled
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the group id as the action and the item id as the track position. An item id of
        // -1 carries no position and goes to the superclass. Every listed group returns true even
        // when its guards stop it from acting; unlisted groups return from the default branch.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // For groups 1 to 3, when writing system settings is allowed the flow goes on
                    // to the storage permission step, otherwise the system write-settings screen
                    // opens first. The inner break skips that second call. Example: group 2 on
                    // track 5 with settings writable calls setRingtoneWithPermission(2, 5), which
                    // ends in a notification sound set from track 5.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String share = formatNowPlaying(selectedItem);
                                // formatNowPlaying returns "" for an item with neither title nor
                                // URL; the listening_to string with the theme name is shared
                                // instead.
                                String text = share.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor)) : share;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The item is remembered before the progress dialog opens, because
                            // onPrepareDialog for dialog 3 reads it to choose and start the fetch.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Only cacheable items that are not live streams are downloaded. Group 11
                        // asks for autoplay after download and group 12 does not; both use the
                        // bound service when present, otherwise an intent to AudioCacheService.
                        if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            // Analytics event name and title (computed, not posted)
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;

                case 14:
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the chosen row is the current track of a
                    // playlist that matches the one in the service.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind: for the current track the service seeks to 0 and the cached progress
                    // resets; for any other track only the cached progress resets, which needs the
                    // cache service. The list redraws only when something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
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

                case 19:
                    if (playlist != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when none is bound.
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.url);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * This method initializes user interface of the activity. It mainly consists
     * of state restoration and loading of the playlist.
     *
     * @param savedInstanceState The state saved by the most recent invocation of onSaveInstanceState()
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons and list, restores saved state, then obtains
        // the playlist: built directly from resources when static, or requested from the playlist
        // manager when expandable. A playlist already loading is left to the manager's broadcasts.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio162564_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        //  Configure the layout before inflating it
        if (viewStub != null) {
            // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout, which
            // onToolbarSwatchReady then finds as music_controls.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View viewStubContents = viewStub.inflate();
            if (viewStubContents == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set onClick() listeners for the playback buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, so a value already set is kept.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeId(this);
        }

        // Restore state from the previous configuration, if there is one
        boolean itemSet = false;
        if (savedInstanceState != null) {

            // Restore the contents of the dialog, if one was showing
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running; it affects the maxAge chosen below.
            if (pendingTrackItem != null) {
                itemSet = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back on screen and re-stores it through setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the state of the refresh arrow
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore the playlist update state
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
        }

        // Fetch a copy of the playlist
        refreshPending = false;
        // While the manager is not loading, this decides the source: an expandable playlist is
        // loaded asynchronously and arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        // whereas a static playlist is built and shown at once.
        if (!Audio162564_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162564_track_types, R.array.Audio162564_track_files);

            // Start asynchronous loading of the playlist if it's expandable
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load without an age limit when track info is showing or pending
                long maxAge = 86400000;
                if (showingTrackInfo || itemSet) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);

            } else {
                // Load the playlist from a static array
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // The same id and modes are used by expandPlaylist, so both paths describe the
                // same playlist.
                pe.id = "Audio162564/playlist_593566_417767_162564";
                Playlist.PlaylistExpander pe2 = pe.fromResources(this, R.array.Audio162564_track_files, R.array.Audio162564_track_titles, R.array.Audio162564_track_descriptions, R.array.Audio162564_track_types);
                pe2.source = Playlist.PlaylistSource.AUTOMATIC;
                pe2.shuffleMode = getShuffleMode();
                pe2.repeatMode = getRepeatMode();
                pe2.className = this.getClass().getName();
                playlist = pe2.build();
                setupRecycler();
            }
        } else if (savedInstanceState == null) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162564_track_types, R.array.Audio162564_track_files);
            needRefreshAction = playlistExpandable;
            if (Audio162564_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else if (Audio162564_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
        }

        // Make the volume controls work even when the activity is not in focus
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad layout
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);

        // Retrieve the initial display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colours from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 means no swatch colour, so the controls keep their background; the
        // foreground colour is applied either way, and -1 there falls back to the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress dialog
        // shown while info is fetched. Other ids go to the superclass.
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops a later recreation
                                // from showing the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The cancel listener only acts while a task runs. removeDialog discards
                        // the cached dialog so the next showDialog(3) builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * This method prepares the activity overflow menu to be shown to the user.
     *
     * @param menu A reference to the menu object that will hold menu options buttons
     * @return the result of the super class method
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the activity's menu in the options area of the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Get the share menu item (which doubles as a share action item)
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            // Always show it as an action item with the share icon
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Configure the visibility of the refresh menu item
        if (needRefreshAction) {
            // The item reference is kept for showRefreshAction; a progress start requested before
            // the menu existed runs now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * This method is called by the OS when the activity is about to terminate. It
     * cancels a pending track info task and drops the reference to the audio service.
     */

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled so its listener does not show dialogs for a destroyed
        // activity, and the blinker stops ticking.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;
    }

    /**
     * This method is called when user selects an item in the app overflow menu. Its
     * responsibility is to deliver the request to the audio service for action or to
     * perform the action directly in the activity.
     *
     * @param item This is the MenuItem object that represents the menu button user selected
     * @return true if the menu item click was recognized and processed
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items set retval so the superclass is skipped. The shuffle items and repeat
        // items without a playlist leave it false, so the superclass also receives them.
        boolean retval = false;

        // Process user's selection
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;

            case R.id.stop:

                // Send an intent to stop to the audio service
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                                 null,
                                 this,
                                 audioService.getClass());
                    startService(i);
                }
                retval = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;

            case R.id.refresh:

                // Attempt to refresh the list
                savePreferences();
                // Preferences are saved first so the list position survives the new playlist
                // arriving through PLAYLIST_EXPANDED.
                expandPlaylist();

                // Analytics event name and title (computed, not posted)
                buildEventName();
                getActivityTitleForAnalytics();
                retval = true;
                break;

            case R.id.share:

                // Build the share message from the track title and URL
                String share = "";

                // Share text comes from the service when it has a track, otherwise from the local
                // current item. Example: now-playing text "X" with a remote current item at URL U
                // gives the listening_to string for "X" followed by " U"; with nothing found the
                // theme name fallback is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // A service showing the no_track placeholder does not count as playing
                    // anything to share.
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (share.length() > 0) {
                            share = share + " ";
                        }
                        share = share + audioItem.url;
                    }
                } else if (playlist != null) {
                    int playIndex = playlist.getCurrentIndex();
                    if (playIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        share = formatNowPlaying(audioItem);
                    }
                }
                String text = share.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor)) : share;

                // Share the track title with others
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);

                retval = true;
                break;
        }
        return retval || super.onOptionsItemSelected(item);
    }

    /**
     * This method is called by the OS when the activity
     * is about to be pushed into the background.
     * It saves the list position and player state.
     */

    @Override
    protected void onPause() {
        // Saves the list position and player state so setupRecycler can scroll back.
        super.onPause();

        savePreferences();

        // Keep track of the active instance
        this.retainingInstance = false;
    }

    /**
     * This method fills in the track info dialog and starts fetching
     * the track info when the progress dialog is shown.
     *
     * @param id The ID of the dialog
     * @param dialog The dialog that is about to be shown
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 it copies the trackInfo fields into the views. For dialog 3 it starts the
        // fetch for pendingTrackItem; the fetch callbacks later close dialog 3 and open dialog 2.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filling only while showingTrackInfo is set leaves a dismissed dialog untouched when
            // the framework prepares it again.
            if (this.showingTrackInfo && (trackInfoView != null)) {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scroll to maintain the last position of the scrollview
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem playlistItem = null;
            if (this.pendingTrackItem != null) {
                playlistItem = this.pendingTrackItem;
                // Live streams fetch stream metadata unless their URL equals the last stream shown
                // without metadata, in which case the info shows at once with empty metadata.
                if (playlistItem.type.isLiveStream()) {

                    // See if this differs from the last stream info
                    if (differsFromLastHtml(playlistItem.url)) {

                        // It's a live stream.  Execute a task to fetch its metadata and display it.
                        this.pendingTrackItem = playlistItem;
                        final AudioItem item = playlistItem;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {

                            @Override
                            public void onMetadataLoaded(final TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(playlistItem.url);
                    } else {

                        // Show the info without stream metadata
                        showTrackInfo(playlistItem, TrackMetadata.empty());
                    }
                } else {

                    // It's a normal audio file or some other kind of stream.  Get its tag information
                    this.pendingTrackItem = playlistItem;
                    final AudioItem item = playlistItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The pending state is cleared in the listener itself; the dialog
                            // switch from 3 to 2 is posted so it runs on the main thread whatever
                            // thread calls the listener.
                            pendingTrackItem = null;
                            trackInfoTask = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // The file's tags are not shown: no stream metadata.
                                        fillTrackInfo(item, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset files are opened through the AssetManager and read by
                    // AssetMetadataTask; anything else is fetched from its URL by
                    // RemoteMetadataTask.
                    if (playlistItem.isAsset()) {

                        // It's an audio file that resides in the assets folder of our application
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetName = playlistItem.url;
                            // A non-empty playlist folder prefixes the asset name: folder "audio"
                            // with url "a.mp3" opens "audio/a.mp3".
                            if (playlist != null && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }
                            AssetFileDescriptor descriptor;
                            descriptor = getAssets().openFd(assetName);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's title and description and every other field empty.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                final AudioItem finalItem = playlistItem;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        trackInfoTitle = finalItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = finalItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {

                        // Fetch the tag information from the track URL
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(playlistItem.url);
                    }
                }
            } else {
                // With no pending item, for instance after the fetch finished before a recreation,
                // the progress dialog is removed from a posted runnable rather than shown with
                // nothing to fetch.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make the shuffle mode menu item have correct state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem child = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    child = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    child = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        // Make the repeat mode menu item have correct state
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem child = submenu.findItem(id);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the context menu groups passed to requestPermissions, so a
        // granted result maps back to a ringtone, notification or alarm type, and
        // pendingRequestType supplies the track index. The pending fields are cleared in every
        // case, granted or not.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneSetting(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneSetting(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneSetting(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * This method is called when the stopped activity is started again.
     * It reloads or expands an expandable playlist.
     */

    @Override
    protected void onRestart() {
        // For an expandable playlist, status EXPANDED re-expands from resources and SAVED reloads
        // the saved file with the same age limit as onCreate; any other status does nothing.
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio162564_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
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

    /**
     * This method is called when the activity is about to be destroyed
     * in order to be recreated because of a configuration change.
     *
     * @return The object returned by the super class
     */

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Keep track of the fact that the instance is being retained
        retainingInstance = true;

        // Sets retainingInstance before delegating, so the flag is true during a
        // configuration-change recreation until the next onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * This method saves the state of the track info dialog, the refresh action
     * and the status text.
     *
     * @param outState Bundle which receives a copy of our state data
     */

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the pending fetch, the dialog contents and scroll, the refresh state, the title
        // and any pending ringtone request so onCreate can rebuild them.
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastTrackInfoHtml);

        // Save the contents of the dialog, if one is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; otherwise
        // the key is omitted and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // Store the state of the refresh arrow
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Store the playlist update state
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Store the status line text
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestType", pendingRequestType);
    }

    /**
     * This method is invoked by the OS when the activity is made
     * visible to user.  It binds to the audio service, registers
     * the broadcast receivers and syncs the seek bar with the service.
     */

    @Override
    protected void onStart() {
        // Binding here and unbinding in onStop keeps the service connection limited to the visible
        // lifetime. Receivers are registered only when their fields are null, so a repeated
        // onStart does not register twice.
        super.onStart();

        podcastMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service that handles audio playback
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection arrives, so it uses any audioService kept from an earlier
        // binding or disables the seek bar when there is none.
        updateSeekBar();
    }

    /**
     * This method is called by the OS when the activity is not visible
     * on screen anymore.  It unbinds the service and unregisters the receivers.
     */

    @Override
    protected void onStop() {
        // Saves an expandable playlist, cancels cache work, unbinds the service and unregisters
        // every receiver that onStart registered. The cached title view and seek bar are dropped
        // so later calls look them up again.
        super.onStop();

        // Save the playlist if it's expandable and isn't being saved already
        if (playlistExpandable && !Audio162564_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // If we have a pending cache status task, cancel it
        if (metadataFetchTask != null) {
            metadataFetchTask.cancel(true);
            metadataFetchTask = null;
        }

        // Unbinding happens when bound or binding, and it resets both flags so the next onStart binds
        // again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * This method handles result codes from activities that we started earlier.
     *
     * @param requestCode Code the activity was started with
     * @param resultCode Result code the activity returned
     * @param data Data associated with the result
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handle the return from the write settings screen
        if (requestCode == 50) {
            // Returning from the system write-settings screen started with request code 50: if the
            // grant now holds the pending request continues with the storage permission step,
            // otherwise it is dropped.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the share text for one item. Examples: title "T", artist "A", year "Y" gives "T (A,
     * Y)"; title "T" and album "B" only gives "T (B)"; a remote item also appends " " and its URL.
     * An item with no title uses only its URL. The result is wrapped in the listening_to string,
     * or is "" when there was nothing so callers can choose a fallback.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.url;
                }
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.url;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata counts only when it is not the shared TrackMetadata.empty() instance (compared
        // by identity). A non-empty song title follows the item title after a blank line, and the
        // stream status block lists online status, listeners, peak, maximum and bitrate, one per
        // line. Artist, album and year are always cleared, and the description always comes from
        // the item.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String lf = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lf + lf + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lf)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(lf)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lf)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lf)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once on the calling thread, then posts the dialog switch from 3 to
     * 2 to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Only live streams shown with empty metadata are remembered, which makes the
                    // next request for the same URL skip the fetch.
                    if (item.type.isLiveStream() && metadata == TrackMetadata.empty()) {
                        lastTrackInfoHtml = item.url;
                    }
                }
            });
        }
    }

    private boolean differsFromLastHtml(String url) {
        // A null URL counts as not differing, so such an item is shown with empty metadata instead
        // of being fetched.
        return (url != null) && !url.equals(lastTrackInfoHtml);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and telephony when the type is a ringtone; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through broadcasts to SetRingtoneReceiver.
     */
    private void startRingtoneSetting(int position, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isTelephonyActive() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // Start ringtone-setting service
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is missing, it
     * shows a rationale dialog or asks directly, using requestCode (1 to 3) so
     * onRequestPermissionsResult can map the answer back. If it is already granted, it sets the
     * sound at once and clears the pending state.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio162564.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling the rationale drops the pending request,
                                // so a later permission result or settings return will not act on
                                // it.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startRingtoneSetting(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startRingtoneSetting(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startRingtoneSetting(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Records the request and, after the user agrees, opens the system write-settings screen for
     * this package with request code 50, which onActivityResult checks for.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Both buttons share okListener, so the listener tells OK from Cancel by the which argument;
     * the cancel listener covers back-press dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        Dialog alert = new AlertDialog.Builder(Audio162564.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF's name when the key is
     * absent. The local playlist, then the service, then OFF are consulted only when no mode came
     * from preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        // Retrieve the shared preferences from the application
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If the value was not in shared preferences, use the playlist
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        // Retrieve the shared preferences from the application
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If the value was not in shared preferences, use the playlist
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * stores it and toasts the message if there is one. Passing null as the message, as the
     * options menu does, changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds an equal playlist it was already shuffled above;
                // shuffling again would reorder it a second time. Different playlists are each
                // shuffled once.
                boolean same = playlist != null ? audioPlaylist.equals(playlist) : false;
                if (!same) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Unlike setShuffleMode, this goes through audioService.setRepeatMode rather than writing the
     * service's playlist directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * This is a convenience method that shows a toast with a user information
     * message on the screen.
     *
     * @param message Message to show to the user
     */

    private void showToast(String message) {

        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0)) {

            // Create the toast the first time it's needed
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {

                // Set the message text and show the toast
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * This method updates the colors of the playback controls.
     *
     * @param color The new foreground color, or -1 to take it from the toolbar theme
     */

    private void applyThemeColors(int color) {
        // A colour of -1 takes the primary colour of the toolbar theme; if that attribute resolves
        // to 0, activeColor keeps its previous value. inactiveColor starts equal to activeColor
        // and is then derived from it through the theme, and buttons and time texts get
        // activeColor while the shuffle and repeat indicators get inactiveColor.
        if (color == -1) {
            int toolbar = -1;
            toolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbar != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar));
            }
        } else {
            activeColor = color;
        }
        this.inactiveColor = activeColor;

        int toolbar = -1;
        toolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbar != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar), activeColor);
        }

        // Update the colors in widgets affected by theme
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * SEQUENTIAL, and any other value, resets the shuffle icon and greys it with inactiveColor;
     * SHUFFLE keeps the current icon and only recolours it with activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS and OFF use the plain repeat icon;
     * a mode counts as on when it is tinted with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeat) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other type throws
     * IllegalArgumentException, and this class only passes the three types listed.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";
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
     * Returns "audio_event": the lower-cased "Audio" plus "_event".
     */
    private static String buildEventName() {

        String eventName = "Audio";

        return eventName.toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the "listIndex" position saved by savePreferences, defaulting to 0.
     */
    private void setupRecycler() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162564);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the scroll position, if one is stored in the preferences
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int currentPosition = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(currentPosition);
                }
            }

            // Start playback of the playlist if playlist refresh is pending
            if (refreshPending && (playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean same = playlist.matches(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (!same))) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // Gives a freshly loaded playlist the current position and state of the service's playlist
    private void transferPlaybackState(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the one it
                    // reports as current; otherwise the current item is searched for in the new
                    // playlist first by item, then by URL. Example: the service at index 4 but
                    // playing the track now at index 2 gives 2. A result of -1 fails isValidIndex
                    // and leaves the new playlist's index unchanged.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles the cache records of every playlist item with reality off the main thread: it
     * clears the downloaded flag on files that are missing or when the cache setting is off,
     * starts queued downloads, marks stale PLAYING or STREAMING entries STOPPED, and sets the
     * current item's state from the service. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * All state is read through this reference; doInBackground dereferences it without a null
         * check.
         */
        Audio162564 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                // autoDownload holds the cache-enabled setting and downloadQueued holds the
                // auto-download setting.
                boolean autoDownload = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // We need to know if the cached track is the one currently playing
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The current item only counts when the service plays this playlist; otherwise
                    // AudioItem.empty() stands in, so no row matches it.
                    AudioItem audioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Get the size of the playlist and loop over all items in it
                    int size = activity.playlist.size();
                    // isCancelled is checked every iteration, so cancelling in onStop ends the
                    // loop early.
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean itemPlayed = item.matches(audioItem);

                            // Start an update only if item is in our cache
                            if (activity.audioCacheService.contains(fromUri)) {

                                // Get information about a particular item in the cache
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // Determine if the file has been manually deleted
                                boolean isAvailable = cacheItem.downloaded;
                                if (isAvailable) {
                                    boolean exists = false;
                                    if (autoDownload) {
                                        // Check if the file exists
                                        exists = (activity.audioCacheService != null)
                                              && (fromUri != null) && (fromUri.length() > 0)
                                              && (new File(activity.audioCacheService.getFilePath(fromUri)).exists());
                                    }

                                    // A file marked downloaded is unmarked when the cache setting
                                    // is off or the file is missing on disk.
                                    if (!autoDownload || !exists) {

                                        // Mark the file as no longer downloaded
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // If a download is queued, start it
                                if (downloadQueued && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }

                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING stays only on the track the service is
                                    // actually playing from this playlist; any other row is reset
                                    // to STOPPED.
                                    if (!isPlaying || !itemPlayed) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // For the current track the state comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other service states
                            // leave the status as it is.
                            if (isPlaying && itemPlayed) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Get the size of the playlist and loop over all items in it
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            // Start an update only if item is in our cache
                            if (activity.audioCacheService.contains(fromUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (autoDownload) {
                                        // Check if the file exists
                                        exists = (activity.audioCacheService != null)
                                                && (fromUri != null) && (fromUri.length() > 0)
                                                && (new File(activity.audioCacheService.getFilePath(fromUri)).exists());
                                    }

                                    if (!autoDownload || !exists) {

                                        // Mark the file as no longer downloaded
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list redraws only for an uncancelled run that reported changes.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * This method handles broadcasts from the audio service and updates
         * the UI elements accordingly.
         *
         * @param context Context in which onReceive() is running
         * @param intent Intent with data sent to the receiver
         */

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every broadcast is ignored unless the service's playlist matches this one, so
            // another screen's playback does not change these controls.
            String action = intent.getAction();

            // Only react when the service plays this activity's playlist
            if (isCurrentPlaylistPlaying()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and the pause button with the time at 0:00;
                    // Playing resyncs the seek bar; Paused starts the blinking time; Stopped
                    // resets position and buttons and blanks the title unless it already shows
                    // no_track. The list redraws after every state change.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if ((blinker != null)) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. A non-empty text while the
                    // service is stopped becomes "", unless the title already shows no_track, so a
                    // stopped player keeps a blank title.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if ((state == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);

                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // PLAYLIST_LOADED: the service receives the new playlist only if one is bound and has
            // no playlist or one matching the old local one, decided before the local playlist is
            // replaced. The current modes are carried over, and the loaded playlist is saved,
            // shown and synced.
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateAudioPlaylist = true;

                // Only hand the playlist to the service if it has none or the same one
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    updateAudioPlaylist = false;
                }

                // Grab the old repeat and shuffle modes and keep them
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio162564_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Transfer the current position and state from the service's playlist
                    transferPlaybackState(playlist);

                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (updateAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as PLAYLIST_LOADED. There is no savePlaylist call because
                // expandPlaylist already asks for saving after expansion, and the refresh progress
                // view stops here.
                boolean updateAudioPlaylist = true;

                // Only hand the playlist to the service if it has none or the same one
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    updateAudioPlaylist = false;
                }

                // Grab the old repeat and shuffle modes and keep them for the new playlist object
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio162564_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    transferPlaybackState(playlist);
                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist has been saved
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistError = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (playlistError != null) {
                    // Only ERROR_EXPANDING stops the progress view; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistError);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // ////////////////////// Playlist helper methods ///////////////////////

    private void savePlaylist() {

        // Publishes the current playlist through setCurrentPlaylist before the SAVE intent names
        // the file, so the manager saves what this activity shows.
        Intent saveIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.action.SAVE",
                null,
                this,
                Audio162564_PlaylistManager.class);

        saveIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162564_playlist.json");
        Audio162564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row (0 when none) and, when a playlist exists, its playback
     * state and current index in this activity's own preferences, which are separate from the
     * shared modes file.
     */
    private void savePreferences() {

        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save the current list position and player state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent playlistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.action.LOAD",
                null,
                this,
                Audio162564_PlaylistManager.class);
        playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162564_playlist.json");
        playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void expandPlaylist() {

        // Start expansion of the playlist from array resources and save it against the given key
        Intent expandIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162564.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio162564_PlaylistManager.class);
        // The template set through setCurrentPlaylist carries the id, source, modes and class
        // name, and the intent carries the resource ids of the file, title, description and type
        // arrays; the manager answers with PLAYLIST_EXPANDED or an ERROR broadcast.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio162564/playlist_593566_417767_162564";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = this.getClass().getName();
        Audio162564_PlaylistManager.setCurrentPlaylist(pe.build());
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162564_track_files);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162564_track_titles);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162564_track_descriptions);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162564_track_types);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162564_playlist.json");
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * True whenever the service's playlist matches this one, whether it is playing, paused or
     * stopped; false with no service or no local playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean retval = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist.matches(audioPlaylist)) {
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Views are looked up lazily because onStop nulls the cached title view; statusText is updated
     * even when no view is found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local index first, then asks the service to play that position of this playlist.
     * Nothing plays without a bound service or when the adapter has no item at the position.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
                startService(i);
                // Nulling the title view makes the next updateSeekBar call rewrite the title with
                // the service's now-playing text.
                trackTitleView = null;

                // Not bound yet: the same play intent is used to bind, and onServiceConnected
                // calls updateSeekBar; when already bound the seek bar syncs now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(i,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks up the seek bar on every call because onStop drops it. The bar is disabled unless the
     * service plays this playlist; otherwise it takes the duration as its maximum, shows position
     * and total time, starts the 1000 ms progress loop while playing, and installs a listener that
     * seeks on user drags.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; changes made by
                        // setProgress in code report fromUser as false and are skipped.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only while playing and the service's
     * playlist is this one.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the refresh progress view now if the menu item exists; otherwise progressStartPending
     * defers it until onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears progressStartPending so a menu created later does not restart the progress view.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }
}
