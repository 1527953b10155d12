/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService by sending it start intents. The playlist is either
 * built straight from resource arrays or loaded, expanded and saved by
 * Audio162571_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new list, a
 * hand-over to the service and a list refresh. AudioServiceReceiver keeps the seek bar, times,
 * title and play/pause buttons in step with state broadcasts, but only while the service plays a
 * list that matches this one. Shuffle and repeat choices live in a shared preferences file and are
 * pushed to both the local and the service playlist. A per-track context menu can set a track as
 * ringtone, notification or alarm sound once the write-settings and storage permissions are
 * granted, share it, or show an info dialog filled by asynchronous metadata tasks. onStart binds
 * the service and registers the receivers, and onStop undoes both.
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
 * The activity is its own click listener for the control buttons, and refreshList hands it to the
 * PlaylistAdapter as the item and context-menu listener, so row taps arrive in onItemClick and
 * long presses in onCreateContextMenu.
 */
public class Audio162571 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {

    // Options
    private static boolean sPlaybackAllowed = true;
    /**
     * Still -1 until onCreate resolves it through ThemeHelper. The name of this theme is the
     * fallback share text when a share body would otherwise be empty.
     */
    int themeId = -1;

    // Request codes for asynchronous permission results
    private int pendingRequestCode = -1;
    /**
     * These four codes do three jobs. They are the context menu group ids, the value kept in
     * pendingRequestCode, and the request code passed to requestPermissions. That last use is how
     * onRequestPermissionsResult knows which sound type was wanted.
     */
    private final static int RINGTONE_PERMISSION_REQUEST = 1;
    private final static int NOTIFICATION_PERMISSION_REQUEST = 2;
    private final static int ALARM_PERMISSION_REQUEST = 3;
    private final static int OTHER_PERMISSION_REQUEST = 4;
    /**
     * Activity-result code for the system write-settings screen. Only onActivityResult reads it.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Despite its name, this holds the playlist position of the track that is waiting for
     * permission. setAsSound and requestWriteSettings store their track argument here, and
     * setRingtoneFromTrack later reads it as the index. -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and only its text is replaced, so quick repeated mode changes reuse the
     * same toast with new text.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop or a late title broadcast should blank the title.
     */
    private String statusText;
    // Theme
    private int toolbarColor;
    /**
     * Tint for enabled controls. The default is replaced by applyToolbarColors, which onCreate
     * calls with -1.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. When the toolbar theme
     * attribute resolves, ThemeUtils derives it from activeColor.
     */
    private int inactiveColor = 0xdfffffff;


    /**
     * True from the moment bindService is called until onStop unbinds. This stops onStart from
     * binding a second time while a connection is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set by audioConnection. When it is false, playTrackAt binds with its play intent instead of
     * only refreshing the seek bar.
     */
    private boolean serviceBound;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be set after onServiceDisconnected or onStop.
     */
    private AudioService audioService;

    /**
     * When true, the next onServiceConnected or refreshList starts track 0 and then clears the
     * flag. onCreate sets it to false.
     */
    private boolean needsPlaylistReload;

    private boolean cacheBound;

    /**
     * The list the screen shows. onServiceConnected may replace it with the service's own instance
     * when the two match, after which both fields refer to the same object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheController;

    // Receiver for playback status updates. Used to keep the UI up to date.
    private AudioServiceReceiver audioReceiver;
    /**
     * onStart creates and registers each of the three receivers only when it is null, and onStop
     * unregisters and nulls them. So each receiver is registered at most once while the activity
     * is started.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags decide which entries onCreateContextMenu adds and whether onCreateOptionsMenu
     * keeps the share item. onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Created together with the activity, so it posts to the main looper. showTrackInfo and the
     * asset-error path use it to move view work off task callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Found in onCreateOptionsMenu only when needsRefresh is true. It is null otherwise, and also
     * before the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed. onCreateOptionsMenu replays
     * it.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. It mirrors playlistExpandable when it is
     * computed.
     */
    private boolean needsRefresh;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand. That
     * turns on loading, saving and refreshing through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Info dialog
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * True while the info dialog is meant to be open. It is saved with the instance state so a
     * recreated activity resumes the flow, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The inflated info layout. onPrepareDialog fills it, and onSaveInstanceState reads the scroll
     * offset from it.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved and restored so a rotation keeps the
     * reader's place.
     */
    int trackInfoScrollY;
    /**
     * Texts copied into the dialog by onPrepareDialog. Apart from the title, each one hides its
     * whole section when it is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // ProgressDialog when fetching remote metadata
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * The track whose info is being fetched. onPrepareDialog reads it for the progress dialog, and
     * it is saved as a Parcelable so the fetch can start again after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoLoadTask;
    /**
     * URL of the last live stream whose metadata fetch failed. The task's error callback writes
     * it, which is why it is volatile, and hasNewHtml checks it to avoid fetching that stream
     * again.
     */
    volatile String lastBadHtml;

    /**
     * Cached title view. Setting it to null makes updateSeekBar rewrite the title from the
     * service.
     */
    private TextView trackTitleView;
    /**
     * Cached seek bar. onStop nulls it, and that also ends the progressUpdater chain.
     */
    private SeekBar seekBar;



