/*
 * Shows one fixed playlist of audio tracks in a scrolling list, with playback controls, and drives
 * a bound AudioService that does the playing. Commands go to the service as startService intents,
 * and the service reports state, position, title and error changes back through broadcasts. The
 * playlist is either built directly from resource arrays or loaded, expanded and saved by the
 * Audio163042_PlaylistManager service, which hands results back through a static current playlist
 * plus broadcasts. Shuffle and repeat modes are stored in shared preferences and pushed to both
 * the activity's playlist and the service's playlist. A long press on a row offers track details,
 * ringtone, notification or alarm setup (after write-settings and storage permission steps) and
 * sharing, and the code also handles cache actions. onStart binds the service and registers
 * receivers, and onStop saves the playlist, unbinds and unregisters.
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
 * The activity receives clicks from the control buttons, and row clicks and context-menu requests
 * from PlaylistAdapter. Most of its mutable fields are read and written only from lifecycle
 * callbacks, listeners and receivers.
 */
public class Audio163042 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.PlaylistItemListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Context menu entries are added with one of these values as the group id and the list
     * position as the item id, so onContextItemSelected switches on the group and uses the item id
     * as the track index.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REFRESH = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * These values are used both as runtime-permission request codes and as the saved
     * pendingRequest. Values 1 to 3 select the ringtone type in onRequestPermissionsResult and
     * ensureStoragePermission, so they must stay distinct from one another.
     */
    private static final int REQUEST_CONTENT_SET_RINGTONE = 1;
    private static final int REQUEST_CONTENT_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CONTENT_SET_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen. It differs from 1 to 3, so
     * onActivityResult can tell this return apart from other results.
     */
    private static final int REQUEST_WRITE_SETTINGS_FOR_SETTING = 50;

    /**
     * Ids passed to showDialog. onCreateDialog builds these two, and any other id is delegated to
     * the base activity.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_BLOCKING_PROGRESS = 3;

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last toolbar swatch color that was not -1. It is applied as the background of the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * True while the track-details dialog should be visible. showTrackInfo sets it, and the
     * dialog's OK button or cancel clears it. It is saved across recreation, and onCreate uses it
     * to force a playlist reload with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the details dialog. onSaveInstanceState reads it from the dialog's
     * scroll view, and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the details dialog, filled by showTrackInfo. A row whose text is null or
     * empty is hidden. showTrackInfo sets artist, album and year to empty strings, so those rows
     * stay hidden unless the values come from a saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is non-null from the context menu choice until
     * showTrackInfo or a cancel clears it, and it is parcelled on save so a recreated activity can
     * start the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch of track details. Cancelling the progress dialog or destroying the activity
     * cancels it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last live stream whose metadata came back empty. isDifferentHtml compares against
     * it, so asking again for the same stream shows empty details at once instead of fetching
     * again. It is volatile because the fetch listener may run off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Root view of the details dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;
    /**
     * Tells whether the resource arrays describe a playlist that needs expanding. It decides
     * between loading through the manager service and building synchronously, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and leaves refreshMenuItem null.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress that was made before the options menu existed.
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, kept even when no title view was found. It is saved in
     * the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * When true, updateList and onServiceConnected start track 0 and then clear the flag. onCreate
     * resets it to false.
     */
    private boolean pendingTrackStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 means the theme has not been resolved yet. onCreate fills it from ThemeHelper, and the
     * share actions use its theme name as fallback text.
     */
    int themeId = -1;
    /**
     * Request code and list position of a ringtone, notification or alarm request that is waiting
     * on a dialog, the settings screen or a permission result. -1 means none. Both are saved in
     * the instance state so the request survives recreation.
     */
    private int pendingRequest = -1;
    private int pendingItem = -1;
    /**
     * The activity's own playlist. It may be replaced by the service's matching playlist in
     * onServiceConnected, or by the manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    /**
     * A single toast is reused so that quick mode changes replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * onStop cancels and clears it when it is set.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Tint colors for the controls, set by applyToolbarColor. Indicators for modes that are
     * enabled use activeColor, and the others use inactiveColor.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * updateSeekBar looks this up again on each call, and onStop clears it so the next start uses
     * fresh views.
     */
    private SeekBar seekBar;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested is true from a bindService call
     * until onStop unbinds, which keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    /**
     * Set only in onServiceConnected and cleared in onDestroy. Callers null-check it because
     * commands can arrive before the service has connected. It stays set after onStop until the
     * activity is destroyed.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, cache actions fall back to startService intents
     * where the code provides one.
     */
    private AudioCacheService cacheService;
    private CacheHandle cacheHandle;
    /**
     * Null means not registered. onStart registers each receiver that is null, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature switches for the context menu entries and the share action. They are checked both
     * when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Makes the current time blink while playback of this playlist is paused. It is started by the
     * Paused state and stopped through stopBlinking.
     */
    private BlinkTimer blinkTimer;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toggled on each blink tick and tells what the next tick will show.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     * It is used to remove or show dialogs after fetches finish.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int rotation;

    /**
     * The blink timer is created here, so it exists before onCreate. Its runnable does nothing
     * until currentTimeView has been looked up.
     */
    public Audio163042()
    {
        super();

        blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    // The view is set to the state the flag holds and then the flag flips, so
                    // ticks alternate: visible, invisible, visible, and so on.
                    if (blinkVisible)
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
        rotation = -1;
    }

    /**
     * Name of the analytics event for this activity type.
     * @return the lower-case activity type followed by "_event".
     */
    private static String getEventName()
    {
        // Lower-casing the fixed string gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any type other than the three
     * constants throws IllegalArgumentException, so setRingtone must only receive those three.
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
     * Show a toast message. If there is already a message showing, the
     * text of the toast is changed.
     * @param message to be shown.
     */
    private void showToast(String message)
    {
        // Null or empty messages are ignored. Otherwise the single toast is created on first use
        // and its text is replaced, so a new message never stacks behind an old one.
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
     * Update the various user-interface components with the desired color.
     * @param color to be applied, or -1 to use the toolbar theme color.
     */
    private void applyToolbarColor(int color)
    {
        // With -1, the active color comes from the primary color of the toolbar theme. If the
        // theme attribute resolves to 0, activeColor keeps its previous value, which at first is
        // the field initialiser.
        if (color == -1)
        {
            int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        }
        else
        {
            activeColor = color;
        }
        // The inactive color starts equal to the active one and is dimmed only when a toolbar
        // theme exists to derive it from.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        // Every lookup is null-checked because the controls come from a ViewStub that may not have
        // been inflated.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null)
        {
            trackView.setTextColor(activeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Update the user-interface state of the shuffle indicator.
     * @param shuffleMode is the current playlist shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // The default label falls through to SEQUENTIAL, so an unexpected mode is drawn as off.
        // SHUFFLE keeps the current drawable and only changes its tint.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
            default:
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Set the shuffle mode for the in-memory and saved playlist as well
     * as display the associated indicator in the user interface.
     * @param shuffleMode is the shuffle mode to be set.
     * @param message is an optional toast message string displayed when
     * the shuffle mode is set.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Choosing SHUFFLE reshuffles the local playlist each time, even when it was already
        // shuffled.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        else
        {
            audioPlaylist = null;
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffling for the service playlist is only
                // needed if it doesn't match the in-memory playlist.
                if (playlist == null || !audioPlaylist.matches(playlist))
                {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE in a named preferences file, not in the
        // activity's own preferences, because getShuffleMode reads it from there. commit writes it
        // synchronously before the indicator state is used again.
        SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The toolbar menu passes null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Update the user-interface state of the repeat indicator.
     * @param repeatMode is the current playlist repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            // ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
            // and differ only by tint.
            switch (repeatMode)
            {
            default:
            case OFF:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Set the repeat mode of the in-memory and service playlist as well
     * as update the user interface indicator.
     * @param repeatMode is the repeat mode to be set.
     * @param message is the optional toast message displayed.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service gets the mode through its own setter, while the local playlist gets it as a
        // field. The choice is then stored under REPEAT_MODE, which getRepeatMode reads first.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Check whether the app may change the system settings.
     * @return true if settings may be written.
     */
    private boolean canWriteSettings()
    {
        // Before API 23 (Android 6.0) there is no runtime write-settings check, so the method
        // returns true. From API 23 on it asks Settings.System.canWrite.
        boolean canChange = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canChange = Settings.System.canWrite(this);
        }
        return canChange;
    }

    /**
     * Request the user accept a permission dialog to change the device settings.
     * @param requestCode identifies the owner for the response.
     * @param id of the list item that initiated this request.
     */
    private void requestWriteSettings(int requestCode, int id)
    {
        // The request is stored before the dialog opens because the answer arrives asynchronously.
        // OK opens the system write-settings screen for this package, and the outcome comes back
        // in onActivityResult under REQUEST_WRITE_SETTINGS_FOR_SETTING. Cancel, any other button
        // or dismissal clears the pending request.
        pendingRequest = requestCode;
        pendingItem = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_SETTING);
                    break;
                default:
                    pendingRequest = -1;
                    pendingItem = -1;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequest = -1;
                    pendingItem = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequest = -1;
                pendingItem = -1;
            }
        });
    }

    /**
     * Check to see if the ringtone transaction is capable of running. Only
     * devices that have a phone type can use a ringtone; other devices
     * such as tablets only support notifications and alarms.
     *
     * @return true if running on a device capable of doing phone transactions.
     */
    private boolean isPhoneCapable()
    {
        // Defaults to true when no TelephonyManager is available. It returns false only when the
        // reported phone type is PHONE_TYPE_NONE.
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * Returns true only for a non-null url that differs from lastBadHtml. A null url counts as not
     * different, so onPrepareDialog skips the fetch and shows empty details.
     */
    private boolean isDifferentHtml(String html)
    {
        boolean different;
        if (html != null)
        {
            different = !html.equals(lastBadHtml);
        }
        else
        {
            different = false;
        }
        return different;
    }

    /**
     * Asks the manager service to load the saved JSON playlist file, passing maxAge as the
     * MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent load = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.action.LOAD",
            null, this, Audio163042_PlaylistManager.class);
        load.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
            "Audio163042_playlist.json");
        load.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(load);
    }

    /**
     * Builds a playlist shell carrying the id, the stored modes and this class name, and publishes
     * it as the manager's current playlist before starting the EXPAND action. That order matters
     * because the service works on the published playlist. The request names the resource arrays,
     * asks for the result to be saved, and ends in a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();
        Intent expand = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.action.EXPAND",
            null, context, Audio163042_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio163042/playlist_593566_417767_163042";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio163042_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio163042_track_files);
        expand.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio163042_track_titles);
        expand.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio163042_track_descriptions);
        expand.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio163042_track_types);
        expand.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
            "Audio163042_playlist.json");
        expand.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expand);

        // Progress stays on the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction();
    }

    /**
     * Show progress on the refresh action, or remember to do so once
     * the menu item is available.
     */
    private void showRefreshAction()
    {
        // When the menu has not been created yet, the request is remembered and
        // onCreateOptionsMenu applies it.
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
     * Stop showing progress on the refresh action.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a menu created later does not restart
        // the progress.
        startProgressWhenReady = false;
    }

    /**
     * Update the user interface to show either the play or pause button.
     *
     * @param playing is true if a track is playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playback is on and the service holds a playlist
        // matching this one. If another playlist is playing, this screen still offers play. Both
        // buttons are cached after their first lookup.
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingPlaylist)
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
            if (playingPlaylist)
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
     * Stop blinking the current time and leave it visible.
     */
    private void stopBlinking()
    {
        // The time is left visible even when the timer stopped on an invisible tick.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first call creates the adapter, and later calls swap in the new playlist. The list then
     * scrolls back to the position saveListState stored under listIndex.
     */
    private void updateList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio163042));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending start plays track 0 only when the service is stopped, or paused on a
            // different playlist, so it never interrupts this playlist. Once playlist and service
            // both exist, the flag is cleared whether or not a track started.
            if (pendingTrackStart && playlist != null && audioService != null)
            {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrack(0);
                }
                pendingTrackStart = false;
            }
        }
    }

    /**
     * Compares the playlists with matches, not equality, and ignores the playback state. It is
     * therefore also true while this playlist is paused or stopped in the service.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The stored preference wins over the playlist and the service, because its lookup comes first
     * and defaults to OFF. The later fallbacks run only if no preferences object is returned. An
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String name = preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Same order as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, comes
     * first. The playlist's and the service's modes are consulted only when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String name = preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * Stores the first completely visible row, using 0 when none is fully visible (the layout
     * manager returns -1 then), together with the playback state and the current track. These go
     * in the activity's own preferences, separate from the modes file.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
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
     * statusText is updated even when the view cannot be found, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * The seek bar is enabled only while the service holds this playlist. With a track loaded, its
     * maximum becomes the service duration and the time labels are filled, with -1 shown as 0:00.
     * While playing, progressUpdater is posted one second later and keeps rescheduling itself.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // playTrack clears trackTitleView, so the title is pulled from the service
                    // only right after a new track is requested or on the first lookup.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // The variable holds the current position first and is then reused for the
                    // duration.
                    int duration = audioService.getPosition();
                    if (duration != -1)
                    {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A drag seeks the service only when it still holds this playlist, but the time
                // label follows the thumb either way. Changes made in code, where fromUser is
                // false, are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Repeats every 1000 ms while the service reports playing, copying the position to the seek
     * bar and the label. A position of -1 shows 0:00.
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
                    int duration = audioService.getPosition();
                    if (duration != -1)
                    {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        seekBar.setProgress(duration);
                        setCurrentTime("0:00");
                    }

                    // Keep updating the position callback until it's finished.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The current index of the local playlist changes first, even when nothing is then sent. The
     * service gets this playlist and a play intent carrying TRACK_INDEX only when the adapter has
     * an item at that index and the service is connected. recyclerView must already be set, which
     * onCreate does.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            // startService keeps the service running beyond the binding. If not bound yet, a bind
            // is requested and onServiceConnected refreshes the UI; otherwise the seek bar is
            // refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Bring the given playlist in line with the playlist the audio
     * service is using and hand it to the service.
     * @param newPlaylist is the playlist that replaces the current one.
     */
    private void copyStateAndCurrentSelection(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service holds a playlist object other than ours, the current track is
                // carried over only if that playlist matches the new one. Otherwise the method
                // returns and leaves the service on its unrelated playlist.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it still points at the item
                    // actually playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by url. Example: stored index 3 points
                    // at a different item and the playing item sits at 5 in the new list, so 5 is
                    // selected.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list rows show playing or paused correctly,
                // including when the service already holds our own playlist object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio163042_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The class names of possible parent screens come from the resource array
     * activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the write-settings screen returns, permission is re-checked with canWriteSettings
     * instead of reading resultCode. If it was granted and a request is pending, the flow
     * continues with the storage permission step. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_FOR_SETTING)
        {
            if (canWriteSettings())
            {
                // The user has enabled writing to settings so request
                // a ringtone.
                if (pendingRequest != -1 && pendingItem != -1)
                {
                    ensureStoragePermission(pendingRequest, pendingItem);
                }
            }
            else
            {
                pendingRequest = -1;
                pendingItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked, because each request asks for a single permission.
     * An empty result array does nothing. The pending request is cleared after every result,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_CONTENT_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_CONTENT_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_CONTENT_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequest = -1;
        pendingItem = -1;
    }

    /**
     * When sharing is enabled, the share item is forced into the toolbar with the share icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and a
     * progress request that arrived before the menu existed is applied at this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
     * Handled items set used so the base class is skipped. The shuffle choices leave used false,
     * so the base class also receives them after the mode changes. Repeat choices apply only once
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean used = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            used = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                used = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                used = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                used = true;
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            used = true;
            break;
        case R.id.refresh:
            // Saving the scroll position first lets updateList restore it after the expanded
            // playlist arrives.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            used = true;
            break;
        case R.id.share:
            // The share text is the listening_to string built from the now-playing title, followed
            // by the url when the item is remote. Example: title "A" on remote url "u" gives
            // listening_to("A") + " u". Without a service track, the playlist's current item is
            // described instead. If the text is still empty, the theme name is used.
            String message = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message = message + " ";
                    }
                    message = message + audioItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                message = describeItem(playlist.getCurrentItem());
            }
            if (message.length() == 0)
            {
                message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(intent);
            used = true;
            break;
        }
        if (!used)
        {
            used = super.onOptionsItemSelected(item);
        }
        return used;
    }

    /**
     * This is called to prepare the options menu using the selections
     * previously chosen by the user.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens and ticks the sub-menu entries that match the stored
        // shuffle and repeat modes. An unexpected repeat mode falls through to OFF.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int menuId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuId = R.id.shuffle_mode_off;
                }
                else
                {
                    menuId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int menuId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                default:
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }
                item = submenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A color of -1 means no swatch is available, so the controls keep their background. The text
     * color is still applied, and -1 makes applyToolbarColor use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * With setInflatedId(View.NO_ID), the inflated controls keep the id from their own layout. The
     * controls are hidden if the stub returns no view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio163042_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null)
            {
                musicControls.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler view, because it is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
        {
            themeId = ThemeHelper.getThemeId(this);
        }
        boolean trackInfoPending = false;
        // Restores the details-dialog and refresh state saved by onSaveInstanceState. A fetch
        // counts as pending when the dialog was showing or a track was still being fetched. The
        // keys, including LastBad7Html, must match the ones used when saving.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequest = savedInstanceState.getInt("PendingRequest", -1);
            pendingItem = savedInstanceState.getInt("PendingItem", -1);
        }
        pendingTrackStart = false;
        // When the manager is idle, an expandable playlist is requested from it, and any other
        // playlist is built synchronously from the resource arrays and shown at once. When the
        // manager is already busy, no new request is made and its broadcasts deliver the result.
        if (!Audio163042_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio163042_track_types,
                R.array.Audio163042_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Reload unconditionally while track info is shown or pending,
                // otherwise only when the saved playlist is older than a day.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoPending)
                {
                    // 1000 * 60 * 60 * 24 is 86,400,000, the same value onRestart passes.
                    maxAge = 1000 * 60 * 60 * 24;
                }
                requestPlaylistLoad(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio163042/playlist_593566_417767_163042";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio163042_track_files,
                    R.array.Audio163042_track_titles,
                    R.array.Audio163042_track_descriptions,
                    R.array.Audio163042_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                updateList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is worked out again. After
            // recreation, the value restored from the bundle is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio163042_track_types,
                    R.array.Audio163042_track_files);
                // Need to show the progress bar on the refresh action.
                needRefreshAction = playlistExpandable;
            }
            // Progress is shown only for an expand in progress, not for a plain load.
            if (Audio163042_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // Theme-derived tints are applied now, and a toolbar swatch may replace them later through
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * With a title, the result is the title followed by the artist, album and year that are
     * present, in parentheses and separated by commas, plus the url for remote items. Example:
     * title "T", empty artist, album "B", year "1999" gives "T (B, 1999)". Without a title, only
     * the url is used, remote or not.
     */
    private String describeItem(AudioItem item)
    {
        String details = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistAvailable = artist != null && artist.length() > 0;
                boolean albumAvailable = album != null && album.length() > 0;
                boolean yearAvailable = year != null && year.length() > 0;
                if (artistAvailable || albumAvailable || yearAvailable)
                {
                    title += " (";
                    if (artistAvailable)
                    {
                        title += artist;
                        if (albumAvailable)
                        {
                            title += ", " + album;
                        }
                        if (yearAvailable)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (albumAvailable)
                    {
                        title += album;
                        if (yearAvailable)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (yearAvailable)
                    {
                        title += year;
                    }
                    title += ")";
                }
                details = title;
                if (item.isRemote())
                {
                    if (details.length() > 0)
                    {
                        details += " ";
                    }
                    details += item.url;
                }
            }
            else
            {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    details = item.url;
                }
            }
        }
        // The result is wrapped in the listening-to text only when details is not empty.
        return details.length() > 0 ? getString(R.string.listening_to, details) : "";
    }

    /**
     * Managed dialogs are created once per id until removeDialog. The details dialog clears
     * showingTrackInfo on OK or cancel, so a recreated activity does not show it again. Cancelling
     * the progress dialog cancels the fetch and removes the dialog, so the next showDialog builds
     * a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create()
                ;
            break;

        case DIALOG_BLOCKING_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_BLOCKING_PROGRESS);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each section (heading, divider line and text) is shown only when its text is non-empty
        // and hidden otherwise. Missing views in the layout are skipped.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                TextView textView;
                View label;
                View line;
                label = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted because scrolling before layout would be applied to
                        // a view that has no height yet.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once the layout is done.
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
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_BLOCKING_PROGRESS)
        {
            // The item is captured in a final local because the listeners need it after
            // showTrackInfo has cleared the field. A live stream fetches metadata unless its url
            // is the last one that failed. Other tracks go through the asset or remote task, and
            // their listener always shows empty metadata.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isDifferentHtml(item.url))
                    {
                        trackInfoItem = item;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo info)
                        {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.url;

                            // Asset uris are relative to the playlist's folder when one is set.
                            String folderPath = playlist != null ? playlist.folder : null;
                            if (folderPath != null && !"".equals(folderPath))
                            {
                                uri = folderPath + "/" + uri;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is dropped and the
                            // progress dialog is removed in a posted runnable instead of during
                            // the prepare call.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_BLOCKING_PROGRESS);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                // No item (for example after a cancel) leaves nothing to fetch, so the progress
                // dialog is removed through a post.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_BLOCKING_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * PlaylistAdapter calls this with the row position. Every entry uses that position as its item
     * id, and invalid positions produce an empty menu. The ringtone entry appears only on devices
     * with a phone type.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneCapable())
                {
                    menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled)
                {
                    menu.add(CONTEXT_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the track position, and -1 goes straight to the base class. Unknown groups
     * also go to the base class, while the groups handled here report the event as used whether or
     * not they acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean used;
        int contextMenuId = item.getItemId();
        if (contextMenuId != -1)
        {
            used = true;
            int menuGroupId = item.getGroupId();
            switch (menuGroupId)
            {
            // Only the item is recorded here. showDialog then calls onPrepareDialog, which starts
            // the fetch for trackInfoItem.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(contextMenuId);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_BLOCKING_PROGRESS);
                    }
                }
                break;
            // Only cacheable, non-live items are downloaded. A connected cache service gets a
            // direct call; otherwise a DOWNLOAD intent with AUTOPLAY set to true goes to
            // AudioCacheService.
            case CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextMenuId);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.url, false, true);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as the previous case but without autoplay: the direct call passes false, and so
            // does the intent extra.
            case CONTEXT_MENU_CACHE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextMenuId);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.url, false, false);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the connected cache service, because there is no intent fallback.
            case CONTEXT_MENU_CACHE_STOP_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(contextMenuId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // A connected cache service deletes directly; otherwise a DELETE intent carrying the
            // url is started.
            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextMenuId);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.url);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_TRACK:
                playTrack(contextMenuId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PLAY_STREAM:
                playTrack(contextMenuId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop are sent only when the chosen row is the current track of the
            // playlist the service holds.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(contextMenuId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(contextMenuId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // For the current track of the service's playlist, playback seeks to 0 and the cached
            // progress is reset when the cache service is connected. For any other row, the cache
            // service alone resets the progress. The list is redrawn only when something was
            // reset.
            case CONTEXT_MENU_REFRESH:
                boolean refresh = false;
                if (audioService != null && playlist != null )
                {
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextMenuId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            String uri = playlist.getUri(contextMenuId);
                            cacheService.setProgress(uri, 0);
                        }
                        refresh = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            String uri = playlist.getUri(contextMenuId);
                            cacheService.setProgress(uri, 0);
                            refresh = true;
                        }
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // With write-settings access, the flow goes straight to the storage permission step.
            // Without it, the write-settings dialog comes first and onActivityResult resumes the
            // flow. Notification and alarm below follow the same steps.
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(REQUEST_CONTENT_SET_RINGTONE, contextMenuId);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_CONTENT_SET_RINGTONE, contextMenuId);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(REQUEST_CONTENT_SET_NOTIFICATION_SOUND, contextMenuId);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_CONTENT_SET_NOTIFICATION_SOUND, contextMenuId);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(REQUEST_CONTENT_SET_ALARM_SOUND, contextMenuId);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_CONTENT_SET_ALARM_SOUND, contextMenuId);
                    }
                }
                break;
            // Shares the item's description, or the theme-name text when the description is empty.
            // Toasts report a missing item or playlist.
            case CONTEXT_MENU_SHARE_TRACK:
                if (shareContextEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(contextMenuId);
                        if (selectedItem != null)
                        {
                            String trackDetails = describeItem(selectedItem);
                            if (trackDetails.length() == 0)
                            {
                                trackDetails = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDetails);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            default:
                used = super.onContextItemSelected(item);
                break;
            }
        }
        else
        {
            used = super.onContextItemSelected(item);
        }
        return used;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Play hands this playlist to the service with its current index, or 0 when there is no
     * playlist. Previous and next go to the service only while it holds this playlist; otherwise
     * they move the local selection and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int currentIndex = 0;
                    if (playlist != null)
                    {
                        // The playlist's current index is sent as is, including -1 when nothing is
                        // selected.
                        currentIndex = playlist.getCurrentIndex();
                    }
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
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
                break;
            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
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
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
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
                }
                break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {}

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so it survives even when the activity is
        // later destroyed without onStop.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // Unbinding already happened in onStop. Here the blink timer stops, any fetch is cancelled
        // and the service reference is dropped.
        super.onDestroy();
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED stored status expands
        // again, a SAVED status reloads when the file is older than 86,400,000 ms (one day), and
        // other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio163042_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The dialog's scroll offset is read live from its scroll view, so a restored dialog opens
        // at the same place. The other values mirror the keys read in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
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
        savedInstanceState.putInt("PendingRequest", pendingRequest);
        savedInstanceState.putInt("PendingItem", pendingItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binding happens only when neither bound nor already requested, using the START action.
        // Receivers are registered only when they are null, so repeated starts do not register
        // them twice. updateSeekBar may use the service reference kept from before onStop until
        // onServiceConnected runs again.
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent audioIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                null, this, AudioService.class);
            audioIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerAppReceiver(audioServiceReceiver, filter);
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
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the manager is busy saving or expanding it.
        if (playlistExpandable && !Audio163042_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset when the binding is released, and onStart binds only when both
        // flags are false.
        if (serviceBound || bindRequested)
        {
            // Unbinding while only a bind request is outstanding still releases the pending
            // binding. Both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again, and any refresh progress
        // is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Publishes this playlist as the manager's current playlist before starting SAVE, because the
     * service saves the published object. The resulting PLAYLIST_SAVED broadcast changes nothing.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.action.SAVE",
            null, this, Audio163042_PlaylistManager.class);
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
            "Audio163042_playlist.json");
        Audio163042_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The pending request is stored first because grant results arrive later in
     * onRequestPermissionsResult. The rationale dialog reads pendingRequest when clicked, not when
     * built. With the permission already granted, the ringtone is set at once and an unknown code
     * only clears the pending state.
     */
    private void ensureStoragePermission(int requestCode, int id)
    {
        pendingRequest = requestCode;
        pendingItem = id;
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain asynchronously; the permission is requested
                // once the user accepts the explanation.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handleResponse = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio163042.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequest);
                            break;
                        default:
                            pendingRequest = -1;
                            pendingItem = -1;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequest = -1;
                            pendingItem = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelResponse = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingItem = -1;
                    }
                };
                showPermissionDialog(message, handleResponse, cancelResponse);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Permission has already been granted.
            switch (requestCode)
            {
            case REQUEST_CONTENT_SET_RINGTONE:
                setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CONTENT_SET_NOTIFICATION_SOUND:
                setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CONTENT_SET_ALARM_SOUND:
                setRingtone(id, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequest = -1;
            pendingItem = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A dismissal
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener handleResponse,
        DialogInterface.OnCancelListener cancelResponse)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, handleResponse)
            .setNegativeButton(android.R.string.cancel, handleResponse)
            .setOnCancelListener(cancelResponse)
            .create()
            .show();
    }

    /**
     * Runs only with external storage mounted, a playlist, a valid index and a non-live item. It
     * then hands the item, the playlist folder and the type to SetRingtoneService, which reports
     * through the RINGTONE_SET or ERROR broadcast. Each failed check shows its own toast.
     */
    private void setRingtone(int id, int ringtoneType)
    {
        boolean externalMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalMounted)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(id))
                {
                    item = playlist.getItem(id);
                }
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Only the ringtone type needs a phone. Example: a tablet with
                        // TYPE_NOTIFICATION gives false || true, so it is allowed.
                        boolean canSetRingtone = isPhoneCapable() ||
                            ringtoneType != RingtoneManager.TYPE_RINGTONE;
                        if (canSetRingtone)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /* -----------------------------------------------------------
     * Audio Cache Service Receiver
     * --------------------------------------------------------- */

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {}
    }

    /* -----------------------------------------------------------
     * Audio Service connection and receiver
     * --------------------------------------------------------- */

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            // Keep this playlist and the playlist last used with the
            // audio service in sync.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                if (pendingTrackStart)
                {
                    playTrack(0);
                    pendingTrackStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is asked to load the Audio163042_cache.dat state file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio163042_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Ignores every broadcast unless the service holds this playlist, so another screen's playback
     * never changes these controls. After any state change, the list is redrawn so the row
     * indicators follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingPlaylist())
            {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, so pause shows at once, and
                        // the position is reset to 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // updateSeekBar also posts progressUpdater again, because the previous
                        // chain ends whenever playback stops playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)Audio163042.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked when playback stops, unless it already shows the
                        // no-track text.
                        if (statusText != null && !statusText.equals(Audio163042.this.getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }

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
                        int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String title = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A non-empty text that arrives
                    // while stopped is replaced with an empty title, unless the status already
                    // shows the no-track text.
                    if (title == null || title.length() == 0)
                    {
                        title = Audio163042.this.getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(Audio163042.this.getString(R.string.no_track)))
                            {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                }
                else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
                {
                    String messageText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (messageText != null)
                    {
                        setTrackTitle(messageText);
                    }
                }
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR, but onReceive changes no state for either action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /* -----------------------------------------------------------
     * Audio Playlist Manager Receiver
     * --------------------------------------------------------- */

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // wasPlaying must be computed before the local playlist is replaced. It is true
                // when the service has no playlist or holds one matching the old local playlist.
                boolean wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio163042_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    // The stored modes override whatever modes came with the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    copyStateAndCurrentSelection(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // Blink play 'time' if the playlist is currently paused.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Provide content if the initial playlist load failed.
                expandPlaylist();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {}
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio163042_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    copyStateAndCurrentSelection(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163042.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status string must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING changes anything here, by ending the refresh progress.
                String statusText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    /* -----------------------------------------------------------
     * Internal classes and interfaces
     * --------------------------------------------------------- */

    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_BLOCKING_PROGRESS);
                    // Metadata counts as present only when it is non-null and not the object
                    // returned by TrackMetadata.empty(), compared by reference.
                    if (info != null && info != TrackMetadata.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        String streamTitle = info.getSongTitle();
                        // getSongTitle must not return null here. An empty stream title leaves
                        // only the item title.
                        if (streamTitle.length() > 0)
                        {
                            // Example: item title "Radio", song "Song" and a "\n" line separator
                            // give "Radio\n\nSong".
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value selects the online text. The four lines that
                        // follow fill in listener counts and bitrate through format strings.
                        String line1 = (info.online != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                        String line2 = getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                        String line3 = getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                        String line4 = getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                        String line5 = getString(R.string.metadata_bitrate, info.bitrate);
                        StringBuilder builder = new StringBuilder();
                        builder.append(line1)
                            .append(separator)
                            .append(line2)
                            .append(separator)
                            .append(line3)
                            .append(separator)
                            .append(line4)
                            .append(separator)
                            .append(line5);
                        trackInfoShoutcast = builder.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so their dialog rows are hidden. The
                    // scroll position resets to the top for the new details.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (item.type.isLiveStream() && (info == null || info == TrackMetadata.empty()))
                    {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Background pass that reconciles the cache records with the files on disk and with the
     * player's state, returning whether any record changed. owner must be set before execute,
     * because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio163042 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Needs both a playlist and a cache service. Otherwise nothing changes and the result
            // is false.
            if (owner.playlist != null && owner.cacheService != null)
            {
                // When caching is disabled, exists stays false, so every item recorded as
                // downloaded is reset to not downloaded.
                boolean autoDeleted = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    boolean isPlayingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (isPlayingPlaylist)
                    {
                        audioItem = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When another playlist is playing, rows are compared against
                        // AudioItem.empty(). playingSong is only acted on together with
                        // isPlayingPlaylist.
                        audioItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean playingSong = item.matches(audioItem);
                            boolean contains = owner.cacheService.contains(uri);
                            if (contains)
                            {
                                // First ensure the status matches with the cache copy.
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Check to see if the cached file still exists.
                                if (cacheItem.downloaded)
                                {
                                    boolean exists = false;
                                    if (autoDeleted)
                                    {
                                        if (owner.cacheService != null)
                                        {
                                            if (uri != null && uri.length() > 0)
                                            {
                                                String filePath = owner.cacheService.getFilePath(uri);
                                                File file = new File(filePath);
                                                if (file.exists())
                                                {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!exists)
                                    {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is cacheable and not live. Items marked playing or
                                // streaming that are not the current track of this playlist are
                                // set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlayingPlaylist || !playingSong)
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isPlayingPlaylist && playingSong)
                            {
                                // Reflect the player's current state for the track being played.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected audio service, only the check that downloaded files
                    // still exist is run.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean contains = owner.cacheService.contains(uri);
                            if (contains)
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Check to see if the cached file still exists.
                                if (cacheItem.downloaded)
                                {
                                    boolean exists = false;
                                    if (autoDeleted)
                                    {
                                        String filePath;
                                        if (owner.cacheService != null)
                                        {
                                            if (uri != null && uri.length() > 0)
                                            {
                                                filePath = owner.cacheService.getFilePath(uri);
                                                File file = new File(filePath);
                                                if (file.exists())
                                                {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!exists)
                                    {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (owner.playlist != null)
                {
                    AudioCacheService service = owner.cacheService;
                }
            }
            // The flag is boxed because the task's result type is Object, and onPostExecute casts
            // it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {}

        /**
         * Skipped when cancelled. A true result redraws the list so the rows show the updated
         * cache states.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled())
            {
                if (changed && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
