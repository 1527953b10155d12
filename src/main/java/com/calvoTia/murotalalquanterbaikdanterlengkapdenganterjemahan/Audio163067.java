/*
 * Shows one audio playlist in a list with play, pause, previous, next, seek, shuffle and repeat
 * controls, and keeps that view in step with a bound AudioService. The playlist comes either
 * straight from resource arrays or through Audio163067_PlaylistManager. The manager is reached by
 * intents, hands playlists over through its static current-playlist slot, and answers with
 * broadcasts that PlaylistManagerReceiver turns back into the playlist field. Playback broadcasts
 * from the service go to AudioServiceReceiver, which updates buttons, seek bar, title and blinking
 * time. The service binding and all three receivers are set up in onStart and torn down in onStop.
 * Shuffle and repeat modes live in shared preferences, and the context menu adds track info,
 * sharing and setting a track as ringtone, notification or alarm sound behind permission round
 * trips.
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
 * The activity is its own click listener for the transport buttons and indicators, and the
 * adapter's item and context-menu listener. A row tap reaches onItemClick and playTrackAt, and a
 * long press reaches onCreateContextMenu(ContextMenu, int).
 */
public class Audio163067 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Empty override: leaving the activity through home or a similar user action runs nothing
     * here, and the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Filled from the binder in playlistConnection and cleared only in onDestroy. Binding
     * completes after onStart returns, so nearly every playback path checks this for null first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered. onStart creates and registers it only when null, and
     * onStop unregisters and nulls it, so it is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private static boolean sFirstLaunch = true;

    /**
     * Set by cacheConnection. CacheStateTask and the cache context actions read it, and the
     * download and delete actions fall back to starting AudioCacheService by intent while it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Inflated when dialog 2 is created and filled each time in onPrepareDialog.
     * onSaveInstanceState reads the scroll offset of its scroll view from here.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. onTrackInfoLoaded resets it to 0, it is saved
     * only while the dialog shows, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track-info dialog. These fields are filled by onTrackInfoLoaded
     * or restored from the bundle. onPrepareDialog shows a section only when its string is
     * non-empty and otherwise hides its heading, line and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Item whose info the progress dialog (id 3) is fetching. The context menu sets it before
	 * showDialog(3), finishing or cancelling clears it, and it is saved in the bundle so a
	 * recreated activity can fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch. The progress dialog's cancel and onDestroy both cancel it with
	 * interruption allowed.
	 */
	TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml against a live stream's URL and kept across recreation under the
     * "LastBad7Html" key. The volatile modifier makes a write from any thread visible to later
     * reads.
     */
    volatile String lastHtml;

    /**
     * True when the resource track lists call for expansion through the playlist manager. It picks
     * between the manager path and building the playlist directly in onCreate, and it gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection starts track 0 and clears it; onCreate
     * always starts it at false.
     */
    private boolean refreshPending;
    /**
     * Set while the activity is handing over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Background swatch last applied to the music-controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Both tints default to white with alpha 0xDF (223 of 255) until applyThemeColors replaces
     * them. Controls use toolbarTint, and inactive indicators use indicatorTint.
     */
    private int toolbarTint = 0xDFFFFFFF;
    private int indicatorTint = 0xDFFFFFFF;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator during expansion. It
     * is null before the menu exists or when the refresh item has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed.
     * onCreateOptionsMenu honours it once refreshMenuItem is found, and it is kept across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it for expandable
     * playlists, and restored instances keep the saved value.
     */
    private boolean needRefreshAction;

    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, even when the title view is missing. The Stopped and
     * now-playing handlers compare it with the no_track string, and it is saved in the bundle.
     */
    private String statusText;
    /**
     * -1 means not yet resolved. onCreate fills it from ThemeHelper, and the share actions use the
     * theme name as fallback text.
     */
    int themeId = -1;

    /**
     * Both hold a sound request across the permission round trips, and -1 in either means nothing
     * pending. The request code is 1 for ringtone, 2 for notification or 3 for alarm, matching the
     * context-menu groups, and pendingRingtoneType carries the list position that later reaches
     * setAsSound. Both are saved in the bundle so a recreated activity can finish the request.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheState;

    /**
     * serviceBinding marks a bind request in flight, so onStart and playTrackAt do not bind twice.
     * serviceBound is set once onServiceConnected runs. onStop unbinds when either is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * All start enabled. Each flag gates both adding its context-menu entry in onCreateContextMenu
     * and acting on it in onContextItemSelected. shareMenuEnabled decides whether the options-menu
     * share item is shown or removed.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True while the track-info dialog is meant to be showing. The dialog's OK and cancel clear
     * it, it is saved in the bundle, and when restored true it makes onCreate load the playlist
     * with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Same lifecycle as audioServiceReceiver: registered once in onStart and unregistered and
     * nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Phase of the paused-time blink, flipped on every tick.
     */
    private boolean blinkOn = false;

    /**
     * The no-argument constructor binds the handler to the looper of the thread that constructs
     * the activity. Work posted here, such as the track-info results, therefore runs on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;
	
	/**
	 * A single reused toast, so a new status message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast statusToast = null;
	
	/**
	 * Tick run by BlinkTimer while playback is paused, flashing the current-time label. Each run
	 * applies the current phase and then flips it: starting from false, the first tick hides the
	 * label and the next shows it. Every stop path sets the label visible again explicitly,
	 * because the timer may stop on a hidden phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override 
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Polls the service once per second while it plays. Each run copies the position into the seek
	 * bar and current-time label, then reposts itself only if isPlaying() is still true, so a
	 * pause or stop ends the loop on its next tick.
	 */
	private Runnable progressUpdater = new Runnable () {
		@Override 
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();
					
					// A position of -1 is treated as unknown and shows "0:00" in the label.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Builds the share line for an item: title, then non-empty artist, album and year in brackets,
	 * then the URI for remote items. For example, title "T", artist "A", year "Y" and no album
	 * give "T (A, Y)". An untitled item uses its URI alone, or "" when there is none. A non-empty
	 * result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
        String subItemText = "";

        if (item != null) {
            subItemText = item.title;

            if (subItemText != null && subItemText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Another case: no artist, album "B" and year "Y" on title "T" give "T (B, Y)",
                // and with only a year the result is "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    subItemText += " (";

                    if (hasArtist) {
                        subItemText += artist;

                        if (hasAlbum)
                            subItemText += ", " + album;

                        if (hasYear)
                            subItemText += ", " + year;
                    } else if (hasAlbum) {
                        subItemText += album;

                        if (hasYear)
                            subItemText += ", " + year;
                    } else if (hasYear)
                        subItemText += year;
                    subItemText += ")";
                }

                if (item.isRemote()) {
                    if (subItemText.length() > 0)
                        subItemText += " ";
                    subItemText += item.url;
                }
            } else {
                String uri = item.url;

                if (uri != null && uri.length() > 0)
                    subItemText = item.url;
                else
                    subItemText = "";
            }
        }
		
		return subItemText.length() > 0 ? getString(R.string.listening_to, subItemText) : "";
	}
	
	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its localized label for error toasts. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three type constants.
	 */
	private String getSoundTypeName(int ringtoneType)
    {
        String typeName;

        switch (ringtoneType)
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Second step of the sound chain, reached once writing system settings is allowed. It stores
     * the request, then asks for WRITE_EXTERNAL_STORAGE (with a rationale dialog first when
     * Android says one should be shown), or calls setAsSound at once when the permission is
     * already held. The answer to a runtime request arrives in onRequestPermissionsResult under
     * the same request code.
     */
    private void startRingtoneRequest(final int requestCode, final int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // OK in the rationale dialog issues the real request. Cancel, back or any other button
            // drops the pending request, so a later result cannot act on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio163067.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
        else {
            // The request code picks the sound type, and ringtoneType holds the list position. For
            // example, code 2 with position 5 sets item 5 as the notification sound.
            switch (requestCode) {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished without a round trip, so the pending state is cleared here.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds as
     * the MAX_AGE_MILLISECS extra. Callers pass 86400000 (24 hours) normally and 0 when track info
     * was in progress. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * starts expansion.
     */
    private void loadPlaylist(long maxAge) {
        final Intent getPlaylistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.action.LOAD", null, this, Audio163067_PlaylistManager.class);
        getPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163067_playlist.json");
        getPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(getPlaylistIntent);
    }

    /**
     * False when no cache service is bound or the URI is null or empty; otherwise true only if a
     * file exists at the path the service gives for that URI.
     */
    private boolean cachedFileExists(String fromUri) {
        return audioCacheService != null && fromUri != null && fromUri.length() > 0 && new File(audioCacheService.getFilePath(fromUri)).exists();
    }

    /**
     * Reconciles cache entries with files on disk and with what the service is playing, off the
     * main thread. The activity field must be set before execute(), since doInBackground
     * dereferences it. The task returns TRUE when any entry changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio163067 activity;

        @Override protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                final boolean deleteMissing = CacheSettings.isCacheEnabled();
                final boolean streamFromCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service is on another playlist, an empty placeholder stands in for
                    // the current item, so no entry of this playlist counts as current.
                    final boolean isPlayingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            final String fromUri = item.url;
                            final boolean isCurrent = item.matches(currentItem);

                            if (activity.audioCacheService.contains(fromUri))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // a downloaded entry stays only while its file can be confirmed on disk
                                if (cacheItem.downloaded && !(deleteMissing && activity.cachedFileExists(fromUri)))
                                {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // Entries still QUEUED start downloading when auto-download is on,
                                // but only for cacheable items that are not live streams.
                                if (streamFromCache && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current track of this playlist is stale and is reset to
                                    // STOPPED.
                                    if (!isPlayingCurrent || !isCurrent)
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's mark is then rewritten from the live service
                            // state: STREAMING or PLAYING while playing, PAUSED when paused. A
                            // stopped service leaves the mark as the checks above set it.
                            if (isPlayingCurrent && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service there is no playback state to compare, so only
                    // the downloaded flags are checked against the disk.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            final String fromUri = item.url;

                            if (activity.audioCacheService.contains(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).downloaded
                                    && !(deleteMissing && activity.cachedFileExists(fromUri)))
                            {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can carry it; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override protected final void onPostExecute(Object result)
        {
            final Boolean resultBool = (Boolean)result;

            // Only a change found by a run that was not cancelled triggers a full adapter refresh.
            if (!isCancelled() && resultBool && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override protected final void onCancelled()
        {
        }
    }

    /**
     * Reads the shuffle mode saved under PLAYLIST_MODE in the shared "AudioActivity" preferences,
     * defaulting to SEQUENTIAL. Enum.valueOf throws on an unknown name rather than returning null,
     * so the playlist and service fallbacks below are reached only when no preferences object
     * comes back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences activityState = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);

        if (activityState != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(activityState.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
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
     * Applies the mode to the activity playlist and to the service's playlist, persists it,
     * redraws the indicator and shows the toast when text is given. Switching to SHUFFLE shuffles
     * the activity playlist, and shuffles the service playlist only when hasSameOrder reports a
     * different order from it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                final boolean samePlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;

                if (!samePlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Persisted so that loadShuffleMode, which the indicator click, the menu and the playlist
        // receivers read, returns the new mode.
        final SharedPreferences activityState = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);

        if (activityState != null)
        {
            final SharedPreferences.Editor editor = activityState.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Same scheme as loadShuffleMode, using the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences activityState = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);

        if (activityState != null)
            repeatMode = Playlist.RepeatMode.valueOf(activityState.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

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
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
     * playlist, and nothing is reordered. The mode is then persisted and shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences activityState = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);

        if (activityState != null) {
            SharedPreferences.Editor editor = activityState.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the full toolbar tint. SEQUENTIAL and
     * any other value reset the shuffle icon in the dimmer indicator tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF draws the plain repeat icon in the indicator tint. ONE_TRACK swaps in the repeat-one
     * icon, and ALL_TRACKS the plain icon, both in the toolbar tint. For ALL_TRACKS the
     * toolbar-tint filter is set last, so it is the one that applies.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
	
	/**
	 * Looks the view up on first use and caches it; a layout without the view makes the call a
	 * no-op.
	 */
	private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
	
	/**
	 * Same lazy lookup as setTotalTime, so the progress loop and the broadcast handlers stay
	 * null-safe.
	 */
	private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Records the text in statusText before touching the view, so the saved title survives even
     * when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Publishes an empty expander-built playlist (id, AUTOMATIC source, saved modes, owning class)
     * as the manager's current playlist. It then asks the manager to expand the four track
     * resource arrays into it and save the result to the JSON file. The outcome comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh progress is collapsed as soon as the request is
     * sent.
     */
    private void startPlaylistExpand() {
        final Intent expandPlaylistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163067_PlaylistManager.class);

        final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio163067/playlist_593566_417767_163067";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = loadShuffleMode();
        pe.repeatMode = loadRepeatMode();
        pe.className = getClass().getName();
        Audio163067_PlaylistManager.setCurrentPlaylist(pe.build());
        expandPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163067_track_files);
        expandPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163067_track_titles);
        expandPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163067_track_descriptions);
        expandPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163067_track_types);
        expandPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163067_playlist.json");
        expandPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);
        hideRefreshAction();
    }
	
	/**
	 * Marks trackIndex as current, hands this playlist to the service with autoplay off, and sends
	 * the play action with the index. Nothing happens when the adapter has no item at that
	 * position or no service reference is held. The bind branch covers a held reference whose
	 * connection has dropped; onServiceConnected then refreshes the seek bar, and otherwise it is
	 * refreshed right away.
	 */
	private void playTrackAt(final int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item comes from the adapter, so trackIndex is an adapter position.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem currentItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null; // lets updateSeekBar() set the title again

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
	
	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
	 * exists, its playback state name and current index in this activity's private preferences.
	 * refreshList reads listIndex back to restore the scroll position.
	 */
	private void savePlaybackState() {
        if (layoutManager != null) {
            final int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = firstItem != RecyclerView.NO_POSITION ? firstItem : 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Creates the adapter on first use, or else swaps in the current playlist, then scrolls to the
     * saved listIndex. With refreshPending set and both playlist and service present, it plays
     * track 0 when the service is stopped, or paused on a different playlist, and clears the flag
     * either way.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163067));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.matches(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);

                refreshPending = false;
            }
        }
    }
	
	/**
	 * First step of the sound chain when Settings.System.canWrite is false. OK opens the system
	 * write-settings screen for this package with request code 50. onActivityResult then resumes
	 * with startRingtoneRequest if the permission was granted, and cancelling drops the pending
	 * request.
	 */
	private void startWriteSettingsRequest(final int requestCode, final int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }
	
	/**
	 * The intent carries only the file name, so the playlist to save is first placed in the
	 * manager's shared current-playlist slot.
	 */
	private void savePlaylist()
    {
        final Intent savePlaylistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.action.SAVE", null, this, Audio163067_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163067_playlist.json");
        Audio163067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * True for any non-null string that differs from lastHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }
	
	/**
	 * Handles a finished metadata fetch. It clears the pending task at once and posts the dialog
	 * work to handler. With no metadata the dialog shows only the item title. Otherwise the
	 * stream's song title follows the item title after a blank line, and the shoutcast section
	 * lists online status, current and unique listeners, peak, max and bitrate, one per line.
	 */
	void onTrackInfoLoaded(final AudioItem item, final TrackMetadata tm) {
        pendingTask = null;
        pendingTrackItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					// Dismisses and discards the progress dialog, so the next showDialog(3) builds
					// it afresh and runs onPrepareDialog again.
					removeDialog(3);
					
					// A null result, or the very object TrackMetadata.empty() returns, counts as
					// no metadata.
					if (tm == null || tm == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						final String nl = System.getProperty("line.separator");

						if (tm.getSongTitle().length() > 0)
							trackInfoTitle = item.title + nl + nl + tm.getSongTitle();
						else
							trackInfoTitle = item.title;

						trackInfoShoutcast =
								(tm.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
										+ nl + getString(R.string.metadata_current_listeners, tm.currentListeners, tm.uniqueListeners) + nl
										+ getString(R.string.metadata_peak_listeners, tm.peakListeners) + nl
										+ getString(R.string.metadata_max_listeners, tm.maxListeners) + nl
										+ getString(R.string.metadata_bitrate, tm.bitrate);
					}

					// Artist, album and year are blanked, so those three sections stay hidden for
					// fetched info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
                    // The new content starts scrolled to the top before dialog 2 is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(2);

                    isNewHtml(item.url);
				}
			});
		}
    }
	
    /**
     * Null or empty text shows nothing. Otherwise the toast is created once and its text replaced,
     * so rapid messages do not stack.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }
	
	/**
	 * OK and Cancel share one listener that tells them apart by the which argument. Back or a
	 * touch outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String text, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio163067.this).setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that isGsmPhone holds. Each failed check
     * shows a long toast. An item that passes is sent with the playlist folder and the sound type
     * to SetRingtoneService, whose result comes back to SetRingtoneReceiver.
     */
    private void setAsSound(final int position, final int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem currentItem = null;

                if (playlist.isValidIndex(position))
                    currentItem = playlist.getItem(position);

                if (currentItem != null)
                {
                    if (currentItem.type.isLiveStream())
                    {
                        final String typeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!isGsmPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            final String typeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * With -1, toolbarTint takes the primary color of the toolbar theme when that attribute
	 * resolves, and otherwise keeps its previous value; any other value is used as is. -1 is also
	 * opaque white (0xFFFFFFFF), so a white foreground takes the theme path. indicatorTint becomes
	 * the theme's inactive shade of toolbarTint, and the shuffle and repeat indicators are tinted
	 * with it until their update methods pick the active tint.
	 */
	private void applyThemeColors(int primaryColor) {
	    //*** toolbarTint, indicatorTint ***
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
                toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else
            toolbarTint = primaryColor;

        indicatorTint = toolbarTint;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            indicatorTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTint);


        //*** Play/pause button ***
        final ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null)
            playView.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null)
            pauseView.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);


        //*** Track title ***
        final TextView trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setTextColor(toolbarTint);


        //*** Current time ***
        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setTextColor(toolbarTint);


        //*** Rewind/skip button ***
        final ImageView prevView = (ImageView)findViewById(R.id.prev);

        if (prevView != null)
            prevView.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);

        final ImageView nextView = (ImageView)findViewById(R.id.next);

        if (nextView != null)
            nextView.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);


        //*** Shuffle/repeat indicators ***
        final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
            shuffleView.setColorFilter(indicatorTint, android.graphics.PorterDuff.Mode.SRC_IN);

        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null)
            repeatView.setColorFilter(indicatorTint, android.graphics.PorterDuff.Mode.SRC_IN);


        //*** Total time ***
        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setTextColor(toolbarTint);
    }

    /**
     * False when either the service or the playlist is missing; otherwise Playlist.matches decides
     * whether the service is on this playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        final boolean samePlaylist = audioService != null && playlist != null ? playlist.matches(audioService.getPlaylist()) : false;

        return samePlaylist;
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when isPlaying is true and the
     * service is on this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Looks the seek bar up again on every call, because onStop nulls it. The bar is enabled only
	 * while the service holds this playlist. Then max becomes the track duration, the position and
	 * total labels are filled, the title is restored if its view reference was cleared, and the
	 * once-per-second loop restarts if playing. A user drag seeks the service only for this
	 * playlist, but always updates the label.
	 */
	private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    final int currentDuration = audioService.getDuration();
                    seekBar.setMax(currentDuration);

                    // A null view reference marks the title as needing a refresh from the service,
                    // which playTrackAt and onStop arrange by clearing it.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    final int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // With no track loaded the bar is still enabled but reset to the start.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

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

                final boolean isPlaying = audioService.isPlaying();

                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the service onto newPlaylist while keeping its place. When the old service playlist is
     * not equal to the activity's playlist, which callers have already set to newPlaylist, it must
     * match newPlaylist or the method returns without switching. The old index is then kept if it
     * still points at the service's current item, or else the item is found in newPlaylist by item
     * and then by URL. For example, if the playing track now sits at index 5, index 5 becomes
     * current. An index of -1 or out of range leaves newPlaylist unchanged.
     */
    private void restorePlaylistPosition(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {

                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist))
                        return;

                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    boolean restored = oldTrackIndex != -1 && AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem());

                    if (!restored) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        int newTrackIndex = -1;

                        if (oldItem != null) {
                            newTrackIndex = newPlaylist.indexOf(oldItem);

                            if (newTrackIndex == -1)
                                newTrackIndex = newPlaylist.indexOfUri(oldItem.url);
                        }

                        oldTrackIndex = newTrackIndex;
                    }

                    if (newPlaylist.isValidIndex(oldTrackIndex))
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                }

                // The playback state is copied whenever an old playlist exists, including when it
                // equals the new one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
	
	    /**
	     * On connect it keeps the service, refreshes the seek bar and restarts blinking if this
	     * playlist is paused. It then reconciles playlists: an empty service receives this
	     * playlist, and a matching one replaces the activity's object so both share one instance,
	     * which the adapter then shows. A pending refresh starts track 0, and finally the
	     * indicators are redrawn from the saved modes.
	     */
	    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        final public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
			
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is read without a null check on recyclerView, which onCreate
                    // assigns before any bind can complete.
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        final public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
	
	/**
	 * On connect it keeps the cache service and asks it to load the Audio163067_cache.dat state
	 * file. On disconnect it clears cacheBound and cacheState.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        final public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestLoad("Audio163067_cache.dat");
        }

        @Override
        final public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheState = null;
        }
    };
	
    /**
     * Ignores every broadcast unless the service is playing this activity's playlist.
     * STATE_CHANGED sets buttons, blinking and the seek bar per state and then redraws the list.
     * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows
     * its message as the title. TRACK_CHANGED is accepted with no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final boolean fromSamePlaylist = isPlayingCurrentPlaylist();

            if (!fromSamePlaylist)
                return;

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // for a missing or unknown name.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				
				switch (playbackState) {
                    // Preparing already shows the pause button and zeroes the time, so the
                    // controls react before audio starts. It also stops any blinking left over
                    // from a pause.
                    case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
                        updatePlayPauseButtons(true);
						
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
						
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
                        break;
						
                    // Paused keeps the position shown and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
						
						if (blinkTimer != null)
							blinkTimer.start();
                        break;

                    // The bar may have been cleared by onStop, so it is looked up again before
                    // being reset to zero.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
						
						setCurrentTime("0:00");
						
                        updatePlayPauseButtons(false);
						
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// The title is cleared after a stop unless it already reads no_track, so
						// that placeholder stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the statusText field. Empty text becomes the no_track string.
                // Non-empty text arriving while the service is stopped is blanked, unless the
                // current title is null or already no_track, in which case it is shown.
                String statusText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Audio163067.this.statusText != null && !Audio163067.this.statusText.equals(getString(R.string.no_track))) {
                    statusText = "";
                }

                setTrackTitle(statusText);
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
	
	/**
	 * Registered in onStart for the ringtone service's success and error actions; both branches
	 * are matched and take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the saved modes,
     * restore the service position, redraw the list and indicators, and hand the playlist to the
     * service when it was idle or on the same playlist. LOADED also saves the playlist, refreshes
     * the seek bar and resumes blinking, while EXPANDED collapses the refresh progress. NOT_LOADED
     * falls back to expansion, and an ERROR_EXPANDING status collapses the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service with
                // the playlist the activity showed before this broadcast. A service with no
                // playlist counts as the same.
                final boolean fromSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist newPlaylist = Audio163067_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistPosition(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

                    if (fromSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
					
				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean fromSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist newPlaylist = Audio163067_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistPosition(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (fromSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so the
     * answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;

        return canWrite;
    }

    /**
     * True when no TelephonyManager is returned or the device reports any phone type other than
     * NONE, so CDMA and SIP devices also pass. A device without telephony gets false, which hides
     * the ringtone entry and blocks setting a ringtone.
     */
    private boolean isGsmPhone()
    {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as an unbound adapter row, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            String label = getEventName();
            String category = getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group carries the action and the item id carries the list position. Group 6 is
     * track info (only for a non-null item), 1 ringtone (only when isGsmPhone holds), 2
     * notification, 3 alarm and 4 share. onContextItemSelected switches on the same group ids.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (contextRingtoneEnabled && isGsmPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (contextNotificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (contextAlarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (contextShareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the list position set in onCreateContextMenu, and -1 is passed to the
     * superclass. Groups 1 to 3 run the sound chain, 4 shares, and 6 opens the track-info progress
     * dialog. Groups 11 to 19 cover downloads, cancel, play, pause, stop, rewind and delete. Any
     * other group goes to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int position = menuItem.getItemId();
        boolean handled = false;

        if (position != -1)
        {
            handled = true;

            switch (menuItem.getGroupId())
            {
                case 1:
                    if (contextRingtoneEnabled)
                    {
                        // Settings-write permission comes first; only then does the storage
                        // permission step run.
                        if (canWriteSettings())
                            startRingtoneRequest(1, position);
                        else
                            startWriteSettingsRequest(1, position);
                    }

                    break;
                case 2:
                    if (contextNotificationEnabled)
                    {
                        if (canWriteSettings())
                            startRingtoneRequest(2, position);
                        else
                            startWriteSettingsRequest(2, position);
                    }

                    break;
                case 3:
                    if (contextAlarmEnabled)
                    {
                        if (canWriteSettings())
                            startRingtoneRequest(3, position);
                        else
                            startWriteSettingsRequest(3, position);
                    }

                    break;
                case 4:
                    if (contextShareEnabled)
                    {
                        Intent intent = null;

                            if (playlist != null)
                            {
                                final AudioItem item = playlist.getItem(position);

                                if (item != null)
                                {
                                    String subItemText = describeItem(item);

                                    // An item with neither title nor URL still shares something:
                                    // the listening_to text with the theme name.
                                    if (subItemText.length() == 0)
                                        subItemText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, subItemText);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;
                case 6:
                    {
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(position);

                            if (item != null) {
                                item.type.isLiveStream();
                                pendingTrackItem = item;
                                // Showing dialog 3 triggers onPrepareDialog, which starts the
                                // fetch for pendingTrackItem.
                                showDialog(3);
                            }
                        }
                    }

                    break;
                case 11:
                    {
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(position);

                            if (item != null) {
                                // Case 11 passes true as the last download argument, and AUTOPLAY
                                // true in the fallback intent used when no cache service is bound.
                                // Case 12 below passes false in both places. Live streams and
                                // items that cannot be cached are skipped.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    if (audioCacheService != null)
                                        audioCacheService.download(item.url, false, true);
                                    else {
                                        final Intent cacheIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                                        cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                        startService(cacheIntent);
                                    }

                                    String label = getEventName();
                                    String category = getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }

                    break;
                case 12:
                    {
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(position);

                            if (item != null) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    if (audioCacheService != null)
                                        audioCacheService.download(item.url, false, false);
                                    else {
                                        final Intent cacheIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                                        cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }

                    break;
                case 13:
                    {
                        if (playlist != null && audioCacheService != null) {
                            final AudioItem item = playlist.getItem(position);

                            if (item != null) {
                                audioCacheService.cancelDownload(item.url);
                            }
                        }
                    }

                    break;
                case 14:
                    {
                        playTrackAt(position);
                        String label = getEventName();
                        String category = getActivityTitleForAnalytics();
                    }

                    break;
                case 15:
                    {
                        playTrackAt(position);
                        String label = getEventName();
                        String category = getActivityTitleForAnalytics();
                    }

                    break;
                case 16:
                    {
                        if (audioService != null && playlist != null) {
                            boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

                            // Pause and stop act only when this playlist is playing and the chosen
                            // row is its current track; other rows do nothing.
                            if (playingPlaylist && playlist.isCurrentIndex(position))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }

                    break;
                case 17:
                    {
                        if (audioService != null && playlist != null) {
                            boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

                            if (playingPlaylist && playlist.isCurrentIndex(position))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }

                    break;
                case 18:
                    {
                        if (audioService != null && playlist != null) {
                            boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                            boolean updated = false;

                            if (playingPlaylist && playlist.isCurrentIndex(position))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                // For the current track both the player and the stored cache
                                // progress go back to 0. For any other row only the cache progress
                                // is reset, and only when the cache service is bound.
                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getUri(position), 0);

                                updated = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                updated = true;
                            }

                            if (updated)
                            {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19:
                    {
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(position);

                            if (item != null) {
                                if (audioCacheService != null)
                                    audioCacheService.deleteItem(item.url);
                                else {
                                    final Intent cacheIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
            }
        }
        else
            handled = super.onContextItemSelected(menuItem);

        return handled;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by startWriteSettingsRequest. If
        // writing is now allowed and a request is pending, the chain continues with the storage
        // permission; otherwise the request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    startRingtoneRequest(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 match startRingtoneRequest, and a grant runs setAsSound with the stored
     * position. The pending request is cleared afterwards whatever the outcome, including for
     * codes passed to the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override protected String getActivityTitleForAnalytics()
    {
            return getString(R.string.Audio163067_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
            return "Audio";
    }

    @Override protected boolean isToolbarEnabled()
    {
            return true;
    }

    /**
     * The parent counts as reachable only when the shared checker reports the "material" parent
     * reachable from this activity.
     */
    @Override protected boolean isParentReachable()
    {
            return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isDetailActivity()
    {
            return false;
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
            return false;
    }

    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Id 2 is the track-info dialog built around trackInfoView, and both OK and cancel clear
     * showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the running
     * fetch and removes the dialog, so it is rebuilt next time. Other ids go to the superclass.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Dialog.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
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
     * Runs before every showing. For id 2 it fills the title, falling back to track_has_no_title,
     * and each optional section. For id 3 it starts the fetch for pendingTrackItem. A live stream
     * uses MetadataFetchTask when isNewHtml says the URL is new, and otherwise shows empty
     * metadata at once. An asset goes through an AssetFileDescriptor, and any other item uses
     * RemoteMetadataTask. Results come back through the listener objects.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
        if (id == 2)
        {
            // The views are filled only when the dialog is meant to be showing and has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;
                View headingView;
                View lineView;

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        view.setText(trackInfoTitle);
                    else
                        view.setText(getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // scrolling earlier would be clamped to the empty content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        }
		else if (id == 3)
        {
            final AudioItem trackItem = pendingTrackItem;
			
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
                    if (isNewHtml(trackItem.url)) {
                        pendingTrackItem = trackItem;
                        final Audio163067MetadataDownloadListener task = new Audio163067MetadataDownloadListener(this, trackItem);
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(task);
                        pendingTask = fetchTask;
                        String[] params = new String[1];
                        params[0] = trackItem.url;
                        fetchTask.execute(params);
                    } else
                        onTrackInfoLoaded(trackItem, TrackMetadata.empty());
				}
				else
				{
					final Audio163067TrackInfoListener task = new Audio163067TrackInfoListener(this, trackItem);
					
					pendingTrackItem = trackItem;
					
					// Assets live under the playlist folder when one is set. For example, folder
					// "audio" and URL "a.mp3" open "audio/a.mp3", while a null or empty folder
					// uses the URL alone.
					if (trackItem.isAsset())
					{
						final AssetMetadataTask assetTask = new AssetMetadataTask(task);
						pendingTask = assetTask;

						try
						{
							String fromUri = trackItem.url;
                            String audioFolder = playlist != null ? playlist.folder : null;

                            if (audioFolder != null && !"".equals(audioFolder))
                                fromUri = audioFolder + "/" + fromUri;

							final AssetFileDescriptor afd = getAssets().openFd(fromUri);
							assetTask.execute(afd);
						}
						catch (final IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							
							if (handler != null)
								handler.post(new Audio163067ShowTrackInfoRunnable(this, trackItem));
						}
					}
					else
					{
						final RemoteMetadataTask remoteTask = new RemoteMetadataTask(task);
						pendingTask = remoteTask;
						String[] params = new String[1];
						params[0] = trackItem.url;
						remoteTask.execute(params);
					}
				}
			}
			else
			{
				// Dialog 3 shown with no pending item, for example after a restore without one,
				// posts the error runnable instead of fetching.
				if (handler != null)
					handler.post(new Audio163067TrackInfoErrorRunnable(this));
			}
        }
    }

    /**
     * Checks the submenu entries that match the saved modes. Any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and an unknown repeat mode checks "off".
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                int itemId;

                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                final MenuItem shuffleItem = subMenu.findItem(itemId);

                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                int itemId;

                final Playlist.RepeatMode repeatMode = loadRepeatMode();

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
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                final MenuItem shuffleItem = subMenu.findItem(itemId);

                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A background of -1 leaves the controls bar as it is. The foreground goes to
     * applyThemeColors, where -1 means the theme default.
     */
    @Override protected void onToolbarSwatchReady(final int background, final int foreground)
    {
        if (background != -1)
        {
            toolbarColor = background;
            LinearLayout layout;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foreground);
    }

    /**
     * Inflates the music-controls stub, wires the buttons, sets up the list and restores saved
     * state. If the manager is not already loading or expanding, an expandable source loads the
     * saved playlist, and any other source is built at once from the resource arrays and shown. If
     * the manager is busy, only the expandable flags are set, and a running expansion shows
     * progress. Results of the manager path arrive in PlaylistManagerReceiver, registered in
     * onStart.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        boolean brandNewInstance;
        final Playlist.PlaylistExpander pe;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio163067_activity_title);

        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout file, which
            // onToolbarSwatchReady later looks up.
            viewStub.setInflatedId(ViewStub.NO_ID);
            final View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list layout must contain R.id.recycler; this and later calls assume a non-null
        // RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);

        brandNewInstance = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
			// Restored so that when the system shows dialog 3 again, onPrepareDialog restarts the
			// fetch for the same item.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null)
    			setTrackTitle(statusText);
    		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            brandNewInstance = true;

		refreshPending = false;

		// Skips a new request while the manager is still working, such as after a rotation, so a
		// second load or expansion is not started.
		if (!Audio163067_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163067_track_types, R.array.Audio163067_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending or open track-info dialog forces a max age of 0; otherwise a saved
                // playlist up to 24 hours (86400000 ms) old is accepted.
                loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0 : 86400000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio163067/playlist_593566_417767_163067";
                pe = expander.fromResources(this, R.array.Audio163067_track_files, R.array.Audio163067_track_titles, R.array.Audio163067_track_descriptions, R.array.Audio163067_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = loadShuffleMode();
                pe.repeatMode = loadRepeatMode();
                pe.className = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            if (brandNewInstance) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163067_track_types, R.array.Audio163067_track_files);
                // Only a fresh instance recomputes these flags; a recreated one keeps the values
                // from its bundle.
                needRefreshAction = playlistExpandable;
            }

            if (Audio163067_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

            // Called with -1 so the theme's toolbar colors apply until a swatch arrives.
            applyThemeColors(-1);
    }

    /**
     * Play hands this playlist to the service and plays its current index (0 when no playlist
     * exists). Pause and stop send the service actions. Previous and next go to the service only
     * when it plays this playlist; otherwise they move this playlist's current index and redraw
     * the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override public void onClick(View view)
    {
        final int id;

        if (view != null)
        {
            id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    final Intent intent;

                    // The playlist is handed over first, so the play action applies the index to
                    // this playlist rather than to whatever the service held.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(intent);
					
					String label = getEventName();
					String category = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                final boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

                if (playingCurrentPlaylist)
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter;

                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                final boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

                if (playingCurrentPlaylist)
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter;

                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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
                final Playlist.RepeatMode repeatMode = loadRepeatMode();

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
                }
            }
        }
    }

    /**
     * Cancels any metadata fetch and drops references. The service binding and receivers were
     * already released in onStop.
     */
    @Override protected void onDestroy()
    {
		super.onDestroy();

		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Saves scroll position and playback state every time the activity leaves the foreground.
     */
    @Override protected void onPause()
    {
            super.onPause();
            savePlaybackState();
            retainingInstance = false;
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description scroll offset is read from the live dialog only while it shows, so a closed
     * dialog stores no offset and a restore starts at 0.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Stop sends the service action, and goto_current_track shows the no_current_track toast.
     * Refresh saves state and starts expansion. The repeat items count as handled only when a
     * playlist exists.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuItemId;
        boolean handled;

        menuItemId = item.getItemId();
        handled = false;

        if (menuItemId == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
        }
        else if (menuItemId == R.id.goto_current_track)
        {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (menuItemId == R.id.share)
        {
            // Share text comes from the service's now-playing text when it has a track, with the
            // URL appended for remote items. Otherwise describeItem on this playlist's current
            // item is used, and the theme name when both are empty.
            String name = "";

            if (audioService != null && audioService.hasTrack()) {
                name = audioService.getNowPlayingText();

                // The no_track placeholder is not shared as a title.
                if (name == null || name.length() <= 0 || name.equals(getString(R.string.no_track)))
                    name = "";
                else
                    name = getString(R.string.listening_to, name);


                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote())
                {
                    if (name.length() > 0)
                        name += " ";
                    name += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    name = describeItem(playlist.getCurrentItem());
            }

            if (name.length() == 0)
                name = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));

            Intent targetIntent = new Intent(Intent.ACTION_SEND);
            targetIntent.setType("text/plain");
            targetIntent.putExtra(Intent.EXTRA_TEXT, name);
            startActivity(targetIntent);
            handled = true;
        }
        else if (menuItemId == R.id.refresh)
        {
            savePlaybackState();
            startPlaylistExpand();
            String label = getEventName();
            String category = getActivityTitleForAnalytics();
            handled = true;
        }
        else if (menuItemId == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (menuItemId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (menuItemId == R.id.repeat_mode_off)
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (menuItemId == R.id.repeat_mode_single)
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (menuItemId == R.id.repeat_mode_all)
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the options menu and keeps the share item as an always-visible action. The refresh
     * item stays only when needRefreshAction is set, in which case any progress requested before
     * the menu existed is shown now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;
        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
     * Expands the refresh item's action view as a progress indicator. Before the menu exists it
     * only records the request for onCreateOptionsMenu.
     */
    final private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the progress if the menu exists and drops any deferred request, so a later menu
     * creation does not show it.
     */
    final private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Runs only for expandable playlists. It reads the manager's last status: EXPANDED runs
     * expansion again, SAVED reloads with a 24-hour max age, and any other status does nothing.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
		{
            AdManager.refresh();
            final PlaylistStatus status = Audio163067_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000);
            }
		}
    }

    /**
     * Binds to the service with the START action unless a bind is already in place or pending, and
     * registers each receiver once. updateSeekBar then uses whatever service reference is still
     * held, and the connection callback refreshes it again.
     */
    @Override protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, setRingtoneFilter);
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistReceiverFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163067.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, playlistReceiverFilter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It also
     * cancels the cache task, unbinds, leaves the time visible and unregisters all three
     * receivers.
     */
    @Override protected void onStop()
    {
		super.onStop();

		if (playlistExpandable && !Audio163067_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts the blinking again when paused.
        if (blinkTimer != null)
            blinkTimer.stop();

        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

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

        // Cached views are dropped, so they are looked up again and the next updateSeekBar
        // rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

}