    /**
     * Below API 23 there is no per-app write-settings grant, so the result stays true. From API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean isAllowed = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isAllowed = Settings.System.canWrite(this);
        }
        return isAllowed;
    }

    /**
     * Builds the "listening to" text: the title, then the non-empty artist, album and year in
     * brackets, then the uri for remote items. For example, title "Song", artist "Band" and year
     * "1999" give "Song (Band, 1999)". Without a title only the uri is used, and a null item gives
     * an empty part. A non-empty result passes through the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String played;
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    played = title + " (";
                    if(hasArtist) {
                        played += artist;
                        if(hasAlbum) {
                            played += ", " + album;
                        }
                        if(hasYear) {
                            played += ", " + year;
                        }
                    } else if(hasAlbum) {
                        // Example without an artist: title "Song", album "Best" and year "2001"
                        // take this branch and give "Song (Best, 2001)".
                        played += album;
                        if(hasYear) {
                            played += ", " + year;
                        }
                    } else if(hasYear) {
                        played += year;
                    }
                    played += ")";
                } else {
                    played = title;
                }
                // Remote items always get their URL appended after a space. A remote item titled
                // Song therefore becomes Song, a space, then its URL. Local items show only the
                // text.
                if(item.isRemote()) {
                    if(played.length() > 0) {
                        played += " ";
                    }
                    played += item.url;
                }
            } else {
                // An untitled item falls back to its bare URL and skips the bracket.
                String uri = item.url;
                if(uri != null && uri.length() > 0) {
                    played = item.url;
                } else {
                    played = "";
                }
            }
        } else {
            played = "";
        }
        // Only non-empty text is wrapped in listening_to. Callers test for an empty result to pick
        // their own default.
        String display = played.length() > 0 ? getString(R.string.listening_to, played) : "";

        return display;
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Asks the user, through showConfirmDialog, to open the system write-settings screen. The
     * request is remembered first, so onActivityResult can continue with setAsSound when the user
     * comes back with the permission.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Save the details of what we were doing when we asked for permission so
        // we can pick up where we left off if permission is granted.
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the system screen at this app's own
                                // toggle.
                                intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                // The answer arrives in onActivityResult under
                                // WRITE_SETTINGS_REQUEST.
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            // Cancel, or any button other than OK, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back behaves like Cancel.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                    }
        );
    }

    /**
     * The result code is not used. The permission is read again with canWriteSettings, and a
     * request is resumed only if both a code and a track are still pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if(canWriteSettings()) {
                    // Returned from Write System Settings Request
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        // setAsSound stores the pair again and may then ask for storage permission
                        // before the sound is set.
                        setAsSound(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    // Without the grant the pending request is forgotten, so a later grant from
                    // elsewhere does not trigger it.
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        // Every request code, WRITE_SETTINGS_REQUEST included, is also passed on to the
        // superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty text shows nothing. Otherwise the cached toast is created once and reused with
     * the new text.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A drawableColor of -1 means take the primary color of the toolbar theme; any other value is
     * used as is. The inactive tint is then derived from the active one when the toolbar theme
     * attribute resolves, and otherwise equals it. Transport buttons, the title and both time
     * labels get the active tint. The shuffle and repeat indicators start with the inactive tint
     * until their update methods set it per mode.
     */
    private void applyToolbarColors(int drawableColor) {

        if (drawableColor == -1) {

            /* use theme default for background of the drawables */
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = drawableColor;
        }
        // Starts equal to activeColor, so a theme without toolbar_theme leaves the two tints the
        // same.
        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon in
     * the active tint. ALL_TRACKS shows the plain icon in the active tint. Any other value is
     * drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS differs from OFF only by its tint, since both use the same drawable.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Applies the mode to the service's playlist, the local playlist and the indicator. It then
     * stores the enum name under REPEAT_MODE, where getRepeatMode reads it back, so the preference
     * is the value every later click and menu trusts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notify) {

        if(audioService != null) {
            // Set repeat mode in playlist maintained by service
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // This private preferences file is shared by setPlaylistMode and both mode getters. commit
        // writes synchronously, so a getRepeatMode call right after sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so they change the mode without a toast.
        if(notify != null && notify.length() > 0) {
            showToast(notify);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the inactive tint. SHUFFLE only switches the tint to
     * active and keeps whichever drawable is showing.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageView playlistMode = (ImageView) findViewById(R.id.indicator_shuffle);
        if(playlistMode != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    playlistMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playlistMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    playlistMode.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    playlistMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playlistMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each one when
     * shuffle is turned on. It then updates the indicator, stores the name under PLAYLIST_MODE and
     * shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String notify) {

        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Randomize order if need be
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // A service list that matches the local one is not shuffled again, because
            // onServiceConnected can make both fields refer to one object. A different service
            // list, or any list when there is no local one, is shuffled on its own.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Randomize order if need be
                if(playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(notify != null && notify.length() > 0) {
            showToast(notify);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener pl,
                                   DialogInterface.OnCancelListener cl) {

        new AlertDialog.Builder(Audio162571.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, pl)
                .setNegativeButton(android.R.string.cancel, pl)
                .setOnCancelListener(cl)
                .create()
                .show();
    }

    /**
     * Turns a RingtoneManager type into its display label for messages. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int sound) {
        String name;
        switch(sound) {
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
                throw new IllegalArgumentException("Invalid type: " + sound);
        }
        return name;
    }


    /**
     * Marks the position as current, hands the whole playlist to the service and starts it with a
     * play intent that carries the position as TRACK_INDEX. It needs recyclerView from onCreate.
     * Nothing happens if the adapter has no item at that position or there is no service.
     */
    private void playTrackAt(int position) {

        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                // startIndex and auto-play are reset to these same values wherever this activity
                // hands the service a playlist.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Force title to be reset
                trackTitleView = null;
                // trackTitleView was just dropped, so the next updateSeekBar writes the service's
                // now-playing text. If not yet bound, the bind carries the play intent and
                // onServiceConnected refreshes the bar. If already bound, the bar is refreshed at
                // once.
                if (!serviceBound) {
                    // Bind service to ourself, passing along the play intent.
                    serviceBindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Connection for AudioService. On connect it stores the service, refreshes the seek bar and
     * then reconciles playlists: an empty service receives this list, a matching service list
     * replaces the local one and goes to the adapter, and a service playing some other list is
     * left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Stored first, so the calls below, through isPlayingThisPlaylist, can see the
            // service.
            Audio162571.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service stops the blink timer that state broadcasts may have started.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinkTask != null) {
                    blinkTask.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A size of zero counts as empty, so a service holding no tracks receives this
                // list too.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, so hand it this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Take over the service's playlist.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter must be pointed at the adopted list so its rows follow the
                    // service's instance.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs after the reconciliation, so playTrackAt hands over the settled list.
                if(needsPlaylistReload) {
                    playTrackAt(0);
                    needsPlaylistReload = false;
                }
            }

            // The indicators follow the stored preferences, not the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it keeps the service and asks it to load its
     * index file. On disconnect it clears the bound flag and the controller.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio162571.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio162571.this.cacheBound = true;
            cacheService.requestLoad("Audio162571_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio162571.this.cacheBound = false;
            Audio162571.this.cacheController = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The layout set as content view here holds the music_controls stub and the recycler that
     * onCreate looks up after super.onCreate.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162571_activity_title);
    }
    @Override protected boolean isDetailActivity() { return false; }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Always yields audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /** Short-lived timer that blinks the time text
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        private boolean blinkOn = false;
        @Override
        public void run() {
            // Each tick flips the current-time label. The first tick hides it because blinkOn
            // starts false, the next shows it, and so on. Nothing happens until currentTimeView
            // has been looked up.
            if (Audio162571.this.currentTimeView != null) {
                if(blinkOn) {
                    Audio162571.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio162571.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = blinkOn ? false : true;
            }
        }
    });

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with material as the argument.
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Rotation of the default display when onCreate ran; -1 if no display was returned.
     */
    private int displayRotation = -1;

    private AudioCacheService cacheService;

    /**
     * One checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

    /**
     * Creates the managed dialogs. The info dialog inflates a fresh layout each time it is built
     * and keeps it in trackInfoView for onPrepareDialog; its OK and cancel both clear
     * showingTrackInfo. The loading dialog is an indeterminate spinner whose cancel stops the
     * metadata task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            // Removing rather than dismissing makes the next showDialog build a
                            // new spinner, and onPrepareDialog then starts a fresh fetch.
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                dlg = pd;
                break;
            }
            default: {
                // Unknown ids go to the superclass.
                dlg = super.onCreateDialog(id);
                break;
            }
        }
        return dlg;
    }

    /**
     * End point of every info fetch, successful or not. Task callbacks may call it off the UI
     * thread, so the task fields are cleared at once and all view work is posted to uiHandler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoLoadTask = null;
        pendingInfoItem = null;

        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed first so that only the info dialog remains.
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    // Null, or the shared empty object, means there is no stream metadata: only
                    // the track title is shown and the stream section stays hidden.
                    if(metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        // With a song title, the header spans lines. A station titled Radio
                        // playing Live Set gives Radio, a blank line, then Live Set.
                        if(metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate. They are joined with the
                        // platform line separator.
                        trackInfoShoutcast = (metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + br +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + br +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + br +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top. Only a restore after recreation
                    // uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog for DIALOG_TRACK_INFO, which copies the
                    // fields above into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URL other than the last one whose fetch failed. After a failure on
     * stream A, asking for A again gives false, while asking for B gives true.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * service's playback state. It returns whether any row must be redrawn. All access goes
     * through the activity field, which must be set before execute.
     */
    final private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio162571 activity;
        @Override
        protected Boolean doInBackground(Void... params) {
            int i;
            AudioItem item;
            boolean needsRefresh = false;
            boolean keepFiles;
            boolean autoDownload;
            String uri;
            CacheItem cacheItem;
            CacheItem.CacheState state;

            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // With the cache disabled, keepFiles is false, so every item marked as downloaded
                // is reset to not downloaded below.
                keepFiles = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {

                    // isPlaying here means the service holds a list matching this one, not that
                    // audio is running. When it is false, rows are compared with AudioItem.empty()
                    // instead of a real current item.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playing;
                    if(isPlaying) {
                        playing = activity.audioService.getCurrentItem();
                    } else {
                        playing = AudioItem.empty();
                    }
                    final int size = activity.playlist.size();
                    // Cancellation is checked on every row, so the cancel in onStop ends the loop
                    // early.
                    for (i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.url;
                            boolean isItemPlaying = item.matches(playing);
                            if (activity.cacheService.contains(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // Resets a record marked as downloaded whose file is missing, and
                                // every such record while caching is off, so the list stops
                                // offering a file that is gone.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepFiles &&
                                            activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(uri))).
                                                    exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needsRefresh = true;
                                    }
                                }

                                state = cacheItem.state;

                                // Queued items start downloading when auto-download is on. Items
                                // that are not cacheable, and live streams, are skipped.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(
                                                item.url, false, false);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still showing PLAYING or STREAMING is set to STOPPED
                                    // unless it is the current item of a service playing this
                                    // list.
                                    if(!isPlaying || !isItemPlaying) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The service's current row takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the row as it is. Each of these writes asks for a
                            // redraw, so every pass during playback triggers one.
                            if(isPlaying) {
                                if(isItemPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            needsRefresh = true;
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                           needsRefresh = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }

                } else { // audioService == null
                    // Without a service, only the missing-file check runs.
                    final int size = activity.playlist.size();
                    for (i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.url;
                            if (activity.cacheService.contains(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepFiles &&
                                            activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(uri))).
                                                    exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
           return new Boolean(needsRefresh);
        }

        /**
         * Runs on the UI thread. The adapter is redrawn only when a change was recorded and the
         * task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean needsRefresh) {
            if (!isCancelled()) {
                if(needsRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Updates the player views from AudioService broadcasts. Every action is ignored unless the
     * service's playlist matches this one, so playback of another list leaves this screen
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if(isPlayingThisPlaylist()) {

                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(intentAction)) {

                    // STATE must be the name of a PlaybackState constant. valueOf throws for any
                    // other value, null included.
                    String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        // On Stopped, progress and time are reset, the play button shows, the
                        // blink restarts with the label visible, and the title is cleared unless
                        // it already reads no track.
                        case Stopped: {

                            // onStop may have dropped the seek bar, so it is looked up again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // On Paused, the play button shows and the blink timer stops.
                        case Paused: {

                            updatePlayPauseButtons(false);

                            if (blinkTask != null) {
                                blinkTask.stop();
                            }
                            break;
                        }
                        // On Preparing, the service's now-playing text, the pause button and a
                        // blinking zero time are shown.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if(blinkTask != null && currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;
                        }
                        // On Playing, the seek bar is refreshed, which also schedules another
                        // progressUpdater tick.
                        case Playing: {
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if(blinkTask != null && currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Update list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the rows so their per-track state follows the
                    // service. This needs recyclerView from onCreate.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // Position updates are dropped while the seek bar is not cached. Otherwise the
                    // value goes to the bar as is and is formatted for the label by TimeFormatter.
                    if (seekBar != null) {

                        int currentPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }

                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    // Empty text shows no_track. A real title that arrives while the service is
                    // stopped is blanked unless the label already reads no_track. So after a stop,
                    // a late title broadcast leaves the title empty instead of showing the old
                    // track.
                    String title = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if(audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if(statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);

                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(intentAction)) {

                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(intentAction)) {
                    // An error message replaces the title. A missing message leaves the title
                    // unchanged.
                    String errorMsg = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current
     * track selected where the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a playlist. Both callers assign the field
        // playlist before calling, so the equals check below compares the service's list with
        // the one being handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // equals means the service already holds this very list, so index mapping is
                // skipped and only the playback state is copied before the hand-over. A different
                // list that does not match is not handed over at all.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at its current item.
                    // Otherwise that item is searched for in the new list, first as an item and
                    // then by URL. If the playing track moved from position 3 to 5 in the reloaded
                    // list, indexOf returns 5 and that becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so its rows show the right
                // state at once.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with the stored modes, sync it to the service and redraw. NOT_LOADED starts an expansion. An
     * ERROR while expanding stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            boolean needsSync;

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                // Decided against the old local list, before it is replaced. There is no hand-over
                // when no service is bound or when the service holds a different non-null list;
                // otherwise the loaded list is handed over below.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    needsSync = false;
                } else {
                    needsSync = true;
                }

                // The stored modes override any modes carried by the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Read through the manager's static accessor. A null result leaves the screen and
                // the service unchanged.
                Playlist loadedPlaylist = Audio162571_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track selected in the new list before the
                    // adapter is refreshed.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // In case it is a new playlist
                    savePlaylist();

                    // A service that had no list, or one that matched the old local list, is given
                    // the new list.
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service stops the blink, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.stop();
                            }
                        }
                    }
                }



            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {

                // No saved list could be used, so the list is rebuilt by expansion.
                expandPlaylist();

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

                // Same hand-over rule as for LOADED. This path does not save, because
                // expandPlaylist already asked the manager to save after expanding.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    needsSync = false;
                } else {
                    needsSync = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio162571_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                collapseRefreshAction();

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // STATUS is a PlaylistStatus name, and valueOf throws on any other text. Only
                // ERROR_EXPANDING acts, by stopping the spinner.
                String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch(statusEnum) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }

            }
        }
    }

    /**
     * Builds the controls and the list, restores saved state, then chooses where the playlist
     * comes from. If the manager is idle, an expandable list is loaded from its saved file and any
     * other list is built at once from resource arrays. If the manager is busy, only flags and the
     * spinner are set, and its broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio162571_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout, which
            // onToolbarSwatchReady looks up as music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls, so they are found only after the stub is
        // inflated.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            // Set button listener
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            // Set button listener
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            // Set button listener
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            // Set button listener
            b.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        boolean restoreFromState;
        // Restored after the controls exist, so setTrackTitle can find the title view.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An open info dialog or an unfinished fetch means the saved state is being resumed.
            restoreFromState = showingTrackInfo || pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The pending permission request survives recreation, so a return from the settings
            // screen still finds it.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        } else {
            restoreFromState = false;
        }
        needsPlaylistReload = false;

        if(!Audio162571_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio162571_track_types,
                    R.array.Audio162571_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                long lifeSpan;
                // Resuming an info dialog passes a maximum age of 0 instead of one day.
                if (showingTrackInfo || restoreFromState) {
                    lifeSpan = 0;
                } else {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                    lifeSpan = 24 * 60 * 60 * 1000;

                }
                loadPlaylist(lifeSpan);
            } else {
                Playlist.PlaylistExpander playlistExpander;

                playlistExpander = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist, so lists built either way carry the same identity.
                playlistExpander.id = "Audio162571/playlist_593566_417767_162571";
                playlistExpander = playlistExpander.fromResources(
                        this,
                        R.array.Audio162571_track_files,
                        R.array.Audio162571_track_titles,
                        R.array.Audio162571_track_descriptions,
                        R.array.Audio162571_track_types
                );
                // The modes come from preferences, as for every other list this activity builds.
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation they were restored above.
            // The chained assignment gives needsRefresh the same value as playlistExpandable.
            if (savedInstanceState == null) {
                needsRefresh =
                        playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio162571_track_types,
                                R.array.Audio162571_track_files);
            }
            // If the menu does not exist yet, expandRefreshAction keeps the request in
            // refreshPending.
            if(Audio162571_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // The volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colors are applied first; onToolbarSwatchReady may apply others later.
        applyToolbarColors(-1);
    }

    /**
     * Looks the seek bar up again and enables it only while the service plays this list. It then
     * sets the maximum to the track duration, writes the title if the cached view was dropped,
     * shows position and total time, starts the one-second progress loop when playing, installs
     * the drag listener and sets the play/pause buttons. With no track loaded, the bar is only
     * reset to 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // May be -1 for live stream
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        // A live stream, reported with -1, shows 0:00 as its total.
                        setTotalTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Each call made while playing posts one more progressUpdater tick, which
                        // then keeps itself going.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set by broadcasts or by the updater
                        // arrives with fromUser false, so it never loops back into seekTo.
                        if(fromUser) {
                            if(audioService != null) {
                                // The time label follows the drag even when the service plays
                                // another list, but the service is asked to seek only for a
                                // matching list.
                                if(isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Once a second while the service plays, copies the position into the bar and the time label
     * and posts itself again. The chain ends when playback stops, the service is gone, or onStop
     * drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {

                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The view is looked up once and then cached. Nothing is written if the layout lacks it.
     */
    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private TextView totalTimeView;
    private TextView currentTimeView;
    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The pause button shows only when playing and the service's list matches this one; otherwise
     * the play button shows. When both buttons exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        isPlaying = isPlaying && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Saves the info dialog flow, the refresh flags, the title and any pending permission request,
     * under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, so onCreate reads null otherwise.
        if(pendingInfoItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the open dialog. When the dialog is not showing, no
        // offset is written.
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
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

        outState.putBoolean(
                "StartProgressWhenActionReady",
                refreshPending);
        outState.putBoolean(
                "NeedRefreshAction",
                needsRefresh);
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);
        outState.putString(
                "StatusText",
                statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable lists are refreshed here. A list left EXPANDED is expanded again, a SAVED
     * one is reloaded with a maximum age of one day, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if(playlistExpandable) {

            // Ads are refreshed only on this path.
            AdManager.refresh();

            PlaylistStatus status = Audio162571_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                // Reload if over 24 hrs old
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and current track each time the activity leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds, unregisters the receivers and drops cached views. onStart reverses each of these
     * steps.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if(playlistExpandable && !Audio162571_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling lets the background loop stop at its next row, and onPostExecute then skips
        // the redraw.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested. Both flags are reset so the next onStart binds again.
        if (serviceBindRequested || serviceBound) {
            // Unbinding whenever a bind was requested also covers a connection that was still
            // pending.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Dropping the seek bar ends progressUpdater, and dropping the title view makes the next
        // updateSeekBar rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears any pending spinner request.
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer and any metadata fetch, and forgets the service so later callbacks
        // see none.
        super.onDestroy();
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    /**
     * Reads the play mode, binds to AudioService unless already bound or binding, registers each
     * of the three receivers once, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind carries the START action with a PLAYER_TYPE of 0.
            Intent startService = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            // The default category is added to each of the three filters.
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

            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
        // On the first start the bind is still pending and audioService is null, so the bar stays
        // disabled until onServiceConnected refreshes it.
        updateSeekBar();
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when it is unset. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fallback order: local playlist, then service, then OFF.
        if(repeatMode == null) {

            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the shuffle mode
     *
     * The shuffle mode will be SEQUENTIAL if it was not set in the shared preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs;

        prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {

            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Routes clicks from the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {
                if(audioService != null) {
                    // Play hands the current list to the service and starts it at the list's
                    // current index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    String eventPrefix = getEventPrefix();
                    String activityTitle = getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                // Pause and stop send their actions to the service whether or not it plays this
                // list.
                if(audioService !=null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {

                // While the service plays this list, previous and next go to the service.
                // Otherwise they move only the local current index and redraw, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Not playing, or playing another list
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Not playing, or playing another list
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // A two-state toggle; each change shows a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String notify = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, notify);
                } else {
                    String notify = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,notify);
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        // Change to REPEAT_ONE
                        String notify = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, notify);
                        break;
                    case ONE_TRACK:
                        // Change to REPEAT_ALL
                        notify = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, notify);
                        break;
                    case ALL_TRACKS:
                        // Change to REPEAT_OFF
                        notify = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, notify);
                        break;
                }

            }
        }
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {

            playTrackAt(position);

            String eventPrefix = getEventPrefix();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the track position and its group id names the action, so
     * onContextItemSelected can act without tracking the pressed row. The ringtone entry appears
     * only on devices with telephony, and the info entry only when the item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_PERMISSION_REQUEST, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                menu.add(NOTIFICATION_PERMISSION_REQUEST, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                menu.add(ALARM_PERMISSION_REQUEST, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                menu.add(OTHER_PERMISSION_REQUEST, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, using the item id as the track position. An item id of -1
     * carries no position and goes to the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        AudioItem audioItem;

        switch (itemId) {
            case -1:
                // No track position attached to this item
                return super.onContextItemSelected(item);
            default:

                boolean writeSettingsPermission;

                switch (groupId) {
                    // Ringtone, notification and alarm follow one pattern. With write-settings
                    // permission they go straight to setAsSound; otherwise they ask for it first
                    // and let onActivityResult resume.
                    case RINGTONE_PERMISSION_REQUEST:
                        if(ringtoneAllowed) {
                            writeSettingsPermission = canWriteSettings();
                            if(writeSettingsPermission) {
                                setAsSound(RINGTONE_PERMISSION_REQUEST, itemId);
                            } else {
                                requestWriteSettings(RINGTONE_PERMISSION_REQUEST, itemId);
                            }
                        }
                        break;
                    case NOTIFICATION_PERMISSION_REQUEST:
                        if (notificationAllowed) {
                            writeSettingsPermission = canWriteSettings();
                            if (writeSettingsPermission) {
                                setAsSound(NOTIFICATION_PERMISSION_REQUEST, itemId);
                            } else {
                                requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, itemId);
                            }
                        }
                        break;
                    case ALARM_PERMISSION_REQUEST:
                        if(alarmAllowed) {
                            writeSettingsPermission = canWriteSettings();
                            if (writeSettingsPermission) {
                                setAsSound(ALARM_PERMISSION_REQUEST, itemId);
                            } else {
                                requestWriteSettings(ALARM_PERMISSION_REQUEST, itemId);
                            }
                        }
                        break;
                    // Shares the track description as plain text through ACTION_SEND. When
                    // describeTrack returns empty text, listening_to with the theme name is sent
                    // instead.
                    case OTHER_PERMISSION_REQUEST:
                        if(shareAllowed) {
                            if (playlist != null) {
                                String body = null;
                                audioItem = playlist.getItem(itemId);
                                if(audioItem != null) {
                                    String played;
                                    played = describeTrack(audioItem);

                                    if(played.length() == 0) {
                                        String defaultName =
                                                ThemeHelper.getThemeName(this,
                                                        themeId);
                                        played = getString(R.string.listening_to,
                                                defaultName);
                                    }

                                    body = played;

                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                                if (body != null) {
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                                    startActivity(sendIntent);
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    // Group 19 deletes the cached copy: directly when the cache service is bound,
                    // otherwise through a DELETE intent carrying the URL.
                    case 19:
                        if(playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if(audioItem != null) {
                                if(cacheService != null) {
                                    cacheService.deleteItem(audioItem.url);
                                } else {
                                    Intent cacheDeleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheDeleteIntent.putExtra(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                            audioItem.url);
                                    startService(cacheDeleteIntent);
                                }
                            }
                        }
                        break;
                    // Group 18 resets the saved progress to 0. If the track is current in the
                    // service's matching list, playback is also sought to 0.
                    case 18:
                        if(audioService != null) {
                            boolean updateList = false;
                            boolean updateService = false;
                            if(playlist != null) {


                                if (playlist.matches(audioService.getPlaylist())) {

                                    updateService = playlist.isCurrentIndex(itemId);
                                }
                                if (updateService) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    updateList = true;
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(itemId), 0);
                                    }
                                } else if(cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(itemId), 0);
                                    updateList = true;
                                }
                                if(updateList) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        break;
                    // Group 17 stops playback only when the track is current in the service's
                    // matching list.
                    case 17:
                        boolean updateService = false;
                        if(audioService != null) {
                            if(playlist != null) {
                                if (playlist.matches(audioService.getPlaylist())) {
                                    updateService = playlist.isCurrentIndex(itemId);
                                }
                            }
                            if(updateService) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    // Group 16 pauses under the same rule as group 17 and reuses the updateService
                    // variable declared there.
                    case 16:
                        if(audioService != null) {
                            updateService = false;
                            if(playlist != null) {
                                if (playlist.matches(audioService.getPlaylist())) {
                                    updateService = playlist.isCurrentIndex(itemId);
                                }
                            }
                            if(updateService) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    // Group 13 cancels a download, but only while the cache service is bound.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    // Group 12 downloads without auto-play, either directly or through a DOWNLOAD
                    // intent. Live streams and items that are not cacheable are skipped.
                    case 12:
                        if(playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()) {
                                if(cacheService != null) {
                                    cacheService.download(
                                            audioItem.url, false, false);
                                } else {
                                    Intent cacheDownloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheDownloadIntent.putExtra(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                            audioItem.url);
                                    cacheDownloadIntent.putExtra(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                            false);
                                    startService(cacheDownloadIntent);
                                }
                            }
                        }
                        break;
                    // Group 11 is the same download with the final flag and AUTOPLAY set to true.
                    case 11:
                        if(playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()) {

                                if(cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                            audioItem.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                            true);

                                    startService(intent);
                                }

                                String eventPrefix = getEventPrefix();

                                String activityTitle = getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    // Group 6 only records the item and shows the spinner; onPrepareDialog starts
                    // the fetch.
                    case 6:
                        if(playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                boolean isLive = audioItem.type.isLiveStream();
                                pendingInfoItem = audioItem;
                                showDialog(DIALOG_LOADING_TRACK_INFO);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the track.
                    case PLAYLIST_MODE_TAG:
                        playTrackAt(itemId);

                        String eventPrefix = getEventPrefix();
                        String activityTitle = getActivityTitleForAnalytics();
                        break;
                    case SEEK_POSITION_TAG:
                        playTrackAt(itemId);

                        eventPrefix = getEventPrefix();

                        activityTitle = getActivityTitleForAnalytics();
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }

        // Every handled group reports the event as consumed.
        return true;
    }

    /**
     * Context menu group ids for the two play entries.
     */
    private static final int PLAYLIST_MODE_TAG = 14;
    private static final int SEEK_POSITION_TAG = 15;

    /**
     * The second argument is a track position despite its name, and it is stored in
     * pendingRingtoneType. Without storage permission, the method asks for it, first showing the
     * rationale dialog when the platform advises one, and onRequestPermissionsResult finishes the
     * job. With permission, it sets the sound now and clears the pending pair.
     */
    private void setAsSound(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first, then request the permission if the user agrees.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    // The request code is the context menu group, so the
                                    // permission result maps back to ringtone, notification or
                                    // alarm.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request write file permission
                                        ActivityCompat.requestPermissions(
                                                Audio162571.this,
                                                new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {

                // No explanation needed, we can request the permission.
                // onRequestPermissionsResult carries out the rest.

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission has already been granted

            switch(requestCode) {
                // A request code other than the three sound groups sets nothing, but the pending
                // pair is still reset.
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtoneFromTrack(
                            pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtoneFromTrack(
                            pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtoneFromTrack(
                            pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /** Called in response to the user choosing whether to allow this app
     * to write to external storage; sets the pending track as a sound if granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        boolean granted;

        // For each sound group, the pending track is set as that sound only if the first result is
        // a grant. The pending pair is cleared afterwards in every case, other codes included.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Permission was granted. Now set ringtone.
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Permission was granted. Now set notification sound.
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Permission was granted. Now set alarm sound.
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Sets a track as a system sound through SetRingtoneService after several checks: external
     * storage is mounted, a playlist exists, the index is valid, the track is not a live stream,
     * and for ringtones the device has telephony. Each failed check shows a toast naming the
     * problem.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {

        String extStorageState = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if(playlist != null) {

                AudioItem audioItem = null;
                if(playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if(audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)
                                ),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if(!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when a service is attached and its playlist matches the local one. This check gates
     * seeking, the play/pause state and the AudioServiceReceiver.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items. A spinner
     * requested before the menu existed starts now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Modify the inflated menu
        if(shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needsRefresh) {
            // The item is kept so that expandRefreshAction and collapseRefreshAction can drive it.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(refreshPending) {
                expandRefreshAction();
            }
        } else {
            // Without refresh, the field is cleared, so expandRefreshAction only records the
            // request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,false);
    }

    /**
     * For the info dialog, copies the stored strings into the views, hiding each section whose
     * text is empty and using track_has_no_title for an empty title. For the loading dialog,
     * starts the fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if(showingTrackInfo && trackInfoView != null) {

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView != null) {
                        if(trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if(artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if(artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if(artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if(artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if(albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if(albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if(albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if(albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if(yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if(yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if(yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if(yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if(shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if(shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if(shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if(shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if(descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                        if(descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved offset is applied only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posted so that the scroll runs after layout, when the content
                                // height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if(descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                        if(descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_LOADING_TRACK_INFO: {
                if(pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;
                    if(item != null) {
                        // Live streams fetch stream metadata unless the last fetch for this URL
                        // failed. In that case the info is shown at once, without metadata.
                        if(item.type.isLiveStream()) {
                            if (hasNewHtml(item.url)) {
                                pendingInfoItem = item;
                                // Success and failure both end in showTrackInfo, which also
                                // closes this progress dialog.
                                MetadataFetchTask.DownloadListener feedback =
                                        new MetadataFetchTask.DownloadListener() {

                                            // Show the fetched metadata
                                            public void onMetadataLoaded(TrackMetadata metadata) {
                                                showTrackInfo(item, metadata);
                                            }

                                            // Show the track without metadata
                                            public void onError(String url, int code) {
                                                // Remembering the URL makes the next request for
                                                // this stream skip the fetch.
                                                lastBadHtml = item.url;
                                                showTrackInfo(item, TrackMetadata.empty());
                                            }
                                        };

                                // Get stream details asynchronously
                                infoLoadTask = new MetadataFetchTask(feedback);
                                ((MetadataFetchTask) infoLoadTask).execute(item.url);
                            } else {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        } else {
                            // Other tracks run a file task, for an asset or a remote file, whose
                            // result only signals that it has finished.
                            pendingInfoItem = item;
                            TrackInfoListener feedback =
                                    new TrackInfoListener() {

                                        // The file's tags are not shown: the track goes without
                                        // stream metadata
                                        public void onTrackInfo(TrackInfo info) {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                            };


                            if(item.isAsset()) {
                                infoLoadTask = new AssetMetadataTask(feedback);
                                try {
                                    String filename = item.url;
                                    // The asset path joins the folder and the file name: folder
                                    // audio and file a.mp3 give audio/a.mp3. A null or empty
                                    // folder leaves the bare file name.
                                    String folder = playlist != null ? playlist.folder : null;
                                    String filePath = folder != null && !"".equals(folder) ?
                                            folder + "/" + filename : filename;
                                    ((AssetMetadataTask) infoLoadTask)
                                            .execute(
                                                    getAssets().
                                                            openFd(filePath));
                                } catch (IOException e) {
                                    // When the asset cannot be opened, the dialog still ends in
                                    // showTrackInfo, posted to the UI thread.
                                    e.printStackTrace();
                                    infoLoadTask = null;
                                    pendingInfoItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(item, TrackMetadata.empty());
                                            }
                                        });
                                    }
                                }
                            } else {
                                infoLoadTask = new RemoteMetadataTask(feedback);
                                ((RemoteMetadataTask) infoLoadTask).execute(item.url);
                            }
                        }
                    }
                } else {
                    // With nothing pending, the spinner is removed. Posting lets onPrepareDialog
                    // return first.
                    if(uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOADING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sortModeSubMenuItem = menu.findItem(R.id.shuffle_mode);
        if(sortModeSubMenuItem != null) {
            SubMenu sortModeSubMenu = sortModeSubMenuItem.getSubMenu();
            if(sortModeSubMenu != null) {
                MenuItem sortModeMenuItem;
                // SEQUENTIAL maps to the off entry, and any other mode to the on entry.
                int sortMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                sortModeMenuItem = sortModeSubMenu.findItem(sortMode);
                if(sortModeMenuItem != null) {
                    sortModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeSubMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeSubMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeSubMenuItem.getSubMenu();
            if(repeatModeSubMenu != null) {
                MenuItem repeatModeMenuItem;
                int repeatMode;
                Playlist.RepeatMode repeatModeType = getRepeatMode();
                switch(repeatModeType) {
                    case OFF:
                        repeatMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMode = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMode = R.id.repeat_mode_off;
                        break;
                }
                repeatModeMenuItem = repeatModeSubMenu.findItem(repeatMode);
                if(repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the scroll position and expands the
     * list. Shuffle entries return false, so the superclass sees them as well. Repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean wasHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:

                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                wasHandled = true;

                break;
            case R.id.stop:

                if(audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                wasHandled = true;

                break;
            case R.id.refresh:

                saveListState();

                expandPlaylist();

                String eventPrefix = getEventPrefix();

                String activityTitle = getActivityTitleForAnalytics();

                wasHandled = true;

                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                    break;
                }
                wasHandled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                    break;
                }
                wasHandled = false;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                    break;
                }
                wasHandled = false;
                break;
            case R.id.share:

                String body = "";

                // With a loaded track, the body is listening_to with the now-playing text, unless
                // that text is empty or no_track. The URL is appended for remote items.
                if(audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();

                    if(title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null ) {
                        if(audioItem.isRemote()) {
                            if(body.length() > 0) {
                                body += " ";
                            }
                            body +=audioItem.url;
                        }
                    }
                } else {
                    // Without a service track, the local list's current item is described. An
                    // index of -1 leaves the body empty.
                    if(playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        // Fall back to the activity's playlist.
                        body = describeTrack(playlist.getCurrentItem());
                    }
                }

                // An empty body falls back to listening_to with the theme name.
                if(body.length() == 0) {
                    String defaultName =
                            ThemeHelper.getThemeName(this,
                                    themeId);
                    body = getString(R.string.listening_to, defaultName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);

                startActivity(sendIntent);
                wasHandled = true;
                break;
        }
        return wasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh item into its progress view. Before the menu exists, the request is kept
     * in refreshPending, and onCreateOptionsMenu replays it.
     */
    private void expandRefreshAction() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Always clears the pending request, even when there is no menu item.
     */
    private void collapseRefreshAction() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's own preferences. A row of -1, meaning no row is fully visible, is
     * stored as 0. refreshList reads listIndex back to scroll.
     */
    private void saveListState() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if(listIndex == -1) {
                listIndex = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, and otherwise swaps in the current playlist, then scrolls
     * to the saved row. A pending reload starts track 0 when the service is stopped, or when it is
     * paused on a different list.
     */
    private void refreshList() {
        if(recyclerView != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio162571));
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex =
                        prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if(needsPlaylistReload && playlist != null && audioService != null) {
                boolean playlistSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistSame)) {
                    playTrackAt(0);
                }
                needsPlaylistReload = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing lifeSpanInMillisecs as the
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the broadcast that follows.
     */
    private void loadPlaylist(long lifeSpanInMillisecs) {
        Intent msgIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.action.LOAD",
                null,
                this,
                Audio162571_PlaylistManager.class);

        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162571_playlist.json");
        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", lifeSpanInMillisecs);

        startService(msgIntent);
    }


    /**
     * Builds a playlist that holds only the id, source, modes and class name, and stores it as the
     * manager's current playlist. It then starts an EXPAND request carrying the four resource
     * array ids, the file name and a save-after-expanding flag. The spinner runs until EXPANDED or
     * an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio162571_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander;

        playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio162571/playlist_593566_417767_162571";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        // This local variable shadows the field, so the screen keeps its old list until the
        // EXPANDED broadcast installs the new one.
        Playlist playlist = playlistExpander.build();
        Audio162571_PlaylistManager.setCurrentPlaylist(playlist);

        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio162571_track_files);
        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio162571_track_titles);
        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio162571_track_descriptions);
        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio162571_track_types);

        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162571_playlist.json");

        msgIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(msgIntent);

        expandRefreshAction();
    }


    /**
     * Stores the activity's list as the manager's current playlist before starting the SAVE
     * request, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162571.PlaylistManager.action.SAVE",
                null,
                this,
                Audio162571_PlaylistManager.class);

        msgIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162571_playlist.json");
        Audio162571_PlaylistManager.setCurrentPlaylist(playlist);

        startService(msgIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A background of -1 leaves the controls as they are, and a drawableColor of -1 falls back to
     * the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int drawableColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(drawableColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }


}
