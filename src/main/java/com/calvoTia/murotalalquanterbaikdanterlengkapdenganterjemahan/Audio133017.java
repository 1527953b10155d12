/*
 * Shows one audio playlist and drives a bound player service that does the playback. onCreate
 * either builds the playlist straight from the resource arrays or starts a load through the
 * playlist manager service. The manager's broadcasts, handled by PlaylistManagerReceiver, then
 * replace the playlist field, hand it to the player service and refresh the RecyclerView. onStart
 * binds the player service and registers the three receivers, and onStop unbinds and unregisters
 * them, so service callbacks and broadcasts arrive only between those calls. Shuffle and repeat
 * modes live in shared preferences and are copied onto both the activity's playlist and the
 * service's. Setting a ringtone, notification or alarm sound passes through write-settings and
 * storage permission steps, with the request code and track index parked in two fields until the
 * result comes back.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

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
import android.graphics.Bitmap;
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
 * The activity is its own click listener, playlist item listener and context-menu listener:
 * refreshList passes this for all three adapter callbacks, and onCreate attaches it to each
 * control button it finds.
 */
@SuppressWarnings("unused")
public class Audio133017 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed-dialog id for the finished track info; onPrepareDialog fills the inflated view from
     * the trackInfo* strings each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog id for the indeterminate progress dialog; preparing it is what starts the
     * metadata lookup for gettingTrackInfoItem.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker utils = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The three receivers are non-null only while registered; onStart creates and registers each
     * one when it is null, and onStop unregisters it and nulls it again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and cleared in onStop; when the task runs, its onPostExecute redraws the list only
     * if it changed a cache entry.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll position of its ScrollView.
     */
    private View trackInfoView;
    /**
     * True when the playlist can be expanded, which makes onCreateOptionsMenu keep the refresh
     * item instead of removing it; saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Whether the track arrays call for expansion through the playlist manager; onStop saves the
     * playlist and onRestart reloads or re-expands it only when this is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected and refreshList start track 0. onCreate sets it to false, and
     * nothing in this class sets it to true.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;
    /**
     * The activity's own playlist. It can be a different object from the service's playlist even
     * when matches() reports them equivalent; onServiceConnected adopts the service's object in
     * that case.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle pendingCacheHandle;
    /**
     * Last text passed to setTrackTitle, stored even when the title view is missing, so that
     * onSaveInstanceState can save it and onCreate can restore it.
     */
    private String statusText;
    /**
     * The view fields below are looked up on first use. onStop nulls titleView and seekBar, and
     * playTrack nulls titleView, so that they are fetched again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu runs with needRefresh set; start/stopRefreshAnimation expand
     * or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Texts for the track info dialog. The lookup callbacks fill them, onPrepareDialog shows each
     * section only when its text is non-empty, and all six survive recreation through the saved
     * state.
     */
    @SuppressWarnings("FieldCanBeLocal")
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Obtained from the ServiceBinder in playerConnection; onDestroy nulls it, but onStop and
     * onServiceDisconnected leave it as it is.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from ThemeHelper, and the
     * share actions use its theme name as fallback text.
     */
    int themeIndex = -1;
    /**
     * One toast is kept and reused, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tint until applyThemeColors replaces it; it is left unchanged there when no colour
     * is passed and the theme has no toolbar theme.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * Dominant swatch colour from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and
     * onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info description; saved only while the dialog is showing and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null from the context-menu choice until a lookup
     * callback or cancel clears it, and saved as a Parcelable so onCreate knows a lookup was in
     * progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isDifferentFromLastHtml against a live stream URL; onCreate restores it from
     * saved state and onSaveInstanceState writes it back.
     */
    volatile String lastBad7Html;
    /**
     * Request code of a ringtone action waiting on a permission: 1 ringtone, 2 notification sound,
     * 3 alarm sound, -1 none.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position for that pending action, -1 when none; it is saved under the key
     * "PendingRingtoneType".
     */
    private int pendingTrackIndex = -1;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop knows it must unbind.
     */
    private boolean serviceStartRequested = false;
    private boolean cacheServiceBound;

    /**
     * Flags that gate the context-menu entries and the share action in the options menu; each is
     * read where the matching entry is added and checked again when it is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Visibility that blinkRunnable applies on its next run; it flips on every run.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so the runnables posted from lookup callbacks run
     * on the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection for the player service: it stores the service, refreshes the seek bar and
     * buttons, restarts blinking if paused, and reconciles the service's playlist with this
     * activity's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // onStop stops the blink timer, so a playback that is still paused when the activity
            // comes back needs it started again here.
            if(isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases: a service with no playlist, or an empty one, takes ours without
            // autoplay; a service already holding an equivalent playlist keeps it and this
            // activity adopts that object; a service playing some other playlist is left alone.
            if(playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if(playlist.matches(currentPlaylist)) {
                    // Sharing one object means the current index and playback state the service
                    // changes are the ones the adapter draws.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                if(pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The indicators are read back from preferences rather than from either playlist, so
            // they show the stored choice.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; once connected it asks the service to load this activity's
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestLoad("Audio133017_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cached handle belongs to the lost connection, so it is dropped with it.
            pendingCacheHandle = null;
        }
    };

    /**
     * Builds the "listening to" text for sharing. The title comes first, then whichever of artist,
     * album and year exist, joined by ", " inside one pair of brackets, and then the URL for a
     * remote item. For example, title "Track 1", no artist, album "B" and year "2001" gives "Track
     * 1 (B, 2001)". With no title the URL alone is used, and a null item formats an empty string.
     */
    private String formatItemTitle(AudioItem item) {
        String infoText = "";
        if(item != null) {
            if((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                infoText = item.title;
                if(haveArtist || haveAlbum || haveYear) {
                    infoText += " (";
                    if(haveArtist) {
                        infoText += artist;
                        if(haveAlbum) {
                            infoText += ", " + album;
                        }
                        if(haveYear) {
                            infoText += ", " + year;
                        }
                    } else if(haveAlbum) {
                        infoText += album;
                        if(haveYear) {
                            infoText += ", " + year;
                        }
                    } else if(haveYear) {
                        infoText += year;
                    }

                    infoText += ")";
                }

                // Only remote items get the URL, separated by a single space; local tracks are
                // shared by title alone.
                if(item.isRemote()) {
                    if(infoText.length() > 0) {
                        infoText += " ";
                    }

                    infoText += item.url;
                }
            } else if((item.url != null) && (item.url.length() > 0)) {
                infoText = item.url;
            }
        }

        // The text is always wrapped in the listening_to format string, even when it is empty.
        return getString(R.string.listening_to, infoText);
    }

    /**
     * Stores the code and position first, because the rationale dialog, the system permission
     * prompt and onRequestPermissionsResult all read them back later instead of taking parameters.
     * When the permission is already granted, the action runs at once and the pending values are
     * cleared; otherwise onRequestPermissionsResult finishes the work.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK asks for the permission with the stored code; Cancel and any
                                // other button drop the pending action.
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio133017.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Storage permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // We *can* write to external storage, so start the appropriate method
            switch (requestCode) {
                // Codes 1 to 3 are the same group ids that onCreateContextMenu gives the ringtone,
                // notification and alarm entries.
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the direct run so that a later permission result does not repeat it.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, which it accepts only if
     * no older than expiresAfter milliseconds. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
     * playlist from resources. Callers pass 86400000 ms, which is 24 hours, or 0 from onCreate
     * while track info is showing or pending.
     */
    private void startPlaylistLoad(long expiresAfter) {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.action.LOAD",
                null, this, Audio133017_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio133017_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiresAfter);

        startService(intent);
    }

    /**
     * Finishes a live-stream lookup: it clears the lookup state at once, then posts to the handler
     * the work that swaps the progress dialog for the info dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Null metadata, or the very object TrackMetadata.empty() returns, gives only
                    // the item title and no stream section.
                    if(metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0) {
                            // The song title goes under the item title after a blank line; for
                            // item "Radio X" and song "Y" the title reads "Radio X", an empty
                            // line, then "Y".
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // One line each for online status, current and unique listeners, peak,
                        // maximum and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = ((metadata.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live streams never get artist, album or year, so those sections of the
                    // dialog are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description at the top rather than at a scroll
                    // offset left over from an earlier dialog.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to the active colour and keeps whatever drawable is set;
     * SEQUENTIAL and any other mode reset the shuffle icon and use the inactive colour. A missing
     * view is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Set the shuffle mode
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when SHUFFLE is chosen, then to
     * the service's playlist, then updates the indicator and stores the mode under PLAYLIST_MODE,
     * which loadShuffleMode reads. The toast appears only for a non-empty message: the indicator
     * button passes text and the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the mode on the activity's playlist
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the mode on the service's playlist
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            // Don't shuffle the service's playlist if it is equivalent
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled when this activity has no playlist or when
                // the two differ; an equivalent one only gets the mode set.
                if((playlist != null) ? !servicePlaylist.matches(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode in the preferences
        SharedPreferences preferences = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so an immediate loadShuffleMode already sees the
                // new value.
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Set the repeat mode
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, updates the indicator,
     * and stores the name under REPEAT_MODE for loadRepeatMode; the toast rule is the same as in
     * setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode in the preferences
        SharedPreferences preferences = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which must tell them apart by the which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist, so
     * playback of another playlist still offers play. When both buttons exist, exactly one of them
     * is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean displayPause = (isPlaying && isPlayingCurrentPlaylist());

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if(displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives broadcasts and ignores every one of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Returns true only for a non-null URL that is not equal to lastBad7Html; when lastBad7Html is
     * null, every non-null URL counts as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean result = false;
        if(html != null) {
            if(!html.equals(lastBad7Html)) {
                result = true;
            }
        }

        return result;
    }

    /** Whether the cached file for the given URL exists on disk */
    private boolean cachedFileExists(String url) {
        // Needs a bound cache service and a non-empty URL; the path on disk comes from the cache
        // service's mapping for that URL.
        return (audioCacheService != null) && (url != null) && (url.length() > 0) &&
                new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Parks the action like ensureStoragePermission, then on OK opens the system screen for this
     * package's write-settings permission with request code 50. onActivityResult checks the
     * permission again on return and resumes with ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = position;

        // Pop up a dialog asking the user to grant the permission
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Take the user to the settings screen to grant permission.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Creates the toast once with empty text and replaces the text on each call; empty or null
     * messages are ignored.
     */
    private void showToast(String message) {
        if((message != null) && (message.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Toggles the current-time view on every run; blinkTimer calls it repeatedly while started.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

    /**
     * Started when playback is paused: from onServiceConnected, from the Paused state broadcast,
     * and after a playlist load.
     */
    private void startBlinking() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Leaves the time visible after stopping, so the blink never leaves it hidden. It does
     * nothing, the timer included, while currentTimeView has not been looked up, so onStop also
     * stops the timer directly.
     */
    private void stopBlinking() {
        if((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With -1, the active colour comes from the primary colour of the toolbar theme when one is
     * set; any other value is used as given. The inactive colour is derived from the active one
     * through the toolbar theme, or equals it when there is none. Play, pause, previous, next and
     * the time and title texts take the active colour, and the shuffle and repeat indicators the
     * inactive one until update*Indicator recolours them.
     */
    private void applyThemeColors(int toolbarColor) {
        if(toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeIconColor = toolbarColor;
        }

        inactiveIconColor = this.activeIconColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveIconColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeIconColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setTextColor(this.activeIconColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(this.activeIconColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio when the type is a ringtone. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * its own long toast; an out-of-range index is reported as an item that could not be read.
     */
    private void setRingtoneFromItem(int index, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // getRingtoneTypeName accepts only the three RingtoneManager types used
                        // here and throws for anything else.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Launch a service to set this item as the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage. Tell the user to enable it.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and ignores the text when the layout has no total-time view.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current in this playlist, then plays it through the service: the service
     * gets this playlist without autoplay and a play intent carrying TRACK_INDEX. The item is read
     * from the adapter, so the adapter must already be set; nothing is played without it or
     * without a service reference, though the index has already been moved. When unbound, the same
     * intent also binds the service, and the seek bar refreshes on connect.
     */
    private void playTrack(final int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
                startService(intent);

                // updateSeekBar fetches the now-playing text only when titleView is null, so
                // clearing it makes the next refresh show the new track's title.
                titleView = null;

                // Bind to the service if it is not bound yet
                if(!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio133017_activity_title);
    }

    /**
     * Localised name of a RingtoneManager type for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text still survives
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /** Begins the process of expanding the playlist */
    private void expandPlaylist() {
        // The expander carries only the id, the stored modes and the class name; the track arrays
        // travel as resource ids in the intent, so the manager does the expansion. It saves to the
        // JSON file afterwards and broadcasts PLAYLIST_EXPANDED or ERROR. The refresh animation
        // started here stops on either of those broadcasts or in onStop.
        Intent intent =
                new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio133017_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio133017/playlist_593566_417767_133017";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.className = getClass().getName();

        // The playlist is handed over through a static setter on the manager, so it must be set
        // before startService runs the manager.
        Audio133017_PlaylistManager.setPlaylist(playlistExpander.build());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio133017_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio133017_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio133017_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio133017_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio133017_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /** Hands the playlist to the playlist manager and saves it */
    private void savePlaylist() {
        // Uses the same static handoff as expandPlaylist: the playlist is set before the service
        // starts. The PLAYLIST_SAVED reply is ignored by the receiver.
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.action.SAVE",
                null, this, Audio133017_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio133017_playlist.json");
        Audio133017_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }


    // PlaylistAdapter.PlaylistItemListener

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if(position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // PlaylistAdapter.ContextMenuListener

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action (6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and its item id is the row position; onContextItemSelected decodes both.
        // A valid index whose item is null gets a generic header and no track info entry.
        if((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                // Set the context menu title to the track title
                menu.setHeaderTitle(item.title);
                // Track info is always first
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                // Set the context menu title to a generic "Audio track"
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Each option is enabled separately
            if(ringtoneMenuEnabled) {
                // The ringtone entry appears only when hasTelephony reports a phone radio,
                // matching the check in setRingtoneFromItem.
                if(hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return utils.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // AndromoActivity

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, and then takes one of three routes to
     * the playlist: load a saved one, build one from resources, or wait for a load already in
     * progress. Colours start from the theme until onToolbarSwatchReady supplies a swatch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio133017_activity_title);

        // Inflate the music controls
        {
            // The stub is given the controls layout and NO_ID as inflated id, so the inflated root
            // keeps its own id; onToolbarSwatchReady looks the controls up by R.id.music_controls.
            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // Initialize the playlist
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Attach listeners to the play and pause buttons
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Attach listeners to the buttons
        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip a relayout of itself when only the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already set, so the theme is resolved only once for this instance.
        if(themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeId(this);
        }

        // True when a lookup was running or the info dialog was up at save time; it makes the
        // playlist load use a max age of 0 instead of 24 hours.
        boolean trackInfoPending;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (gettingTrackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once instead of waiting for a service broadcast.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            // The track index was saved under this key, so it is read back from it.
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        } else {
            trackInfoPending = false;
        }

        // Keeps onServiceConnected and refreshList from starting track 0 on their own.
        pendingPlaylistRefresh = false;

        // Check whether the playlist manager is currently loading the playlist
        if(!Audio133017_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded from the saved JSON, and a failed load falls
            // through to expansion through PlaylistManagerReceiver; a plain playlist is built here
            // from the four arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio133017_track_types,
                    R.array.Audio133017_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is showing or pending.
                startPlaylistLoad(((!showingTrackInfo) && (!trackInfoPending)) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio133017/playlist_593566_417767_133017";
                expander = expander.fromResources(this,
                        R.array.Audio133017_track_files, R.array.Audio133017_track_titles,
                        R.array.Audio133017_track_descriptions, R.array.Audio133017_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();

                // Built synchronously, so refreshList can install the adapter straight away.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The playlist is currently being loaded
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio133017_track_types,
                        R.array.Audio133017_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh progress again when the running job is an expansion.
            if(Audio133017_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ads
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the theme colours are used until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and playback index; refreshList reads listIndex back to
        // restore the scroll.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup so that its callback does not show a dialog for a destroyed
        // activity; unbinding happens earlier, in onStop.
        super.onDestroy();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onStart() {
        // Binds the player service with a START action and player type 0, registers the three
        // receivers, and refreshes the seek bar from the service reference currently held.
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the player service if we need to
        if((!serviceBound) && (!serviceStartRequested)) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            // The default category is added so broadcasts sent with it still match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);  // To receive broadcasts
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);  // To receive broadcasts
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);  // To receive broadcasts
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving it, then releases
        // everything onStart set up.
        super.onStop();

        // If we aren't in the process of saving the playlist, save it now
        if(playlistExpandable) {
            if(!Audio133017_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if(cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinds after a requested but not yet connected bind as well, since bindService
        // registered the connection either way.
        if(serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink timer is stopped with the screen. onServiceConnected starts it again after
        // the next bind if playback is still paused.
        stopBlinking();
        if(blinkTimer != null) {
            blinkTimer.stop();
        }

        // Dropping the cached views makes the next use look them up again; seekBar being null also
        // stops progressUpdater from rescheduling itself.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back by onCreate.
        super.onSaveInstanceState(outState);

        if(gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing; otherwise the key is
        // absent and onCreate uses 0.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the title text
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionCode", pendingPermissionCode);
        outState.putInt("PendingRingtoneType", pendingTrackIndex);
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, refreshes ads and picks up the manager's last state:
        // EXPANDED expands again and SAVED reloads with a 24 hour max age; any other status does
        // nothing.
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio133017_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. The result code is not consulted; the
        // permission is checked again directly.
        switch(requestCode) {
            case 50: {
                if(canWriteSettings()) {
                    // Try again now
                    if((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                        ensureStoragePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    // Permission not granted. Clear the pending code.
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1–3 match those passed to ensureStoragePermission, which also stored
        // pendingTrackIndex.
        switch(requestCode) {
            case 1:
                if((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those handed to the superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries to match the stored modes; any shuffle mode other than
        // SEQUENTIAL checks the "on" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem submenuItem = submenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int idToFind;
                // OFF and any unknown value check the "off" entry.
                switch(mode) {
                    case OFF:
                    default:
                        idToFind = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToFind = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToFind = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(idToFind);
                if(submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater menuInflater = getMenuInflater();
        // The share item becomes a permanent action with its own icon, and the refresh item is
        // kept only when needRefresh is set.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareOptionEnabled) {
            // Show the share menu as an action
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the share menu
            menu.removeItem(R.id.share);
        }

        // Start the animation if necessary
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed is started now that the item can be
            // found.
            if(progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Delete the refresh menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's own overload with two extra arguments.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means handled here; false passes the item on to the superclass.
        boolean result = true;
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            // Expand the playlist
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Prefers the service's now-playing text, unless it is the no_track placeholder, and
        // appends the URL for a remote current item. Without a service track it formats this
        // playlist's current item, and as a last resort it shares the theme name.
        case R.id.share: {
            String message = "";
            if((audioService != null) && audioService.hasTrack()) {
                // Start with the title of the track
                String title = audioService.getNowPlayingText();
                if((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if((audioItem != null) && (audioItem.isRemote())) {
                    if(message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.url;
                }
            } else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem audioItem = playlist.getCurrentItem();
                message = formatItemTitle(audioItem);
            }
            if(message.length() == 0) {
                message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(intent);
            break;
        }

        // Stop
        case R.id.stop:
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Repeat mode
        case R.id.repeat_mode_off:
            // The repeat entries count as handled only when a playlist exists.
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;

        // Shuffle mode
        case R.id.shuffle_mode_off:
            // result stays false after handling, so the superclass also sees the shuffle entries.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;

        default:
            result = false;
            break;
        }

        return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id carries the row position; item id -1
        // goes straight to the superclass.
        boolean result = true;

        // The group identifies the action and the item id is the track position
        int position = item.getItemId();
        if(position == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                case 1: // Ringtone
                    // The write-settings permission is checked before storage; without it the
                    // request detours through the settings screen, and onActivityResult resumes
                    // from there.
                    if(ringtoneMenuEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // Share
                    if(shareMenuEnabled) {
                        Intent intent = null;
                        // Shares the same formatItemTitle text as the options-menu share, falling
                        // back to the theme name.
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null) {
                                String message = formatItemTitle(audioItem);
                                if(message.length() == 0) {
                                    message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track info
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            // Showing the progress dialog makes onPrepareDialog start the lookup
                            // for this item.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads through the bound cache service when there is one, and otherwise by an
                // intent to that service with AUTOPLAY true; live streams and items that cannot be
                // cached are skipped.
                case 11: // Download and play
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the download-and-play case, but with autoplay off in both paths.
                case 12: // Download only
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; there is no intent fallback here.
                case 13: // Cancel the download
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 14: // Play downloaded
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Play from cache
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Acts only when the service is playing this activity's playlist and the row is
                // its current index, so other rows and other playlists are untouched.
                case 16: // Pause
                    if((audioService != null) && (playlist != null)) {
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // Stop
                    if((audioService != null) && (playlist != null)) {
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the service's current track it seeks to 0 and resets the cached progress;
                // for any other row only the cached progress is reset, and only when the cache
                // service is bound. The list is redrawn when either happened.
                case 18: // Stop and rewind
                    if((audioService != null) && (playlist != null)) {
                        boolean updated = false;
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if(audioCacheService != null) {
                            // Save the new progress to the cache
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if(updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes through the bound cache service, and otherwise through a DELETE intent
                // to that service.
                case 19: // Delete
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }


    // View.OnClickListener

    @Override
    public void onClick(View view) {
        // Dispatches by view id; the shuffle and repeat indicators act on the stored modes.
        if(view != null) {
            switch(view.getId()) {
                // Audio buttons
                case R.id.play:
                    // Hands this playlist to the service without restoring a saved position and
                    // plays its current index; index 0 is sent when there is no playlist.
                    if(audioService != null) {
                        // Have the player service play this activity's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;  // Don't restore playback position
                        int trackIndex = 0;
                        if(playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        Intent intent =
                                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                                trackIndex);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                                0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this playlist, the step goes to the service;
                    // otherwise only this playlist's current index moves and the list is redrawn
                    // so the selection shows.
                    if(isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if(playlist != null) {
                        // Move the current index in the playlist
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            // Ensure that the list gets redrawn so the change in selection takes effect
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if(playlist != null) {
                        // Move the current index in the playlist
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            // Ensure that the list gets redrawn so the change in selection takes effect
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // The toggle reads the stored mode, not the playlist field, so it agrees with the
                // indicator drawn from preferences.
                case R.id.indicator_shuffle: {
                    // Toggle the shuffle mode
                    Playlist.ShuffleMode mode = loadShuffleMode();
                    if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF; a stored
                // ONE_TRACK, for example, becomes ALL_TRACKS with the "repeating all songs" toast.
                case R.id.indicator_repeat: {
                    // Cycle the repeat mode
                    Playlist.RepeatMode mode = loadRepeatMode();
                    switch(mode) {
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
                    break;
                }
            }
        }
    }

    /**
     * Installs the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position saved by savePlaylistState. When pendingPlaylistRefresh is set, it starts track 0
     * if the service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio133017));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                int firstCompletelyVisibleItemPosition = preferences.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(firstCompletelyVisibleItemPosition);
                }
            }
            if(pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                // Load the playlist into the service
                boolean match = playlist.matches(audioService.getPlaylist());
                boolean playPlaylist = (audioService.isStopped() || (audioService.isPaused() && !match));
                if(playPlaylist) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Enum.valueOf throws IllegalArgumentException for
     * a stored name that matches no constant. The fallback to the playlist, then the service, then
     * OFF applies only when there are no preferences.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else{
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as the default and the same valueOf behaviour
     * on an unknown stored name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else{
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index, in this activity's own preferences.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }

            // Save the preferences
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no separate write-settings grant, so it counts as granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE counts as
        // no phone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(Audio133017.this)
                    .inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both dismiss paths clear the flag, so onSaveInstanceState stops saving
                        // the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        }

        case DIALOG_GET_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the lookup and removes the dialog so that no result opens
                    // the info dialog afterwards.
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. The track info dialog gets its title, falling back to a "no
        // title" text, and each of the artist, album, year, stream and description sections shows
        // its heading, line and text only when its string is non-empty; otherwise all three are
        // hidden.
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case DIALOG_TRACK_INFO:
            if((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null) {
                    if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    // Show the header, the line, and the text
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    // Show the header, the line, and the text
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    // Show the header, the line, and the text
                    if(headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Restore the scroll position once the view is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GET_TRACK_INFO:
            // Starts the lookup that matches the item type: stream metadata for a live stream
            // whose URL differs from lastBad7Html, empty metadata for one that does not, asset
            // metadata for a packaged file, and remote metadata otherwise.
            final AudioItem item = gettingTrackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // It's a live stream. Get the stream metadata
                    if(isDifferentFromLastHtml(item.url)) {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata metadata) {
                                onTrackInfoLoaded(item, metadata);
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.url);
                    } else {
                        onTrackInfoLoaded(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            // A null info means the lookup failed. The progress dialog is simply
                            // closed, with no info dialog.
                            if(info == null) {
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showingTrackInfo = true;
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    if(item.isAsset()) {
                        // It is a local asset file. Read its metadata
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String folder = playlist.folder;
                            // Prefixes the playlist folder: folder "audio" and url "a.mp3" give
                            // "audio/a.mp3"; a null or empty folder leaves "a.mp3".
                            String fullPath = ((folder != null) && !"".equals(folder)) ?
                                    folder + "/" + item.url : item.url;
                            // openFd throws IOException when the asset cannot be opened; the
                            // handler then clears the lookup state, removes the dialog and names
                            // the track in a toast.
                            assetTask.execute(getAssets().openFd(fullPath));
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // Hide the "Getting track info" dialog if there was an error
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Audio133017.this,
                                                getString(R.string.get_track_info_error,
                                                        item.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // It is a remote file
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.url);
                    }
                }
            } else {
                // No item, just hide the dialog
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int backgroundColor) {
        // -1 means no dominant colour, which leaves the controls' background as it is;
        // backgroundColor is passed on as well, and -1 makes applyThemeColors use the theme.
        if(dominantColor != -1) {
            toolbarColor = dominantColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(backgroundColor);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * progressWhenReady so that onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Moves the seek bar and time once a second: it reschedules itself through seekBar while the
     * service is playing, and stops once playback stops or seekBar is nulled. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating while playing
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the seek bar from the background service
     */
    private void updateSeekBar() {
        // Enables the seek bar only while the service is playing this activity's playlist, and
        // sets its maximum, position, times and title from the service's current track. It also
        // starts progressUpdater when playing and updates the play/pause buttons; in every other
        // case the bar is disabled.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if((audioService != null) && isPlayingCurrentPlaylist()) {
                // Enable the seek bar
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    // Set up the seek bar
                    seekBar.setMax(audioService.getDuration());

                    // Get the title if we don't already have it
                    if(titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Initialize the display
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is playing this
                        // playlist; the time text follows the drag in every case.
                        if((fromUser) && (audioService != null)) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Equivalence comes from Playlist.matches, not object identity, so a reloaded copy of the
        // same playlist still counts.
        return ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    /** Hands the new playlist to the player service, keeping the current track if it is still there */
    private void syncServicePlaylist(Playlist newQueue) {
        // A null service or null new playlist does nothing. A service without a playlist simply
        // takes the new one.
        if((audioService != null) && (newQueue != null)) {
            Playlist oldQueue = audioService.getPlaylist();
            if(oldQueue != null) {

                // Only when the service's queue is not this activity's playlist object is the
                // current track worked out again. If that queue does not match the new one either,
                // return early, and the service keeps its own queue untouched.
                if(!oldQueue.equals(playlist)) {
                    if(!oldQueue.matches(newQueue)) {
                        return;
                    }
                    // The old index is kept while it still points at the service's current item;
                    // otherwise the item is searched for in the new queue, first as an item and
                    // then by URL. For example, a current item at old index 3 that sits at index 5
                    // in the new queue makes 5 current.
                    int currentIndex = oldQueue.getCurrentIndex();
                    if((currentIndex == -1) ||
                            !AudioItem.areSame(oldQueue.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentIndex = newQueue.indexOf(currentItem);
                            if(currentIndex == -1) {
                                // No matching item, try the URL
                                currentIndex = newQueue.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found leaves the new queue's own current index as it
                    // is.
                    if(newQueue.isValidIndex(currentIndex)) {
                        newQueue.setCurrentIndex(currentIndex);
                    }
                }

                // Copy over the player state
                newQueue.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newQueue);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions; both are received and dropped.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //noinspection StatementWithEmptyBody
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone has been set
            } //noinspection StatementWithEmptyBody
            else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback does not change these controls.
            String action = intent.getAction();
            // Only follow the player service while it plays our playlist
            if(isPlayingCurrentPlaylist()) {
                if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                    // Preparing and Playing show the pause button, Stopped and Paused the play
                    // button; Paused also starts the blinking time, and the other states stop it.
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no_track
                        // placeholder.
                        if((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar sets the new duration and restarts progressUpdater for the
                        // playing track.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                    }

                    // Redrawn after every state change so that rows can show the playing track's
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the seek bar
                    if(seekBar != null) {
                        int currentPosition =
                                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

                    // Set the status text
                    if((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    } else {
                        if(audioService != null) {
                            if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                    title = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(title);
                } //noinspection StatementWithEmptyBody
                else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do on a track change
                } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // Set the status text to the error message from the audio service
                    String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    // The error text replaces the title.
                    if(message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles manager results: a loaded or expanded playlist replaces the field and is
            // pushed to the service and the list, a failed load triggers expansion, and an
            // expansion error stops the refresh animation.
            String action = intent.getAction();
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: true only when a service
                // exists and its playlist is null or equivalent to ours, that is, the service is
                // idle or playing this screen's list.
                boolean replaceQueue = true;
                if((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    replaceQueue = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands the result over through the same static slot that
                // expandPlaylist and savePlaylist fill.
                Playlist newPlaylist = Audio133017_PlaylistManager.getPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Now save it to its new location just in case
                    savePlaylist();

                    if(replaceQueue) {
                        // replaceQueue is true only with a service present, so audioService is
                        // non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service that is now playing this playlist gets the blinking time
                    // again.
                    if((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist is missing or older than the requested max age, so it is
                // rebuilt from the resource arrays.
                expandPlaylist();
            } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the extra save, since expandPlaylist asked the
                // manager to save after expanding; the refresh animation stops in every case.
                boolean replaceQueue = true;
                if((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    replaceQueue = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio133017_PlaylistManager.getPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if(replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133017.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error stops the refresh animation; other statuses are
                    // ignored.
                    switch(status) {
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

    /**
     * Reconciles the cache entries of the playlist with the files on disk and the player's state,
     * off the main thread. It returns true when any entry changed, so onPostExecute redraws the
     * list.
     */
    final class CacheCheckTask extends AsyncTask<Object, Object, Boolean> {
        Audio133017 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean result;
            // Without a playlist or a bound cache service there is nothing to check and the result
            // is false.
            if((playlist != null) && (audioCacheService != null)) {
                boolean changed = false;
                // cleanup is the cache-enabled setting and prefetch the auto-download setting.
                boolean cleanup = CacheSettings.isCacheEnabled();
                boolean prefetch = CacheSettings.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean matchesService = playlist.matches(audioService.getPlaylist());
                    AudioItem currentPlayerItem;
                    if(matchesService) {
                        currentPlayerItem = audioService.getCurrentItem();
                    } else {
                        // Only used with matchesService, where match is always combined with that
                        // flag, so rows of a different playlist are never treated as the current
                        // track.
                        currentPlayerItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // The loop checks isCancelled on every row so that a cancel from onStop ends
                    // it early.
                    for(int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            boolean match = item.matches(currentPlayerItem);
                            if(audioCacheService.contains(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // Verify that downloaded cache items are still downloaded
                                if(cacheItem.downloaded && !(cleanup && cachedFileExists(url))) {
                                    audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                // With prefetch on, queued entries are downloaded without
                                // autoplay; live streams and items that cannot be cached are
                                // skipped.
                                if(prefetch && (cacheItem.state == CacheItem.CacheState.QUEUED)) {
                                    if(item.isCacheable() && (!item.type.isLiveStream())) {
                                        audioCacheService.download(item.url, false, false);
                                    }
                                } else {
                                    if(((cacheItem.state == CacheItem.CacheState.PLAYING) ||
                                            (cacheItem.state == CacheItem.CacheState.STREAMING)) &&
                                            (!(matchesService && match))) {
                                        // Not the service's current track, so it is no longer playing
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update the state of the current track
                            if(matchesService && match) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags are checked.
                    int count = playlist.size();
                    for(int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            // Verify that downloaded cache items are still downloaded
                            if(audioCacheService.contains(url) && audioCacheService.getItem(url).downloaded &&
                                    !(cleanup && cachedFileExists(url))) {
                                audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }

                result = changed;
            } else {
                result = false;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task, or one that changed nothing, leaves the list alone.
            if((!isCancelled()) && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
