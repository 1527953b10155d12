/*
 * Runs an audio player screen for one fixed playlist. It builds the track list from resource
 * arrays or loads it through a playlist manager service, shows it in a RecyclerView, and sends
 * play, pause, stop, skip and seek requests to a bound AudioService as intents. Broadcast
 * receivers registered in onStart and removed in onStop bring playback changes, playlist load or
 * expand results and ringtone results back to the UI. Shuffle and repeat modes are kept in
 * SharedPreferences, so the menu checks, the indicator icons, the activity's Playlist and the
 * service's Playlist all read one stored value. A per-track context menu can set a ringtone after
 * a write-settings and storage permission chain, share a description, or open a track info dialog
 * that background metadata tasks fill.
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
import android.content.res.AssetManager;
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
 * Handles three kinds of input: onClick for the transport and mode buttons, onItemClick for taps
 * on playlist rows, and onCreateContextMenu for long presses on rows. onContextItemSelected later
 * reads each menu entry's group id as the action and its item id as the row index.
 */
public class Audio162566 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the stored playlist file. The load, expand and save requests to the playlist manager
     * all pass it as the FILENAME extra.
     */
    private static final String PLAYLIST_FILENAME = "Audio162566_playlist.json";
    /**
     * Cache file that AudioCacheServiceConnection asks the cache service to load as soon as it
     * connects.
     */
    private static final String CACHE_FILENAME = "Audio162566_cache.dat";
    /**
     * Id given to every PlaylistExpander built here. It applies both to the list expanded by the
     * manager and to the list built directly from resources.
     */
    private static final String PLAYLIST_ID = "Audio162566/playlist_593566_417767_162566";
    /**
     * SharedPreferences file for the shuffle and repeat modes. The list scroll position and player
     * state are kept apart, in the activity-private file returned by getPreferences.
     */
    private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Keys for the activity-private preferences written by savePosition. refreshList reads
     * AUDIO_LIST_KEY back to restore the scroll position.
     */
    private static final String AUDIO_LIST_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Means "nothing pending" for pendingType and pendingPosition. The service also returns it
     * from getPosition and getDuration when there is no value, and the ViewStub uses it as its
     * inflated id.
     */
    private static final int DEFAULT_INTEGER_PREFERENCE = -1;
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads, so the track info dialog,
     * the refresh spinner and the status text survive recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Permission request codes. Each one is also stored in pendingType, so onActivityResult and
     * onRequestPermissionsResult can tell which ringtone kind to apply.
     */
    private static final int APPLY_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult reacts only to this
     * code.
     */
    private static final int RINGTONE_RESULT = 50;
    /**
     * Ids for the legacy showDialog API. onCreateDialog builds each dialog once; onPrepareDialog
     * runs on every show.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_TRACK_INFO_LOADING = 3;
    private static final String SPACE_STRING = " ";
    /**
     * Equals 24 * 60 * 60 * 1000 = 86,400,000 ms. It is passed as the maximum age when loading the
     * saved playlist in the normal case.
     */
    private static final long A_DAY = 86400000L;

    /**
     * Builds the "listening to" text for the given track.
     * @param item the track to describe
     * @return the text to share
     */
    private String describeItem(AudioItem item) {
        // Builds text such as "Title (Category, Region, Album)", listing only the parts that are
        // present. A title with only an album gives "Title (Album)". Items shared as links get a
        // space and their uri appended. Without a title the uri alone is used, and a null item
        // gives "". A non-empty result is wrapped in the listening_to string.
        String text = "";
        StringBuilder sb = null;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String category = item.artist;
                String region = item.year;
                String album = item.album;
                boolean hasCategory = (category != null && category.length() > 0);
                boolean hasRegion = (region != null && region.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                if (hasCategory || hasRegion || hasAlbum) {
                    sb = new StringBuilder(text);
                    sb.append(" (");
                    // Each part after the first adds its own ", " before it. A category and an
                    // album with no region therefore give "Title (Category, Album)" with no empty
                    // slot.
                    if (hasCategory) {
                        sb.append(category);
                        if (hasRegion) {
                            sb.append(", ");
                            sb.append(region);
                        }
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                    } else if (hasRegion) {
                        sb.append(region);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                    } else if (hasAlbum)
                        sb.append(album);
                    sb.append(")");
                    text = sb.toString();
                }
                // Only the titled branch checks isRemote. Without a title the uri alone already
                // becomes the text.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text = text + SPACE_STRING;
                    text = text + item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                    text = item.url;
                else
                    text = "";
            }
        }
        // An empty result stays "" and is not wrapped. Callers test for length 0 and then use the
        // theme name as a fallback.
        String activityName = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return activityName;
    }

    /**
     * Stores type and position first, so the rationale dialog and onRequestPermissionsResult can
     * still act on the request after the user responds. When storage access is already granted, it
     * applies the ringtone at once and clears both values.
     */
    private void requestStoragePermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat
                .checkSelfPermission(Audio162566.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Shows an explanation before asking again when the platform says the user denied once
            // before. Both buttons share the same listener and are told apart by the which
            // argument.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = DEFAULT_INTEGER_PREFERENCE;
                                        pendingPosition = DEFAULT_INTEGER_PREFERENCE;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingType as the request code. Here it equals
                                        // type, so onRequestPermissionsResult picks the matching
                                        // ringtone kind.
                                        ActivityCompat.requestPermissions(Audio162566.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        pendingType = DEFAULT_INTEGER_PREFERENCE;
                                        pendingPosition = DEFAULT_INTEGER_PREFERENCE;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = DEFAULT_INTEGER_PREFERENCE;
                                pendingPosition = DEFAULT_INTEGER_PREFERENCE;
                            }
                        });
            } else {
                // Without a rationale the request goes out directly. The result comes back in
                // onRequestPermissionsResult under the same type code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // A type other than the three request codes sets nothing, but the pending values are
            // still cleared below.
            switch (type) {
                case APPLY_PERMISSION_REQUEST:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = DEFAULT_INTEGER_PREFERENCE;
            pendingPosition = DEFAULT_INTEGER_PREFERENCE;
        }
    }

    /**
     * Like it says, this loads the playlist in a service
     */
    private void loadPlaylist(long maximumAgeMillisecs) {
        // Sends a LOAD request to the playlist manager service. The answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate
        // passes 0 or A_DAY as the maximum age; onRestart passes A_DAY.
        Intent intentPlaylist = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.action.LOAD", null,
                this, Audio162566_PlaylistManager.class);
        intentPlaylist.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intentPlaylist.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillisecs);
        startService(intentPlaylist);
    }

    /**
     * Shows track information on the main thread, if mainHandler is available.
     * @param item the AudioItem whose information is to be shown
     * @param metadata the result from fetching the metadata
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Clears the loader and the pending item right away. onSaveInstanceState then stops saving
        // a pending fetch, and the cancel listener of the loading dialog finds no task to cancel.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            // Posts the dialog work to mainHandler. That handler was created with the activity, so
            // removeDialog and showDialog run on its thread whatever thread delivered the
            // metadata.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_TRACK_INFO_LOADING);
                    // Compares with TrackMetadata.empty() by reference. Only null or that exact
                    // instance takes the plain branch, which shows the item title and no stream
                    // details.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With item title "Radio" and song "News", the title becomes "Radio", two
                        // line separators, then "News". The dialog shows the song on its own line
                        // after a blank one.
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate. Each comes
                        // from a formatted string resource.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + separator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always blanked here. onPrepareDialog hides a
                    // section when its string is empty, so only the title, stream and description
                    // sections can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is saved in instance state. After rotation, onCreate sees it and
                    // reloads the playlist with a maximum age of 0.
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    // Stores the url of a live stream whose fetch returned the empty instance.
                    // hasNewHtml then returns false for that url, so the next info request for it
                    // skips fetching and shows the dialog at once.
                    if (item.type.isLiveStream() && metadata == TrackMetadata.empty())
                        lastHtml = item.url;
                }
            });
        }
    }

    /**
     * Applies the mode to both lists that may be playing. The service list is reshuffled only when
     * hasSameOrder says it does not already match the activity list that was just shuffled, so a
     * list the two share is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                    serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Stores the enum name, which loadShuffleMode turns back with valueOf. commit writes
        // synchronously, so the next read of the mode, even in the same click, sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // The options menu passes null to stay silent. The shuffle button passes a message, which
        // is shown as a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE tints the button with the active themeColor. Any other mode restores the plain
     * shuffle icon and uses the dimmer controlTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SHUFFLE:
                    ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the active themeColor with their own icons. OFF, or any other
     * value, keeps the plain repeat icon with controlTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first and then to the activity's playlist. Both stay in step
     * even when they are different Playlist objects.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one listener, told apart by BUTTON_POSITIVE and BUTTON_NEGATIVE. Back or
     * an outside touch goes to cancelListener, so every way of closing the dialog reaches a
     * handler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when playback is running and the service holds this screen's
     * playlist. Another playlist playing in the background leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url never counts as new. Any url that differs from lastHtml does, including the first
     * request when lastHtml is still null.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Keeps one Toast and only changes its text, so quick repeated mode changes update the same
     * toast instead of building a new one each time.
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
     * The write-settings permission cannot be requested with a runtime dialog; the user must grant
     * it on a system screen. The result arrives in onActivityResult under RINGTONE_RESULT, which
     * then continues with the storage check using the saved pendingType and pendingPosition.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = DEFAULT_INTEGER_PREFERENCE;
                                pendingPosition = DEFAULT_INTEGER_PREFERENCE;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intentSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app's package,
                                // not the general list of apps.
                                intentSettings.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(intentSettings, RINGTONE_RESULT);
                                break;
                            default:
                                pendingType = DEFAULT_INTEGER_PREFERENCE;
                                pendingPosition = DEFAULT_INTEGER_PREFERENCE;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = DEFAULT_INTEGER_PREFERENCE;
                        pendingPosition = DEFAULT_INTEGER_PREFERENCE;
                    }
                });
    }

    /**
     * Gets a handle to the view and sets the total time display
     */
    private void setTotalTimeText(String totalTimeText) {
        // Looks up the view once and caches it. onStop clears the other cached views but not this
        // one.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * A textColor of -1 means the swatch gave no color, so the color is taken from the toolbar
     * theme. If that theme is also missing, themeColor keeps the value it already had.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        } else {
            themeColor = textColor;
        }
        // controlTint starts equal to themeColor. It is replaced by the theme's inactive variant
        // when a toolbar theme exists, and inactive shuffle and repeat icons use it.
        controlTint = themeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            controlTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        ImageView playIV = (ImageView) findViewById(R.id.play);
        if (playIV != null)
            playIV.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIV = (ImageView) findViewById(R.id.pause);
        if (pauseIV != null)
            pauseIV.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(themeColor);
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null)
            time_current.setTextColor(themeColor);
        ImageView prevIV = (ImageView) findViewById(R.id.prev);
        if (prevIV != null)
            prevIV.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIV = (ImageView) findViewById(R.id.next);
        if (nextIV != null)
            nextIV.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIV = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIV != null)
            shuffleIV.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatIV = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIV != null)
            repeatIV.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null)
            time_total.setTextColor(themeColor);
    }

    /**
     * Set the selected track as a ringtone, notification or alarm sound
     * @param position index of the track to be set.
     */
    private void setAsRingtone(int position, final int type) {
        // Check if external storage is available
        String extStatus = Environment.getExternalStorageState();
        // Checks in this order: storage mounted, playlist loaded, index valid, track not a live
        // stream, and telephony present for the ringtone type. Each failure shows a toast and
        // stops.
        boolean extAvailable = Environment.MEDIA_MOUNTED.equals(extStatus);
        if (extAvailable) {
            final AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                else
                    item = null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSetTypeName throws for any type other than the three RingtoneManager
                        // constants. Every caller here passes one of those constants.
                        String errMsg = getString(R.string.unable_to_set_live_stream, getSetTypeName(type));
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Hands the item, the playlist folder and the sound type to
                        // SetRingtoneService. Its RINGTONE_SET or ERROR broadcast goes to
                        // SetRingtoneReceiver.
                        Intent intentSetRingtone = new Intent(this, SetRingtoneService.class);
                        intentSetRingtone.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        intentSetRingtone.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intentSetRingtone.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intentSetRingtone);
                    }
                } else {
                    Toast.makeText(Audio162566.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio162566.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errMsg = getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type));
            Toast.makeText(Audio162566.this, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Plays a track of the playlist.
     * @param trackNumber the index of the track in the playlist.
     */
    private void playTrackAt(int trackNumber) {
        // The local variable hides the field and stays null when no playlist is loaded. In that
        // case the service below is given a null playlist.
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackNumber);
            playlist = this.playlist;
        }
        // The item is read through the adapter, so an index the adapter cannot resolve sends
        // nothing. recyclerView is assumed to be set, as onCreate does.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final AudioItem item = adapter != null
                ? ((PlaylistAdapter) adapter).getItem(trackNumber)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Resets startIndex and autoplay before the intent. The track to play is then
                // chosen only by the TRACK_INDEX extra.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intentPlay = new Intent(audioService.getPlayAction(), null, Audio162566.this,
                        audioService.getClass());
                intentPlay.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackNumber);
                startService(intentPlay);
                // Clearing the cached view makes the next updateSeekBar look it up again and fill
                // it with the service's now-playing text, because it sets the title only while
                // this field is null.
                trackTitleView = null;
                // When not yet bound, binding with the same intent makes onServiceConnected call
                // updateSeekBar later. serviceStarted records that a bind was requested, so
                // onStart does not bind again and onStop still unbinds.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intentPlay, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Returns the analytics event name for this activity type.
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Gets the cache service instance from the binder's reference, marks it bound and loads
     * CACHE_FILENAME. On disconnect it clears the bound flag and cacheHolder, but the cacheService
     * field keeps its last value.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Get the bound cache service instance from the binder
            cacheService = (AudioCacheService)
                    ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Load the cache file.
            cacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }

    }
    /**
     * Turns a RingtoneManager type into the readable name used in error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getSetTypeName(int type) {
        String name;
        switch(type) {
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
     * Sets the track title in the GUI
     */
    private void setTrackTitle(String trackTitle) {
        // statusText keeps the last shown text. onSaveInstanceState saves it, and the Stopped
        // handling compares it with the no_track string.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Expands the playlist in the PlaylistManager service using a PlaylistExpander.
     */
    private void expandPlaylist() {
        // Builds a template playlist with the persisted modes and hands it to the manager through
        // a static setter before the intent starts. The intent passes the resource array ids for
        // files, titles, descriptions and types. The reply is a PLAYLIST_EXPANDED broadcast, which
        // also hides the spinner shown here.
        Intent intentPlaylist = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio162566_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio162566_PlaylistManager.setPlaylist(expander.build());
        intentPlaylist.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio162566_track_files);
        intentPlaylist.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio162566_track_titles);
        intentPlaylist.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio162566_track_descriptions);
        intentPlaylist.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio162566_track_types);
        intentPlaylist.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the expanded list under PLAYLIST_FILENAME. The expanded branch
        // of PlaylistManagerReceiver therefore does not call savePlaylist, while the loaded branch
        // does.
        intentPlaylist.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentPlaylist);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and then only swaps its playlist, so the RecyclerView
     * keeps its adapter instance. The scroll position comes from the index savePosition stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162566));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt(AUDIO_LIST_KEY, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            // A pending sync starts track 0 only when the service is stopped, or is paused on some
            // other list. A paused list that matches this one is left alone.
            if (pendingSync && playlist != null && audioService != null) {
                boolean isThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThis)) {
                    playTrackAt(0);
                }
                pendingSync = false;
            }
        }
    }

    /**
     * Reads the stored name, with OFF as the default when no key exists. valueOf throws
     * IllegalArgumentException for a name that is not a constant, and never returns null. The
     * fallback below is reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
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
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default. The playlist and service
     * fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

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
     * Save current position in List and position in the player State if the latter is available
     */
    private void savePosition() {
        // Stores the first fully visible row. The layout manager returns NO_POSITION, which is -1,
        // when no row is fully visible, for example with an empty list; that case is stored as 0.
        // It also stores the playback state name and the current index when a playlist exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(AUDIO_LIST_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist matches this one. Most UI
     * updates and all receiver handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Write-settings access became a separate runtime permission in API 23 (M). Earlier releases
     * grant it with the install, so they return true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio, as on wifi-only tablets. The ringtone
     * menu entry is then hidden and setAsRingtone refuses. A missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu has run. Until then the flag is set,
     * and onCreateOptionsMenu shows the spinner once the item is there.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Lets the service take over the given playlist, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Lets the service adopt a freshly loaded playlist while keeping its current track. If the
        // service holds a different list that does not match the loaded one, it returns without
        // handing anything over. If the service has no playlist, the loaded list is handed over as
        // is.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's own playlist object, index
                // recovery is skipped and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int ndx = servicePlaylist.getCurrentIndex();
                    // The service index is used only while it still points at the item being
                    // played. Example: the service is at index 3 but the reloaded list has a track
                    // inserted, so the item at 3 differs; the current item is found at 4 and the
                    // loaded list's index becomes 4.
                    if (ndx == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(ndx), audioService.getCurrentItem())
                            ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            ndx = loadedPlaylist.indexOf(currentItem);
                            // Falls back to matching by uri when the item itself is not found. If
                            // both lookups fail, ndx stays -1 and isValidIndex leaves the loaded
                            // index unchanged.
                            if (ndx == -1)
                                ndx = loadedPlaylist.indexOfUri(currentItem.url);
                        } else {
                            ndx = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(ndx))
                        loadedPlaylist.setCurrentIndex(ndx);
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Update seek bar position, max, and event listener;
     * also show duration and play/pause state.
     */
    private void updateSeekBar() {
        // Looks up the seek bar again on every call, because onStop clears it. The bar stays
        // disabled unless the service plays this playlist, so a drag cannot move another list's
        // track.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        int position=0, duration=0;
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when the cached view was
                    // cleared, as playTrackAt and onStop do. Otherwise broadcasts keep it current.
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    position = audioService.getPosition();
                    // The service reports -1 when it has no position, and the label then reads
                    // "0:00". The duration below is handled the same way for the total label.
                    if (position != Audio162566.DEFAULT_INTEGER_PREFERENCE) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != Audio162566.DEFAULT_INTEGER_PREFERENCE) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second seekUpdater loop only while playing. The loop
                        // keeps posting itself and stops once isPlaying turns false.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only changes made by the user are handled. Progress set from code does
                        // not seek again. The time label follows the drag even when the service no
                        // longer plays this list.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /** Saves this playlist in the PlaylistManager service. */
    private void savePlaylist() {
        // Hands the current playlist to the manager through a static setter before the SAVE intent
        // starts the service. The manager answers with PLAYLIST_SAVED, which the receiver ignores.
        Intent intentPlaylist = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.action.SAVE", null,
                this, Audio162566_PlaylistManager.class);
        intentPlaylist.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio162566_PlaylistManager.setPlaylist(playlist);
        startService(intentPlaylist);
    }

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, read just before saving state and applied again after the
     * dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog. showTrackInfo sets it and onSaveInstanceState saves it, so
     * the dialog can be redrawn after rotation without fetching again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. The context menu's group 6 sets it and the loading
     * dialog's onPrepareDialog reads it. It is saved in instance state, so a fetch cut short by
     * rotation starts again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task. The loading dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Url of the last live stream that returned empty metadata. It is volatile because
     * showTrackInfo's posted runnable writes it while onPrepareDialog reads it through hasNewHtml.
     */
    volatile String lastHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It decides
     * whether onCreate loads asynchronously, whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean pendingSync;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is wanted before the refresh menu item exists. onCreateOptionsMenu
     * applies it.
     */
    private boolean showRefreshProgress;
    /**
     * Keeps the refresh item in the menu. onCreateOptionsMenu removes the item when this is false.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list shown on screen. onServiceConnected can replace it with the service's own instance
     * when they match, so later changes affect both at once.
     */
    private Playlist playlist;
    private CacheHandle cacheHolder;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private int toolbarColor;
    /**
     * Set by playerConnection when the service connects and cleared in onDestroy. Every use checks
     * it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceConnection cacheConnection = new AudioCacheServiceConnection();
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Theme id, taken from ThemeHelper in onCreate when still -1. It supplies the theme name used
     * in share text when no track can be described.
     */
    int listeningCategory = -1;
    /**
     * Ringtone request that is still waiting for a permission, as a request code and row index. -1
     * in both means none. Both are saved across recreation.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    private Toast toast = null;
    /**
     * Placeholder color until applyToolbarColors replaces it in onCreate.
     */
    private int themeColor = -536870913;
    private int controlTint = -536870913;
    /**
     * serviceBound is true only while connected. serviceStarted is true from the bind request on,
     * so onStart does not bind twice and onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Gates for the context menu entries. The same flags are checked again when an entry is
     * chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareButtonVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created during construction, so its runnables run on the activity's main thread.
     */
    private final Handler mainHandler = new Handler();
    private String statusText;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Adopts the service once bound. An empty service list gets the activity's playlist. A service
     * list that matches the activity's replaces it, and the adapter is switched to that same
     * object, so the screen and the service share one list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Get the bound audio service instance from the binder
            audioService = (AudioService)
                    ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Restarts the blinking time label when the connection finds this list already paused,
            // for example after rotating during a pause.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                if (pendingSync) {
                    playTrackAt(0);
                    pendingSync = false;
                }
            }
            // Indicators are set from the persisted modes and not from either list, so all three
            // stay consistent.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Blinks the current time display while playback is paused
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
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
                }
            }
    );

    /**
     * Moves the seek bar and time label from the service position, then posts itself again one
     * second later while playing. The loop therefore ends by itself once playback stops or pauses.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != Audio162566.DEFAULT_INTEGER_PREFERENCE) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Called when a track in the list is clicked.
     * @param sel index of the clicked track
     */
    @Override
    public void onItemClick(int sel) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (sel >= 0) {
            playTrackAt(sel);
            Audio162566.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu of a track in the list.
     * @param menu the menu to fill
     * @param sel index of the track
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int sel) {
        // Each entry uses the group id to say which action it is and the row index as its item id.
        // onContextItemSelected reads both back. The track info entry, group 6, is added only when
        // the row resolves to an item.
        if (playlist != null && playlist.isValidIndex(sel)) {
            AudioItem item = playlist.getItem(sel);
            if (item !=  null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, sel, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtone is offered only on devices with a phone radio, matching the check in
            // setAsRingtone.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, sel, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, sel, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, sel, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, sel, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162566_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker with the "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // After the user comes back from the write-settings screen, a granted permission continues
        // the saved request through the storage check. A refusal drops the saved request.
        switch (requestCode) {
            case RINGTONE_RESULT:
                if (canWriteSettings()) {
                    if (pendingType != DEFAULT_INTEGER_PREFERENCE && pendingPosition != DEFAULT_INTEGER_PREFERENCE) {
                        requestStoragePermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = DEFAULT_INTEGER_PREFERENCE;
                    pendingPosition = DEFAULT_INTEGER_PREFERENCE;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id, i;
            id = v.getId();
            // Play hands the service this playlist and starts its current track, or track 0 when
            // no playlist exists, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    i = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intentPlay = new Intent(audioService.getPlayAction(), null, Audio162566.this,
                            audioService.getClass());
                    intentPlay.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", i);
                    intentPlay.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(intentPlay);
                    Audio162566.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intentPause = new Intent(audioService.getPauseAction(), null,
                            Audio162566.this,
                            audioService.getClass());
                    startService(intentPause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null)  {
                    Intent intentStop = new Intent(audioService.getStopAction(), null,
                            Audio162566.this,
                            audioService.getClass());
                    startService(intentStop);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it is asked to skip. Otherwise only the local
                // current index moves and the list is redrawn, so the highlighted row changes
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intentPrevious = new Intent(audioService.getPreviousAction(), null,
                            Audio162566.this,
                            audioService.getClass());
                    startService(intentPrevious);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio162566.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intentNext = new Intent(audioService.getNextAction(), null,
                            Audio162566.this,
                            audioService.getClass());
                    startService(intentNext);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio162566.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode and not the
                // playlist's field.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles through the repeat modes: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again. Each step shows its own toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int itemId = menuItem.getItemId();
        // An item id of -1 means the entry is not tied to a row, so it goes to the superclass.
        // Otherwise the group id chooses the action. Groups without a case also go to the
        // superclass.
        if (itemId != DEFAULT_INTEGER_PREFERENCE) {
            Intent intent;
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm follow the same chain. Without write-settings
                // access the system screen comes first, and onActivityResult then continues with
                // requestStoragePermission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(APPLY_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(APPLY_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Shares the row's description, or "listening to" plus the theme
                                // name when describeItem returns an empty string.
                                String trackName = describeItem(audioItem);
                                if (trackName.length() == 0)
                                    trackName = getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(this, listeningCategory));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only stores the item and shows the loading dialog. onPrepareDialog
                            // for that dialog starts the matching metadata task.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_ID_TRACK_INFO_LOADING);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Goes through the bound cache service when available. Otherwise it
                            // starts the cache service with a DOWNLOAD intent that carries the
                            // same uri and autoplay flag. Group 11 plays after download; group 12
                            // only downloads.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intentDownloadPlay = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intentDownloadPlay.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intentDownloadPlay.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(intentDownloadPlay);
                            }
                            Audio162566.getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intentDownload = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intentDownload.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intentDownload.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                startService(intentDownload);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    Audio162566.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    Audio162566.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, and stop below, act only when the service plays this list and the
                        // chosen row is its current track.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    Audio162566.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    Audio162566.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean redrawAdapter = false;
                        // Rewinding the current track seeks the service to 0 and resets the stored
                        // cache progress. For any other row only the cache progress is reset, and
                        // the list is redrawn only when a cache service could do it.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            redrawAdapter = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                redrawAdapter = true;
                            }
                        }
                        if (redrawAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletes the cached copy through the bound service, or by starting
                            // the cache service with a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intentDelete = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intentDelete.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(intentDelete);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio162566_activity_title);

        // Inflates the control bar into the stub. An inflated id of -1, View.NO_ID, keeps the id
        // given in the layout file.
        ViewStub infoStub = (ViewStub) findViewById(R.id.music_controls);
        if (infoStub != null) {
            infoStub.setLayoutResource(R.layout.music_controls);
            infoStub.setInflatedId(DEFAULT_INTEGER_PREFERENCE);
            View view = infoStub.inflate();
            if (view == null) {
                infoStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);
        // The RecyclerView is used without a null check here and in playTrackAt, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listeningCategory == -1)
            listeningCategory = ThemeHelper.getThemeId(this);
        boolean needLoading = false;
        // Restores the dialog and refresh state. needLoading becomes true when the info dialog was
        // open or a fetch was pending, so the playlist is then reloaded with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            needLoading = showingTrackInfo;
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem)
                    savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            needLoading |= (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            pendingType = savedInstanceState.getInt("PendingType", DEFAULT_INTEGER_PREFERENCE);
            pendingPosition = savedInstanceState.getInt("PendingPosition", DEFAULT_INTEGER_PREFERENCE);
        }
        pendingSync = false;

        // Starts a load only when the manager is not already loading. An expandable playlist loads
        // asynchronously; otherwise the playlist is built directly from the resource arrays and
        // shown at once.
        if (!Audio162566_PlaylistManager.isLoading(this)) {
            // Only try to load or create if not actively loading already
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio162566_track_types,
                    R.array.Audio162566_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is normally A_DAY. It drops to 0 when the track info dialog was
                // showing or a fetch was pending, as set from the restored bundle above.
                long maximumAgeMillisecs = showingTrackInfo ? 0 : A_DAY;
                if (showingTrackInfo || needLoading) {
                    maximumAgeMillisecs = 0;
                }
                loadPlaylist(maximumAgeMillisecs);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio162566_track_files,
                        R.array.Audio162566_track_titles,
                        R.array.Audio162566_track_descriptions,
                        R.array.Audio162566_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While a load is running, the expandable flag is computed again only on a fresh
            // start, because a restored bundle already holds it. An ongoing expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio162566_track_types,
                        R.array.Audio162566_track_files);
            }
            if (Audio162566_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        // Passing -1 takes colors from the toolbar theme. onToolbarSwatchReady may replace them
        // later with swatch colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Closing the info dialog with OK or by cancelling clears showingTrackInfo, so it is not
        // restored after rotation.
        if (id == DIALOG_ID_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            Dialog alert = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            return alert;
        } else if (id == DIALOG_ID_TRACK_INFO_LOADING) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner stops a running fetch and removes the dialog, so the next
            // request builds a new one. If no task is running, nothing is done.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_ID_TRACK_INFO_LOADING);
                    }
                }
            }
            );
            return progressDialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Pins the share item to the toolbar with its icon when sharing is visible. Otherwise the
        // item is removed.
        if (shareButtonVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested earlier
        // through showRefreshProgress is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            // Saves the scroll position before expanding, so refreshList can scroll back once the
            // expanded list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                Audio162566.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
            {
                Intent intentShare = null;
                String trackName = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // and adds the url of a remote current item. Without a track in the service, it
                // describes the playlist's current item instead.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem podcast = audioService.getCurrentItem();
                    if (podcast != null && podcast.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += SPACE_STRING;
                        }
                        trackName += podcast.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    trackName = describeItem(selectedItem);
                }
                if (trackName.length() == 0)
                    trackName = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, listeningCategory));
                intentShare = new Intent(android.content.Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                startActivity(intentShare);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intentStop = new Intent(audioService.getStopAction(), null, Audio162566.this,
                            audioService.getClass());
                    startService(intentStop);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives the item
            // after the mode changes.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The repeat entries change the mode only when a playlist is loaded. Otherwise handled
            // stays false and the superclass receives the item.
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state every time the screen leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            // Each optional section, made of a heading, a line and a text, is visible only when
            // its string is non-empty. The title always shows, with the track_has_no_title text as
            // a fallback.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }
                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View divider2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.album_heading);
                divider2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.year_heading);
                divider2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.description_heading);
                divider2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (divider2 != null)
                        divider2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text. Otherwise scrollTo would act on old or unmeasured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (divider2 != null)
                        divider2.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_TRACK_INFO_LOADING) {
            // Chooses how to fetch. A live stream with a new url gets a MetadataFetchTask; a
            // repeated url shows the dialog at once. An asset gets an AssetMetadataTask and any
            // other track a RemoteMetadataTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.DownloadListener taskInfo = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(taskInfo);
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[] {item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener taskInfo = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    if (item.isAsset()) {
                        // Local file (asset)
                        AssetMetadataTask assetTask = new AssetMetadataTask(taskInfo);
                        trackInfoLoader = assetTask;
                        try {
                            AssetManager am = getAssets();
                            String assetFile = item.url;
                            String dir = playlist != null ? playlist.folder : null;
                            // The asset path gets the playlist folder as a prefix. Folder "audio"
                            // and url "a.mp3" open "audio/a.mp3"; a null or empty folder uses the
                            // url alone.
                            if (dir != null && !"".equals(dir))
                                assetFile = dir + "/" + assetFile;
                            AssetFileDescriptor afd = am.openFd(assetFile);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_TRACK_INFO_LOADING);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(taskInfo);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[] {item.url});
                    }
                }
            } else {
                // With no item to fetch, such as when the dialog is shown again after its state
                // was lost, the spinner is only removed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_TRACK_INFO_LOADING);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens, so
        // changes made with the toolbar buttons appear there too.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem childItem = shuffleMenu.findItem(
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem childItem = repeatMenu.findItem(id);
                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            // When the request is cancelled, grantResults is empty, so the length test keeps the
            // first element from being read. Every path clears the pending values afterwards.
            case APPLY_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = DEFAULT_INTEGER_PREFERENCE;
        pendingPosition = DEFAULT_INTEGER_PREFERENCE;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads only expandable playlists. An EXPANDED status asks for a new expansion, and a
        // SAVED one loads the file with a maximum age of one day. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio162566_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(A_DAY);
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
        // Marks that the instance is being kept across a configuration change. onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Reads the live scroll offset just before saving, so onPrepareDialog can scroll back to
        // it after rotation.
        if (showingTrackInfo && trackInfoView != null) {
            // Get scroll position to show after rotation
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, showRefreshProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
        savedInstanceState.putInt("PendingType", pendingType);
        savedInstanceState.putInt("PendingPosition", pendingPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // Bind to the audio service
        if (!(serviceBound || serviceStarted)) {
            serviceStarted = true;
            Intent intentStart = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null,
                    this, AudioService.class);
            intentStart.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intentStart, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field to null, so each onStart registers again.
        if (audioReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, filter);
        }
        // Updates the seek bar now in case the service was already bound. Otherwise
        // onServiceConnected does it later.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving, so a save in progress
        // is not started twice.
        if (playlistExpandable && !Audio162566_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Unregister broadcast receivers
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
        // Drops cached views, so updateSeekBar and setTrackTitle look them up and refill them on
        // the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color, and the control bar keeps its own background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files and
     * with the player. The activity field must be set before execute, because doInBackground reads
     * it without a check. The result is a Boolean telling onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio162566 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                AudioCacheService cacheService = activity.cacheService;
                boolean enableAutoDelete = CacheSettings.isCacheEnabled();
                boolean enableAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another list is playing, currentItem is the empty item. isThisItem is
                    // only acted on together with isThisPlaylist, so no item of this list takes a
                    // playing state.
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Update the cache state of every track; make sure downloaded files really exist
                    int size = activity.playlist.size();
                    // Checks isCancelled on each iteration, so cancelling from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isThisItem = item.matches(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists =
                                            enableAutoDelete &&
                                            cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(cacheService.getFilePath(uri)).exists();
                                    if (!exists) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                boolean isQueued = status == CacheItem.CacheState.QUEUED;
                                boolean isPlaying = status == CacheItem.CacheState.PLAYING;
                                boolean isStreaming = status == CacheItem.CacheState.STREAMING;
                                // With auto-download enabled, queued cacheable items that are not
                                // live streams are downloaded. Items marked PLAYING or STREAMING
                                // that are not the service's current track in this list are reset
                                // to STOPPED.
                                if (enableAutoDownload && isQueued) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.download(item.url, false, false);
                                        }
                                    }
                                } else if (isPlaying || isStreaming) {
                                    if (!isThisPlaylist || !isThisItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused. A stopped service leaves its state as it was.
                            if (isThisPlaylist && isThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Sync cache with files when the audio service is not bound
                    int size = activity.playlist.size();
                    // Without a bound service, only the downloaded flags are checked, and no
                    // playing state is changed.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists =
                                            enableAutoDelete &&
                                                    cacheService != null &&
                                                    uri != null && uri.length() > 0 &&
                                                    new File(cacheService.getFilePath(uri)).exists();
                                    if (!exists) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // Redraws the list only when the task was not cancelled and some record changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles responses from the AudioService
     * and updates the user interface accordingly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast unless the service is playing this screen's playlist, so a
            // list playing elsewhere does not change these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track. A non-empty text that arrives
                    // while the service is stopped blanks the title, unless no_track is already
                    // shown. Example: a stopped service sends "Track 1" while the title reads
                    // "Track 1", and the title becomes "".
                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // valueOf requires the STATE extra to name a PlaybackState constant. A null or
                    // unknown name throws.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            // Preparing already shows the pause button and resets the time to
                            // "0:00" before playback begins. It stops any blinking left over from
                            // a pause.
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar sets the bar's maximum from the new duration and
                            // restarts the one-second update loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Clears the title after a stop unless it already reads no_track.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;
                    }
                    // Redraws the rows after each state change, so the row state for each track
                    // refreshes.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Receiver for AudioCacheService broadcasts; currently ignores them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }
        }

    }
    /*
     * Handles playlist manager responses
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager replies. Loaded and expanded lists replace the current one and
         * keep the stored modes. A list that was not loaded is expanded from resources. An
         * ERROR_EXPANDING error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = null;
            PlaylistStatus playlistStatus;
            String action = intent.getAction();
            boolean loaded = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean notLoaded = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean expanded = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean saved = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean error = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162566.PlaylistManager.broadcast.ERROR".equals(action);
            if (loaded) {
                // play is decided before the playlist is replaced. It is true when the service has
                // no list or matches the old one, and then the service is given the new list
                // below.
                boolean play = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences before the swap and written onto the loaded
                // list, so the stored choice overrides whatever modes the loaded list carried.
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio162566_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saves the loaded list again after the persisted modes and the synced index
                    // have been applied.
                    savePlaylist();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restarts the blinking label when the reloaded list turns out to be the one
                    // paused in the service.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            if (blinker != null)
                                blinker.start();
                    }
                }
            } else if (notLoaded) {
                expandPlaylist();
            } else if (expanded) {
                boolean play = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio162566_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner shown by expandPlaylist is hidden once the expansion result arrives.
                hideRefreshAction();
            } else if (!saved && error) {
                status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                    // other value. Only ERROR_EXPANDING changes the UI.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
}
