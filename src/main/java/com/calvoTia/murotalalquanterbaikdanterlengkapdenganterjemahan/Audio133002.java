package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
 * The activity is its own listener three times over: the playlist adapter reports row taps to
 * onItemClick and long presses to onCreateContextMenu with the row index, and onClick receives
 * every music control button registered in onCreate. Most state sits in fields read by several
 * callbacks, so lifecycle order matters: onCreate decides how the playlist arrives, onStart binds
 * the player and registers receivers, and onStop undoes both.
 */
@SuppressWarnings("unchecked")
public class Audio133002 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
    // views
    protected RecyclerView recyclerView;
    /**
     * Positions the list and supplies the first fully visible row, which savePlaylistPosition
     * stores under "listIndex" and setupRecyclerAdapter scrolls back to.
     */
    protected LinearLayoutManager layoutManager;

    // icons

    private int activeIconColor = -536870913;
    /**
     * Both icon colours start from the same constant and are replaced by applyThemeColors; the
     * active colour tints the transport buttons and texts, and the inactive one tints the shuffle
     * and repeat indicators while those modes are off.
     */
    private int inactiveIconColor = -536870913;
    /**
     * Holds the last toolbar swatch other than -1; onToolbarSwatchReady paints the music controls
     * background with it.
     */
    private int toolbarColor;

    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the two managed dialogs: preparing the progress dialog starts the metadata lookup,
     * and the lookup's result replaces it with the track info dialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog fills its sections
     * and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the info dialog, reset to 0 for new info, saved across rotation, and
     * applied by a posted scrollTo once the description has been laid out.
     */
    int trackInfoScrollY;

    /**
     * The info dialog's texts, written by fillTrackInfo and saved and restored with the instance
     * state so a recreated dialog shows the same content; fillTrackInfo always sets artist, album
     * and year to empty strings, which onPrepareDialog turns into hidden sections.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // track info
    AudioItem pendingInfoItem;
    /**
     * The running background lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the url of the last live stream whose lookup produced no metadata; written by
     * showTrackInfo's posted step, compared by hasNewBadHtml, and saved under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel; it is saved
     * so that after rotation onCreate requests the playlist with a zero max age and
     * onPrepareDialog refills the recreated dialog.
     */
    boolean showingTrackInfo;

    // ringtone settings
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches read twice, when onCreateContextMenu decides which entries to add and again
     * when onContextItemSelected acts, so clearing one both hides and disables that action;
     * shareMenuVisible separately decides whether the options menu keeps its share action.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    // for requesting permissions
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in both fields means no set-as request is outstanding. They carry the chosen
     * action and track across the rationale dialog, the system settings screen and the permission
     * callback, and are saved in the instance state so a rotation in between does not lose them.
     */
    private int pendingTrackIndex = -1;
    /**
     * Request codes that double as the choice of sound type; they go to
     * ActivityCompat.requestPermissions and come back in onRequestPermissionsResult, where each
     * maps to one RingtoneManager type.
     */
    static private final int PERMISSION_RINGTONE = 1;
    static private final int PERMISSION_NOTIFICATION = 2;
    static private final int PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen, recognised in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // parent activity lookup
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // playlist
    private static boolean autoPlayOnStart = true;
    /**
     * When true, the next player connection or adapter setup starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean needsRefresh;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's object when
     * the two match, after which shuffle, repeat and index changes made here act on the very
     * object the service holds.
     */
    private Playlist playlist;

    // player service
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested marks a bindService call
     * already made so onStart does not bind a second time. onStop unbinds when either is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Non-null exactly while registered: created and registered in onStart, unregistered and
     * cleared in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // cache service
    private AudioCacheService audioCacheService;
    /**
     * Follow the cache service connection: set true on connect, and on disconnect set false while
     * cacheListener is dropped.
     */
    private boolean cacheBound;
    private StatusListener cacheListener;

    // ringtone receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // widgets
    private SeekBar seekBar;
    /**
     * Views looked up lazily and cached because the controls come from an inflated stub; onStop
     * clears trackTitleView and seekBar, and playTrack clears trackTitleView, so the next use
     * looks them up again and updateSeekBar refills the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // blinker
    private boolean blinkVisible = false;

    // status
    private String statusText;

    // toast
    private Toast toast = null;

    // interval for play progress updates (milliseconds)
    private static final int PROGRESS_TICK_INTERVAL = 1000;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread after the current callback returns; it is used to defer dialog swaps.
     */
    private final Handler handler = new Handler();

    // cache update task
    private CacheStatusUpdater cacheStatusTask;

    // playlist update receiver
    private PlaylistManagerReceiver playlistReceiver;

    // bar colors
    int themeColor = -1;

    // detect device rotation changes
    private int lastRotation = -1;

    private boolean playlistExpandable;
    private boolean retainingConfig;

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Each tick applies blinkVisible to the elapsed-time label and then flips it, so starting from
     * false the first tick hides the label, the second shows it, and so on; startBlinking and
     * stopBlinking control the timer, and stopBlinking forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio133002.this.currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the analytics event key; with the fixed "Audio" prefix it always returns
     * "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A swatch of -1 means none was supplied: the active colour then becomes the primary colour of
     * the toolbar theme attribute, or stays unchanged if no such theme is set. The inactive colour
     * is derived from the active one through that same theme and otherwise equals it. Each view is
     * tinted only if the layout has it, so a missing control is skipped; updateShuffleIcon and
     * updateRepeatIcon later retint the two indicators for the current modes.
     */
    private void applyThemeColors(int swatchColor)
    {
        // get color to apply to controls

        if (swatchColor == -1)
        {
            int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (style != 0)
                this.activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, style));
        }
        else
        {
            this.activeIconColor = swatchColor;
        }

        // Default when the toolbar theme attribute is absent: inactive and active colours are the
        // same.
        this.inactiveIconColor = this.activeIconColor;
        int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0)
        {
            Context theme = ThemeUtils.getThemedContext(this, style);
            this.inactiveIconColor = ThemeUtils.getInactiveColor(theme, this.activeIconColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) this.findViewById(R.id.track_title); // track title
        if (textView != null)
            textView.setTextColor(this.activeIconColor);

        textView = (TextView) this.findViewById(R.id.time_current); // elapsed time
        if (textView != null)
            textView.setTextColor(this.activeIconColor);

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) this.findViewById(R.id.time_total); // total time
        if (textView != null)
            textView.setTextColor(this.activeIconColor);
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for error toasts; any other value throws
     * IllegalArgumentException, and the callers in this class pass only the three constants
     * handled here.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Checks run in order, each failing one showing a long toast and returning: external storage
     * mounted, a playlist present, a valid index with an item, not a live stream, and, for
     * ringtones only, a device with phone service. On success it starts SetRingtoneService with
     * the item, the playlist folder and the type; SetRingtoneReceiver listens for that service's
     * RINGTONE_SET and ERROR actions. It runs only once the permission steps are through, from
     * requestSaveWithPermission or onRequestPermissionsResult.
     */
    private void setAsSoundForType(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String message = this.getString(R.string.unable_to_set_no_external_storage,
                                            this.getSoundTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null)
        {
            // validate index

            AudioItem audioItem = null;
            // An out-of-range index leaves audioItem null, which ends in the
            // could-not-get-selected-item toast.
            if (this.playlist.isValidIndex(trackIndex))
                audioItem = this.playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    String message = this.getString(R.string.unable_to_set_live_stream,
                                                    this.getSoundTypeName(type));

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // check if device has service

                if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    // device is wi-fi only

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                // set as ringtone

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);

                this.startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the request first so the dialog buttons and the permission callback can find it.
     * Without storage write permission it either shows a rationale dialog whose OK button asks for
     * the permission, or asks directly; either way the answer arrives in
     * onRequestPermissionsResult. With the permission already held it acts at once and clears the
     * pending pair; e.g. PERMISSION_ALARM for track 4 calls setAsSoundForType(4, TYPE_ALARM).
     */
    @TargetApi(23)
    private void requestSaveWithPermission(final int requestCode, final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale)
            {
                // show an explanation to the user first; the permission is requested when the
                // user accepts

                int stringId = R.string.file_save_permission_request;
                String message = this.getString(stringId);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time, so the code sent is the
                                // one still pending when OK is tapped.
                                ActivityCompat.requestPermissions(Audio133002.this, new String[]
                                {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                pendingRequestCode);
                                break;

                            // Cancel and any other button drop the request so no later callback
                            // acts on it.
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing with back or an outside tap also drops the request.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                this.showChoiceDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                // no explanation needed; request the permission

                ActivityCompat.requestPermissions(this, new String[]
                {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                requestCode);
            }
        }
        else
        {
            // we already have permission

            switch (requestCode)
            {
                case PERMISSION_RINGTONE:
                    this.setAsSoundForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION:
                    this.setAsSoundForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM:
                    this.setAsSoundForType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is complete once acted on, and no permission callback follows that would
            // clear it; an unknown code also reaches this point without acting.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio133002_playlist.json, with maxAge as the age
     * limit in milliseconds: onCreate passes 86,400,000 ms (one day), or 0 while track info is
     * pending, and onRestart passes a day. The answer arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.action.LOAD", null,
                                   this, Audio133002_PlaylistManager.class);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                        "Audio133002_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);
    }

    /**
     * Clears the task and pending item first, so a later cancel or rotation does not restart the
     * lookup. The dialog swap is posted to the handler because onPrepareDialog calls this directly
     * for streams that already failed, while the progress dialog is still being prepared. The
     * posted step removes the progress dialog, fills the info fields, resets the scroll position,
     * marks the info as showing and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        this.trackInfoTask = null;
        this.pendingInfoItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio133002.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio133002.this.fillTrackInfo(item, metadata);

                    Audio133002.this.trackInfoScrollY = 0;
                    Audio133002.this.showingTrackInfo = true;
                    Audio133002.this.showDialog(DIALOG_TRACK_INFO);
                    // A live stream whose lookup returned null or the empty metadata object has
                    // its url remembered, so reopening its info skips the network lookup.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()))
                        Audio133002.this.lastBadHtml = item.url;
                }
            });
        }
    }

    /**
     * Without metadata the title is the item title and the stream text is empty. With metadata a
     * non-empty song title goes after a blank line; e.g. item "Radio" and song "Tune" give
     * "Radio", two line separators, then "Tune". The stream text then lists, one per line, online
     * or offline status, current and unique listeners, peak, maximum and bitrate, each formatted
     * through its string resource.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        if (metadata == null || metadata == TrackMetadata.empty())
        {
            // no stream metadata

            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        else
        {
            // stream metadata; we may or may not have the track title

            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
            {
                // we have title and shoutcast metadata

                this.trackInfoTitle = item.title + lineSeparator +
                                      lineSeparator + metadata.getSongTitle();
            }
            else
            {
                // we have station title only

                this.trackInfoTitle = item.title;
            }

            // build shoutcast metadata info

            String shoutcastInfo = "";

            // Any non-zero online value counts as online.
            shoutcastInfo += (metadata.online != 0) ? this.getString(R.string.metadata_status_online)
                                                    : this.getString(R.string.metadata_status_offline);

            shoutcastInfo += lineSeparator;

            shoutcastInfo += this.getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners, metadata.uniqueListeners);

            shoutcastInfo += lineSeparator +
                             this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);

            shoutcastInfo += lineSeparator +
                             this.getString(R.string.metadata_max_listeners, metadata.maxListeners);

            shoutcastInfo += lineSeparator +
                             this.getString(R.string.metadata_bitrate, metadata.bitrate);

            this.trackInfoShoutcast = shoutcastInfo;
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and outside taps, which trigger neither button.
     */
    private void showChoiceDialog(String message,
                                  final DialogInterface.OnClickListener onClickListener,
                                  final DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);

        Dialog alert = builder.create();
        alert.show();
    }

    /**
     * Runtime write-settings permission exists from API 23; older devices always report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * First step of setting a sound on API 23 and later when WRITE_SETTINGS is not yet granted:
     * after an explanation, OK opens the system screen for this package, and onActivityResult
     * continues with requestSaveWithPermission using the stored pair. The full path is write
     * settings, then storage permission, then setAsSoundForType.
     */
    @TargetApi(23)
    private void requestWriteSettingsWithPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        int stringId = R.string.write_settings_permission_request;
        String message = this.getString(stringId);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));

                        // we will get the result at onActivityResult()

                        Audio133002.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        Audio133002.this.pendingRequestCode = -1;
                        Audio133002.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio133002.this.pendingRequestCode = -1;
                Audio133002.this.pendingTrackIndex = -1;
            }
        };

        this.showChoiceDialog(message, onClickListener, onCancelListener);
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a device reporting
     * PHONE_TYPE_NONE is treated as Wi-Fi only; that hides the ringtone entry and rejects ringtone
     * requests.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * True when the service is bound and its playlist matches this one; no playback state is
     * checked, so a paused or stopped player on the same playlist also counts, and callers that
     * need more test isPlaying or getPlaybackState.
     */
    private boolean isPlayingPlaylist()
    {
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Examples: title "T" with artist "A" and year "Y" gives "T (A, Y)". Title "T" with only a
     * year gives "T (Y)". No title but a uri gives the uri. A non-empty text is passed through the
     * listening_to format; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // audioItem may be null

        String text = "";

        // With a title present, the title leads and any artist, album and year follow in
        // parentheses.
        if (audioItem != null &&
            audioItem.title != null && audioItem.title.length() > 0)
        {
            text = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear)
            {
                text += " (";

                if (hasArtist)
                {
                    text += artist;

                    if (hasAlbum)
                        text += ", " + album;

                    if (hasYear)
                        text += ", " + year;
                }
                else
                {
                    // Album without artist; e.g. album "B" and year "Y" give "T (B, Y)".
                    if (hasAlbum)
                    {
                        text += album;

                        if (hasYear)
                            text += ", " + year;
                    }
                    else
                    {
                        if (hasYear)
                            text += year;
                    }
                }

                text += ")";
            }

            // Remote items get their url after a space; e.g. "T (A)" with url "u" becomes "T (A)
            // u" before formatting.
            if (audioItem.isRemote())
            {
                boolean hasText = text.length() > 0;
                if (hasText)
                    text += " " + audioItem.url;
                else
                    text = audioItem.url;
            }
        }
        else if (audioItem != null &&
                 audioItem.url != null && audioItem.url.length() > 0)
        {
            // An untitled item uses its url alone in place of the title.
            text = audioItem.url;
        }

        // An empty result stays empty rather than being formatted, so share callers can detect it
        // and substitute their default message.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Falls back to a fresh lookup when the cached view was cleared by onStop or playTrack;
     * onSaveInstanceState stores statusText so onCreate can reapply it to the recreated controls.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title; // need to save, as we may not be showing track yet

        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);

        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * Same lazy lookup as the title; a layout without the label makes this a no-op.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);

        if (this.currentTimeView != null)
            this.currentTimeView.setText(timeText);
    }

    /**
     * Same lazy lookup for the total duration label.
     */
    private void setTotalTimeText(String timeText)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);

        if (this.totalTimeView != null)
            this.totalTimeView.setText(timeText);
    }

    /**
     * Runs on the seek bar's message queue: it reads the player position in milliseconds, shows it
     * on the bar and label, and reposts itself every PROGRESS_TICK_INTERVAL while the player is
     * playing, so a pause or stop ends the loop at the next tick. updateSeekBar starts the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            Audio133002 activity = Audio133002.this;
            int position;

            // Returns without reposting, so a missing service or a seek bar cleared in onStop ends
            // the loop.
            if (activity.audioService == null)
                return;

            if (activity.seekBar == null)
                return;

            // update seekbar and time display

            position = activity.audioService.getPosition();
            // A position of -1 shows 0:00; the bar still receives -1, which ProgressBar clamps to
            // its minimum.
            if (position != -1)
            {
                activity.seekBar.setProgress(position);
                activity.setCurrentTimeText(formatTime(position));
            }
            else
            {
                activity.seekBar.setProgress(position);
                activity.setCurrentTimeText("0:00");
            }

            // update again after the interval; this stops when the player stops

            if (activity.audioService.isPlaying())
                activity.seekBar.postDelayed(activity.progressUpdater, PROGRESS_TICK_INTERVAL);
        }
    };

    /**
     * The mode is set on the activity's playlist and separately on the service's, which may be
     * another object. The service list is shuffled only when its order differs from ours, which
     * avoids a second shuffle when both fields refer to the one object already reordered above.
     * Then the indicator is updated, the mode stored under PLAYLIST_MODE and any non-empty message
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        // if player is playing the playlist, also set its mode, and shuffle it if necessary

        Playlist serviceList = ((this.audioService != null) ? this.audioService.getPlaylist() : null);

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sameOrder = (this.playlist != null) ? serviceList.hasSameOrder(this.playlist) : false;

                if (!sameOrder)
                    serviceList.shuffle();
            }
        }

        // update indicator icon

        this.updateShuffleIcon(mode);

        // save shuffle state

        SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                                                               Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode, which reads the stored value,
                // sees the new mode at once, for instance in onPrepareOptionsMenu.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * SHUFFLE only retints and keeps the current drawable; every other mode resets the drawable
     * and dims it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache's path for that uri; CacheStatusUpdater calls it from its background thread.
     */
    private boolean hasCachedFile(String uri)
    {
        return (this.audioCacheService != null &&
                uri != null && uri.length() > 0 &&
                new File(this.audioCacheService.getFilePath(uri)).exists());
    }

    /**
     * A null url also returns false, so such a stream shows its info without a lookup.
     */
    private boolean hasNewBadHtml(String html)
    {
        // a stream that failed to return metadata is not asked again for the same address

        return (html != null && !html.equals(this.lastBadHtml));
    }

    /**
     * OFF and unknown modes show the plain repeat icon dimmed, ONE_TRACK switches to the
     * repeat-one icon in the active colour, and ALL_TRACKS shows the plain icon in the active
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This second filter replaces the first, so the final tint is activeIconColor.
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode whenever it is bound, whichever playlist it holds; the activity's
     * playlist, the indicator and the stored REPEAT_MODE value follow, and a non-empty message is
     * shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // if player is playing the playlist, also set its mode

        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);

        // set mode for our playlist object

        if (this.playlist != null)
            this.playlist.repeatMode = mode;

        // update indicator icon

        this.updateRepeatIcon(mode);

        // save mode

        SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                                                               Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * The stored value wins: with no stored key the default name SEQUENTIAL comes back, so the
     * fallback chain below runs only if no preferences object is returned. An unrecognised stored
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // if we have saved state, use that

        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                                                               Context.MODE_PRIVATE);
        if (settings != null)
        {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }


    /**
     * Same lookup for the repeat mode under REPEAT_MODE, giving OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // if we have saved state, use that

        Playlist.RepeatMode mode = null;

        SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                                                               Context.MODE_PRIVATE);
        if (settings != null)
        {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }


    /**
     * One Toast is reused, so quick toggles replace the visible text instead of queueing a toast
     * each.
     */
    private void showToast(String message)
    {
        // note: message is not resource id

        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Marks the index current in the activity's playlist, takes the item from the adapter, hands
     * the whole playlist to the service with autoplay off and start index 0, then sends the play
     * action with the index as TRACK_INDEX. Without an item or a service nothing is sent. If not
     * yet bound it binds with the same intent and onServiceConnected updates the seek bar; if
     * already bound the seek bar is updated here.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        if (audioItem != null &&
            this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                                       this, this.audioService.getClass());

            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);

            this.startService(intent);

            // in case track is live stream, invalidate the cached track title to force update

            this.trackTitleView = null;

            // bind to player service if necessary

            if (!this.serviceBound)
            {
                // Marks the bind as requested so onStart does not bind again before the connection
                // arrives.
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // make sure progress bar gets updated

                this.updateSeekBar();
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index starts playback at once.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index >= 0)
        {
            this.playTrack(index);

            getEventKey();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the playlist index, both decoded in onContextItemSelected. An
     * invalid index gets no entries; a null item keeps the default header and loses the info entry
     * but still gets the set-as and share entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (this.playlist != null && this.playlist.isValidIndex(index))
        {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null)
            {
                // set menu title

                menu.setHeaderTitle(audioItem.title);

                // add track info item

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // set default menu title

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add 'set as' options

            if (this.ringtoneEnabled &&
                this.hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // add share option

            if (this.shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 goes straight to the superclass. Otherwise the group picks the action and the
     * item id is the playlist index; groups 11 to 19 cover caching and playback with the same
     * convention. An unknown group returns the superclass result at once, and every handled group
     * reports true even when a guard inside skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        int index = item.getItemId();
        if (index != -1)
        {
            // the group id selects the action, the item id stores the playlist index

            int queueIndex = index;

            switch (item.getGroupId())
            {
                // While write-settings is still missing, the settings screen comes first and
                // continues into the storage step on return; otherwise the storage step starts
                // now. E.g. on API 23 without the grant, choosing ringtone for track 2 opens
                // settings, then onActivityResult calls
                // requestSaveWithPermission(PERMISSION_RINGTONE, 2).
                case 1: // set as ringtone
                    if (this.ringtoneEnabled)
                    {
                        if (!this.canWriteSettings())
                            this.requestWriteSettingsWithPermission(PERMISSION_RINGTONE, queueIndex);
                        else
                            this.requestSaveWithPermission(PERMISSION_RINGTONE, queueIndex);
                    }
                    break;

                case 2: // set as notification sound
                    if (this.notificationEnabled)
                    {
                        if (!this.canWriteSettings())
                            this.requestWriteSettingsWithPermission(PERMISSION_NOTIFICATION, queueIndex);
                        else
                            this.requestSaveWithPermission(PERMISSION_NOTIFICATION, queueIndex);
                    }
                    break;

                case 3: // set as alarm sound
                    if (this.alarmEnabled)
                    {
                        if (!this.canWriteSettings())
                            this.requestWriteSettingsWithPermission(PERMISSION_ALARM, queueIndex);
                        else
                            this.requestSaveWithPermission(PERMISSION_ALARM, queueIndex);
                    }
                    break;

                case 4: // share
                    if (this.shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(queueIndex);
                            if (audioItem != null)
                            {
                                // Uses the row's own item rather than the service's current track,
                                // so sharing any row shares that row.
                                String nowPlaying =  this.buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                {
                                    // unable to get now-playing text; use default message

                                    nowPlaying = this.getString(R.string.listening_to,
                                                                ThemeHelper.getThemeName(this, this.themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            this.startActivity(shareIntent);
                    }
                    break;

                // onSaveInstanceState keeps the pending item under the "GettingTrackInfo" key;
                // showing the progress dialog runs onPrepareDialog, which starts the lookup for
                // this item.
                case 6: // track info
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(queueIndex);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // save audio item in case user rotates screen

                            this.pendingInfoItem = audioItem;

                            // show "getting track info" dialog

                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Only cacheable items that are not live streams are downloaded, directly through
                // the bound cache service or otherwise by an intent that starts AudioCacheService
                // with AUTOPLAY true.
                case 11: // cache track and play
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(queueIndex);
                        if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                // download and autoplay

                                this.audioCacheService.download(audioItem.url, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                                           this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);

                                this.startService(intent);
                            }

                            getEventKey();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the entry above but with AUTOPLAY false, so the track is only stored.
                case 12: // cache track
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(queueIndex);
                        if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                // download only

                                this.audioCacheService.download(audioItem.url, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                                           this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);

                                this.startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; unlike downloads there is no intent
                // fallback.
                case 13: // cancel
                    if (this.playlist != null &&
                        this.audioCacheService != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(queueIndex);
                        if (audioItem != null)
                        {
                            this.audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Both play choices go through playTrack with the row's index.
                case 14: // play offline
                    this.playTrack(index);

                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;

                case 15: // play online
                    this.playTrack(index);

                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;

                // The index is only validated: the pause action carries no index and pauses
                // whatever the service is playing, and is sent only when the service holds this
                // playlist.
                case 16: // pause
                    if (this.audioService != null &&
                        this.playlist != null)
                    {
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isValidIndex(index))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null,
                                                       this, this.audioService.getClass());

                            this.startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (this.audioService != null &&
                        this.playlist != null)
                    {
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isValidIndex(index))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null,
                                                       this, this.audioService.getClass());

                            this.startService(intent);
                        }
                    }
                    break;

                // When the service holds this playlist it is rewound to 0; in either branch the
                // cache's stored progress for the row's uri is reset to 0 if the cache is bound.
                // Any change refreshes the rows so the reset shows.
                case 18: // stop and reset
                    if (this.audioService != null &&
                        this.playlist != null)
                    {
                        boolean changed = false;

                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isValidIndex(index))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            // also tell cache

                            if (this.audioCacheService != null)
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);

                            changed = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            // also tell cache

                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            // refresh displayed items

                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes through the bound cache service, or otherwise by a DELETE intent to
                // AudioCacheService.
                case 19: // delete from cache
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(queueIndex);
                        if (audioItem != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteItem(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null,
                                                           this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);

                                this.startService(intent);
                            }
                        }
                    }
                    break;

                default: // we don't know this group index; see if superclass can handle it
                    return super.onContextItemSelected(item);
            }

            result = true;
        }
        else
        {
            // this was the generic item from this class; pass it to the superclass

            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * The playlist goes into the manager's static slot before the service is started, so the copy
     * is already in place when the SAVE action runs.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.action.SAVE", null,
                                   this, Audio133002_PlaylistManager.class);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                        "Audio133002_playlist.json");

        // hand playlist to the manager, which saves it to disk in the background

        Audio133002_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * On connection it shows progress, resumes blinking when paused on this playlist, then
     * reconciles playlists. A service with no tracks receives this playlist; one holding a
     * matching playlist lends its object, which replaces ours here and in the adapter so both
     * sides share index and modes. A pending needsRefresh starts track 0, and the indicators are
     * set last from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // called when we are bound to the service; get service object from binder

            ServiceBinder localBinder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) localBinder.serviceReference.get();

            serviceBound = true;

            // show current progress, if any

            updateSeekBar();

            // State broadcasts sent while this activity was stopped never reached the unregistered
            // receiver, so a paused player's blinking is restored here.
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist sPlaylist = audioService.getPlaylist();
                if (sPlaylist == null || sPlaylist.size() == 0)
                {
                    // service has no tracks; give it our playlist

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // use the service's copy if it is the same playlist

                    if (playlist.matches(sPlaylist))
                    {
                        playlist = sPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) // it may not have been created yet
                            adapter.setPlaylist(sPlaylist);
                    }
                }

                if (needsRefresh)
                {
                    Audio133002.this.playTrack(0);
                    needsRefresh = false;
                }
            }

            // set indicator icons

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The system calls this only when the connection is lost unexpectedly, not after
            // unbindService, which is why onStop clears serviceBound itself.
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is asked to load this playlist's cache record file,
     * Audio133002_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // called when we are bound to the cache service; get service object from binder

            ServiceBinder iBinder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) iBinder.serviceReference.get();

            cacheBound = true;

            audioCacheService.requestLoad("Audio133002_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Prepares a newly loaded or expanded playlist before it goes to the service. If the service
     * holds a different object for the same playlist, the service's current track is located in
     * the new copy: the old index is kept if it still points at the service's current item,
     * otherwise indexOf and then the url search find it; e.g. index 3 in the old copy and 5 in the
     * new gives 5. A service holding another playlist keeps it. Finally the playback state is
     * copied and the list set on the service.
     */
    private void syncPlaylist(Playlist playlist)
    {
        if (this.audioService == null || playlist == null)
            return;

        Playlist userList = this.audioService.getPlaylist();
        if (userList != null)
        {
            // The caller has already stored the new list in this.playlist, so equality here means
            // the service already holds an equal list and no index search is needed.
            if (!userList.equals(this.playlist))
            {
                if (!userList.matches(playlist))
                    return;

                // find the track the service is on in the new playlist

                int currentIndex = userList.getCurrentIndex();
                if (currentIndex == -1 ||
                    !AudioItem.areSame(userList.getItem(currentIndex), this.audioService.getCurrentItem()))
                {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        currentIndex = playlist.indexOf(currentItem);
                        if (currentIndex == -1)
                            currentIndex = playlist.indexOfUri(currentItem.url);
                    }
                    else
                        currentIndex = -1;
                }

                if (playlist.isValidIndex(currentIndex))
                    playlist.setCurrentIndex(currentIndex);
            }

            playlist.playbackState = this.audioService.getPlaybackState();
        }

        this.audioService.setPlaylist(playlist);
        this.audioService.startIndex = 0;
    }

    /**
     * Expands the refresh action view to show progress, or, before onCreateOptionsMenu has
     * supplied the item, sets startProgressWhenReady so that method starts it later.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
            this.startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if present and cancels any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);

        this.startProgressWhenReady = false;
    }

    /**
     * Shows zero progress and 0:00 when the player stops.
     */
    private void resetProgressViews()
    {
        if (this.seekBar == null)
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null)
            this.seekBar.setProgress(0);

        this.setCurrentTimeText("0:00");
    }

    /**
     * The bar is looked up afresh each time because onStop clears the cached one. It is enabled
     * only while the service holds this playlist: with a loaded track it gets the duration as
     * maximum, the position, both time labels and, while playing, a progress loop; the scrub
     * listener is reattached on every call and the play/pause buttons updated. Otherwise the bar
     * is disabled.
     */
    private void updateSeekBar()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null)
            return;

        if (this.audioService != null &&
            this.isPlayingPlaylist())
        {
            this.seekBar.setEnabled(true);

            // we are either playing it or paused on it

            if (this.audioService.hasTrack())
            {
                // a track has been loaded

                this.seekBar.setMax(this.audioService.getDuration());

                // The title is refilled only when the cached view was cleared, as after onStop or
                // playTrack.
                if (this.trackTitleView == null)
                    this.setTrackTitle(this.audioService.getNowPlayingText());

                int currentPos = this.audioService.getPosition();
                if (currentPos != -1)
                {
                    this.seekBar.setProgress(currentPos);
                    this.setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else
                {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                int trackDuration = this.audioService.getDuration();

                if (trackDuration != -1)
                {
                    this.setTotalTimeText(TimeFormatter.format(trackDuration));
                }
                else
                {
                    this.setTotalTimeText("0:00");
                }

                if (this.audioService.isPlaying())
                {
                    // player is active, update progress periodically

                    this.seekBar.postDelayed(this.progressUpdater, PROGRESS_TICK_INTERVAL);
                }
            }
            else
                this.seekBar.setProgress(0);

            // register seekbar change listener to allow scrubbing

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean user)
                {
                    // The user flag keeps programmatic updates from progressUpdater and from
                    // broadcasts from seeking the player; only touches move the playback position.
                    if (user &&
                        Audio133002.this.audioService != null)
                    {
                        if (Audio133002.this.isPlayingPlaylist())
                            Audio133002.this.audioService.seekTo(progress); // set new position if we are playing

                        // update time display

                        Audio133002.this.setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else
            this.seekBar.setEnabled(false);
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing while the service holds
     * this playlist, play otherwise; e.g. while the service plays another playlist the play button
     * shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // create button references if necessary

        boolean showPause = (isPlaying) && this.isPlayingPlaylist();

        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);

        if (this.playButton != null)
        {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (this.pauseButton != null)
        {
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the timer that flashes the elapsed time while paused.
     */
    private void startBlinking()
    {
        if (this.blinkTimer != null)
            this.blinkTimer.start();
    }

    /**
     * Needs the label reference; the timer is stopped and the label made visible whatever state
     * the last tick left it in.
     */
    private void stopBlinking()
    {
        if (this.blinkTimer != null &&
            this.currentTimeView != null)
        {
            // leave current time text visible

            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    /**
     * Builds a playlist carrying only the fixed id, the current modes and this class name, puts it
     * in the manager's static slot, then asks the manager to expand it from the four resource
     * arrays and save it to Audio133002_playlist.json. The result arrives as PLAYLIST_EXPANDED, or
     * as ERROR with ERROR_EXPANDING; both stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.action.EXPAND", null,
                                   this.getApplicationContext(), Audio133002_PlaylistManager.class);

        // build the playlist shell the playlist manager expands

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio133002/playlist_593566_417767_133002";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();

        Audio133002_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio133002_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio133002_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio133002_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio133002_track_types);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                        "Audio133002_playlist.json");

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        this.startService(intent);

        // show progress indicator in toolbar

        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so list state survives
     * reloads, then scrolls to the stored "listIndex" row. With needsRefresh set and the service
     * bound, track 0 starts when the player is stopped or paused on another playlist, and the flag
     * is cleared either way.
     */
    private void setupRecyclerAdapter()
    {
        if (this.recyclerView != null)
        {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            // if no adapter has been created:
            if (adapter == null)
            {
                // create adapter and connect to view

                Context context = this;

                adapter = new PlaylistAdapter(context, this, this, this.playlist,
                                            R.layout.audio_list_row_audio133002);

                this.recyclerView.setAdapter(adapter);
            }
            else
            {
                // reuse the existing adapter with the new playlist

                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(this.playlist);
            }

            // return to same position when app was last stopped

            SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int position = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null)
                    this.layoutManager.scrollToPosition(position);
            }

            if (this.needsRefresh &&
                this.playlist != null &&
                this.audioService != null)
            {
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !isSamePlaylist))
                {
                    // nothing was playing, or last state was paused on a different playlist

                    this.playTrack(0);
                }

                this.needsRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playlist's playback state and current index, in this activity's own preferences rather than
     * the shared mode file.
     */
    private void savePlaylistPosition()
    {
        if (this.layoutManager != null)
        {
            // save list position for next start

            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Continues a set-as request when the user returns from the settings screen: with the grant it
     * moves on to the storage step, without it the request is dropped. The superclass sees every
     * result.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // handle result from system write settings screen

        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // check if we now have permission

            if (this.canWriteSettings())
            {
                if (this.pendingRequestCode != -1 &&
                    this.pendingTrackIndex != -1)
                {
                    this.requestSaveWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                // no WRITE_SETTINGS permission

                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array, as for an interrupted request, counts as a denial. The pending
     * pair is cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSoundForType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSoundForType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSoundForType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Order matters here: the control stub is inflated before the buttons are looked up, and saved
     * state is read before choosing how the playlist arrives, since a pending info request changes
     * the load's max age. The playlist then comes one of three ways: built here from resources,
     * loaded through the manager, or, if the manager is already busy, delivered by its broadcast.
     */
    @SuppressWarnings("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio133002_activity_title);

        // set up playback buttons: they are not part of main layout

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's id as declared in its own layout instead of
            // replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // create list control used to display page

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true); // contents cannot change size

        // create layout manager to position elements in the view

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 means no theme id yet; the value later feeds the theme name in the default share
        // text.
        if (this.themeColor == -1)
            this.themeColor = ThemeHelper.getThemeId(this);

        // handle configuration changes

        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            // have saved config

            Bundle state = (Bundle) savedInstanceState;

            this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");

            this.lastBadHtml = state.getString("LastBad7Html");

            this.pendingInfoItem = state.getParcelable("GettingTrackInfo");
            // Track info counts as pending when a lookup was in progress or the info dialog was
            // showing.
            trackInfoPending = (this.pendingInfoItem != null) ? true : this.showingTrackInfo;

            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            this.statusText = state.getString("StatusText");

            // Reapplies the last title, since the controls were just recreated empty.
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);

            this.startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = state.getBoolean("NeedRefreshAction");

            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");

            this.pendingRequestCode = state.getInt("PendingRequestCode", -1);
            this.pendingTrackIndex = state.getInt("PendingTrackIndex", -1);
        }
        else
            trackInfoPending = false;

        this.needsRefresh = false;

        // Unless the manager is already loading or expanding, whose broadcast brings the list, it
        // is loaded or built here.
        if (!Audio133002_PlaylistManager.isLoading(this))
        {
            // determine if we should expand or load

            this.playlistExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio133002_track_types,
                                                         R.array.Audio133002_track_files);

            // A refresh action is offered only for expandable playlists.
            if (this.playlistExpandable)
            {
                // we have tracks: load playlist; if not found, playlist manager will notify us and
                // we can expand then

                this.needRefreshAction = true;

                // max age determines how long to wait before expiring a playlist; while track
                // info is shown or pending, any saved playlist is accepted

                long maxAge;
                if (!this.showingTrackInfo && !trackInfoPending)
                    maxAge = 86400000L;
                else
                    maxAge = 0L;

                this.requestPlaylistLoad(maxAge);
            }
            else
            {
                // build the playlist directly from the resource arrays

                Context context = this;
                // Non-expandable playlists are built synchronously from the resource arrays, so
                // the list appears at once with no manager round trip and no refresh action.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
                expander.id = "Audio133002/playlist_593566_417767_133002";

                expander = expander.fromResources(context, R.array.Audio133002_track_files,
                                               R.array.Audio133002_track_titles,
                                               R.array.Audio133002_track_descriptions,
                                               R.array.Audio133002_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();

                this.playlist = expander.build();

                this.setupRecyclerAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; after a rotation the values restored
            // above are kept.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio133002_track_types,
                                                             R.array.Audio133002_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }

            // start the animation if the playlist is being updated in the background

            if (Audio133002_PlaylistManager.isExpanding(this))
                this.startRefreshAnimation();
        }

        // let volume keys control music volume

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // get rotation to check if it has changed later

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Kept so a later rotation can be detected.
        if (display != null)
            this.lastRotation = display.getRotation();

        // initialize colors

        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused by showDialog until removeDialog discards
     * them; onPrepareDialog refills them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                    {
                        // Clearing the flag stops onPrepareDialog from refilling, and
                        // onSaveInstanceState from capturing scroll for, a closed dialog.
                        Audio133002.this.showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio133002.this.showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog abandons the lookup and removes the dialog so the
                // next request builds a fresh one; with no task running the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio133002.this.trackInfoTask != null)
                        {
                            Audio133002.this.trackInfoTask.cancel(true);
                            Audio133002.this.trackInfoTask = null;
                            Audio133002.this.pendingInfoItem = null;

                            Audio133002.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Each of the info dialog's five sections shows its heading, divider and text together or
     * hides all three. Preparing the progress dialog starts the lookup that matches the item: live
     * streams use MetadataFetchTask unless their url already failed, assets use AssetMetadataTask
     * on a descriptor opened under the playlist folder, and other items use RemoteMetadataTask;
     * each hands its result to showTrackInfo. With no pending item the dialog is removed on the
     * next loop turn.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                // Skips filling unless the info is meant to be showing and the view exists.
                if (this.showingTrackInfo && this.trackInfoView != null)
                {
                    // title

                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title falls back to the no-title text rather than leaving a
                        // blank line.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                            textView.setText(this.trackInfoTitle);
                        else
                            textView.setText(this.getString(R.string.track_has_no_title));
                    }

                    // artist
                    // show heading, divider line and text, or none of them:

                    View view = this.trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine = this.trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // album
                    // show heading, divider line and text, or none of them:

                    view = this.trackInfoView.findViewById(R.id.album_heading);
                    viewLine = this.trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // year
                    // show heading, divider line and text, or none of them:

                    view = this.trackInfoView.findViewById(R.id.year_heading);
                    viewLine = this.trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // shoutcast text

                    view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = this.trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // description

                    view = this.trackInfoView.findViewById(R.id.description_heading);
                    viewLine = this.trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (viewLine != null)
                            viewLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // scroll view to the saved position

                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted so it runs after the new text is laid out;
                            // before layout the new content has no height to scroll into.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, Audio133002.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (viewLine != null)
                            viewLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (this.pendingInfoItem != null)
                {
                    final AudioItem audioItem = this.pendingInfoItem;

                    // Only live streams query stream metadata; files go through the asset or
                    // remote lookups below.
                    if (audioItem.type.isLiveStream())
                    {
                        // live stream: fetch its metadata, unless it already failed for this
                        // address

                        if (this.hasNewBadHtml(audioItem.url))
                        {
                            this.pendingInfoItem = audioItem;

                            MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener()
                            {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata)
                                {
                                    Audio133002.this.showTrackInfo(audioItem, metadata);
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[] { audioItem.url });
                        }
                        else
                        {
                            // show basic info without metadata

                            this.showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        // keep track info item for rest of routine

                        this.pendingInfoItem = audioItem;

                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                Audio133002.this.showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                        };

                        if (audioItem.isAsset())
                        {
                            // look in "assets" folder

                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            this.trackInfoTask = task;

                            try
                            {
                                String path = audioItem.url;
                                // The asset path is prefixed with the playlist folder; e.g. folder
                                // "audio" and url "a.mp3" give "audio/a.mp3", while a null or
                                // empty folder leaves the url as is.
                                if (this.playlist != null && this.playlist.folder != null &&
                                    !"".equals(this.playlist.folder))
                                {
                                    path = this.playlist.folder + "/" + path;
                                }

                                // openFd throws IOException for a missing asset, handled below.
                                AssetFileDescriptor fd = this.getAssets().openFd(path);

                                task.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // On failure the info dialog still appears, with empty metadata.
                                this.trackInfoTask = null;
                                this.pendingInfoItem = null;

                                if (this.handler != null)
                                {
                                    // the dialog can only be removed after it has been shown

                                    final AudioItem item = audioItem;
                                    this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Audio133002.this.showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // remote file

                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[] { audioItem.url });
                        }
                    }
                }
                else
                {
                    if (this.handler != null)
                    {
                        // the dialog can only be removed after it has been shown

                        this.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Audio133002.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The share action is forced visible with its icon, or removed when shareMenuVisible is false.
     * The refresh item is kept and remembered only when needRefreshAction is set, and a start
     * deferred by startRefreshAnimation runs now; otherwise the item is removed and the reference
     * dropped.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = false;

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                this.startRefreshAnimation();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, result);
    }

    /**
     * Cancels any running lookup, stops the blink timer and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // shutdown threads and listeners

        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingInfoItem = null;

        if (this.blinkTimer != null)
            this.blinkTimer.stop();

        this.audioService = null;
    }

    /**
     * Refresh stores the scroll position and expands the playlist again. Shuffle entries leave
     * result false, so the superclass also receives them, and repeat entries count as handled only
     * with a playlist. Share prefers the service's now-playing text unless it is the no-track
     * text, appends the url for remote items, falls back to the playlist's current item, and
     * finally to the theme-name message.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                this.savePlaylistPosition();
                this.expandPlaylist();

                result = true; // handled here

                getEventKey();
                this.getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                                               this, this.audioService.getClass());

                    this.startService(intent);
                }
                result = true; // handled here
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true; // handled here
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true; // handled here
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true; // handled here
                }
                break;

            case R.id.share:
                String nowPlaying = "";

                if (this.audioService != null &&
                    this.audioService.hasTrack())
                {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            boolean hasText = nowPlaying.length() > 0;
                            if (hasText)
                                nowPlaying += " " + audioItem.url;
                            else
                                nowPlaying = audioItem.url;
                        }
                    }
                }
                else if (this.playlist != null &&
                         this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    nowPlaying =  this.buildNowPlayingText(audioItem);
                }

                if (nowPlaying.length() == 0)
                {
                    // unable to get now-playing text; use default message

                    nowPlaying = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(shareIntent);

                result = true; // handled here
                break;

            default:
                break;
        }

        // True if handled here, otherwise whatever the superclass returns.
        return (result != false) || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio entries that match the stored modes; any repeat value other than ONE_TRACK
     * and ALL_TRACKS checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                int menuItemId = R.id.shuffle_mode_off;
                if (this.getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                    menuItemId = R.id.shuffle_mode_on;

                MenuItem shuffleItem = shuffleModeMenu.findItem(menuItemId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                int menuItemId;

                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = repeatModeMenu.findItem(menuItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs on every pause, so the scroll position and player state are stored before the activity
     * can be stopped or killed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        this.savePlaylistPosition();

        this.retainingConfig = false;
    }

    /**
     * Only for expandable playlists: refreshes the ad, then expands again if the manager's status
     * is EXPANDED, or reloads with a one-day age limit if it is SAVED; any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio133002_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                // reload if the saved playlist is older than a day

                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Set when the system asks for retained state during a configuration change; onPause clears
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate; the scroll offset is captured only while the info
     * dialog is showing, and the pending item only while a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (this.pendingInfoItem != null)
            state.putParcelable("GettingTrackInfo", this.pendingInfoItem);

        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        state.putString("StatusText", this.statusText);

        state.putInt("PendingRequestCode", this.pendingRequestCode);
        state.putInt("PendingTrackIndex", this.pendingTrackIndex);
    }

    /**
     * Binds the player with the START action and player type 0 only if no bind is done or pending,
     * registers each of the three receivers once, and refreshes the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayMode(this);

        // bind to the player service; this will cause it to start

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // set up receiver to get now-playing notifications

        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.registerAppReceiver(this.audioServiceReceiver, filter);
        }

        // set up receiver to handle setting new ringtone

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.registerAppReceiver(this.setRingtoneReceiver, filter);
        }

        // set up receiver to handle playlist operations

        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.registerAppReceiver(this.playlistReceiver, filter);
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache
     * updater, unbinds the player, unregisters the three receivers and forgets cached views, so
     * onStart can set everything up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // save playlist to disk unless a save is under way

        if (this.playlistExpandable &&
            !Audio133002_PlaylistManager.isSaving(this))
        {
            this.savePlaylistFile();
        }

        // stop cache updater if running

        if (this.cacheStatusTask != null)
        {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }

        // unbind player service

        if (this.serviceBound || this.serviceBindRequested)
        {
            // Unbinds even when the bind was only requested, because bindService registers the
            // connection before it connects.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        // release player service receiver

        if (this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        // release set ringtone service receiver

        if (this.setRingtoneReceiver != null)
        {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        // release playlist service receiver

        if (this.playlistReceiver != null)
        {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // forget cached UI refs

        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service while it holds this playlist; otherwise they
     * only move the current marker in the local list without starting playback. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // handle music button click

        if (id == R.id.play) // play button
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                Intent intent = new Intent(this.audioService.getPlayAction(), null,
                                           this, this.audioService.getClass());

                int trackIndex = ((this.playlist != null) ? this.playlist.getCurrentIndex() : 0);

                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                this.startService(intent);

                getEventKey();
                this.getActivityTitleForAnalytics();
            }
        }
        else
        {
            if (id == R.id.pause) // pause button
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null,
                                               this, this.audioService.getClass());

                    this.startService(intent);
                }
            }
            else
            {
                if (id == R.id.stop) // stop button
                {
                    if (this.audioService != null)
                    {
                        Intent intent = new Intent(this.audioService.getStopAction(), null,
                                                   this, this.audioService.getClass());

                        this.startService(intent);
                    }
                }
                else
                {
                    if (id == R.id.prev) // previous button
                    {
                        if (this.isPlayingPlaylist())
                        {
                            Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                                                       this, this.audioService.getClass());

                            this.startService(intent);
                        }
                        else if (this.playlist != null)
                        {
                            this.playlist.previous();

                            // refresh view

                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (id == R.id.next) // next button
                        {
                            if (this.isPlayingPlaylist())
                            {
                                Intent intent = new Intent(this.audioService.getNextAction(), null,
                                                           this, this.audioService.getClass());
                                this.startService(intent);
                            }
                            else if (this.playlist != null)
                            {
                                this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                                // refresh view

                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            if (id == R.id.indicator_shuffle)
                            {
                                // toggle shuffle mode

                                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

                                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                {
                                    String message = this.getString(R.string.audio_shuffle_is_on);
                                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                                }
                                else
                                {
                                    String message = this.getString(R.string.audio_shuffle_is_off);
                                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                                }
                            }
                            else
                            {
                                if (id == R.id.indicator_repeat)
                                {
                                    // toggle repeat mode

                                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                                    String message;

                                    switch (repeatMode)
                                    {
                                        case OFF:
                                            message = this.getString(R.string.repeating_current_song);
                                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                                            break;

                                        case ONE_TRACK:
                                            message = this.getString(R.string.repeating_all_songs);
                                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                                            break;

                                        case ALL_TRACKS:
                                            message = this.getString(R.string.repeat_is_off);
                                            this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        final String activityType = "Audio";
        return activityType;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = this.getString(R.string.Audio133002_activity_title);
        return title;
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

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The checker is static and shared by every instance.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The themeColor parameter, not the field of the same name, is passed on; -1 makes
     * applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int themeColor)
    {
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;

            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.toolbarColor);
        }

        this.applyThemeColors(themeColor);
    }

    /**
     * STATE_CHANGED maps the state name to the controls and then refreshes the rows to move the
     * current-track marker; POSITION_CHANGED moves the bar and label, NOW_PLAYING_TEXT_CHANGED
     * sets the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Checked first, so broadcasts about another playlist leave this screen untouched.
            if (!Audio133002.this.isPlayingPlaylist())
                return;

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");

                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState enumValue = AudioService.PlaybackState.valueOf(state);
                switch (enumValue)
                {
                    case Playing: // player is playing
                        Audio133002.this.updateSeekBar();

                        Audio133002.this.updatePlayPauseButtons(true);
                        Audio133002.this.stopBlinking();
                        break;

                    // While paused the play button shows and the elapsed time blinks until
                    // playback resumes or stops.
                    case Paused: // player is paused
                        Audio133002.this.updatePlayPauseButtons(false);
                        Audio133002.this.startBlinking();
                        break;

                    // On stop the progress resets and the title is cleared, unless it already
                    // shows the no-track text, which stays.
                    case Stopped: // player is stopped
                        Audio133002.this.resetProgressViews();
                        Audio133002.this.updatePlayPauseButtons(false);
                        Audio133002.this.stopBlinking();

                        // erase displayed title unless it is the "no track" text

                        if (Audio133002.this.statusText != null &&
                            !Audio133002.this.statusText.equals(Audio133002.this.getString(R.string.no_track)))
                        {
                            String title = "";
                            Audio133002.this.setTrackTitle(title);
                        }
                        break;

                    // Preparing shows the pause button before playback begins; progress reads zero
                    // until the first position arrives.
                    case Preparing: // player is preparing
                        if (Audio133002.this.audioService != null)
                            Audio133002.this.setTrackTitle(Audio133002.this.audioService.getNowPlayingText());

                        Audio133002.this.updatePlayPauseButtons(true);
                        Audio133002.this.stopBlinking();

                        if (Audio133002.this.seekBar != null)
                            Audio133002.this.seekBar.setProgress(0);

                        Audio133002.this.setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // update current track marker

                RecyclerView.Adapter adapter = Audio133002.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
                {
                    // update progress bar and time text for seek bar

                    if (Audio133002.this.seekBar == null)
                        return;

                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                    Audio133002.this.seekBar.setProgress(position);
                    Audio133002.this.setCurrentTimeText(formatTime(position));
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track text; a real text is blanked while the
                    // player is stopped, unless the title already shows no-track.
                    if (text == null || text.length() == 0)
                        text = Audio133002.this.getString(R.string.no_track);
                    else
                    {
                        if (Audio133002.this.audioService != null &&
                            Audio133002.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            Audio133002.this.statusText != null &&
                            !Audio133002.this.statusText.equals(Audio133002.this.getString(R.string.no_track)))
                        {
                            // player is stopped; clear the title

                            text = "";
                        }
                    }

                    Audio133002.this.setTrackTitle(text);
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
                {
                    String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (text != null)
                    {
                        Audio133002.this.setTrackTitle(text);
                    }
                }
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
     * LOADED and EXPANDED share one routine: decide whether the service should get the new copy,
     * keep the current modes, install the playlist, sync it with the service and refresh the list
     * and indicators. LOADED also resaves the file, refreshes the seek bar and resumes blinking
     * when paused, while EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding,
     * and an ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap because the match is made against the old playlist; a
                // service with no list also takes the new copy.
                boolean updateServiceList = (Audio133002.this.audioService != null) &&
                                            ((Audio133002.this.audioService.getPlaylist() == null) ||
                                             Audio133002.this.audioService.getPlaylist().matches(Audio133002.this.playlist));

                // remember shuffle/repeat modes

                Playlist.RepeatMode savedRepeatMode = Audio133002.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio133002.this.getShuffleMode();

                Playlist playlist = Audio133002_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio133002.this.playlist = playlist;

                    Audio133002.this.playlist.repeatMode = savedRepeatMode;
                    Audio133002.this.playlist.shuffleMode = savedShuffleMode;

                    Audio133002.this.syncPlaylist(Audio133002.this.playlist);

                    Audio133002.this.setupRecyclerAdapter();
                    Audio133002.this.updateShuffleIcon(Audio133002.this.getShuffleMode());
                    Audio133002.this.updateRepeatIcon(Audio133002.this.getRepeatMode());

                    // save new copy of file

                    Audio133002.this.savePlaylistFile();

                    if (updateServiceList)
                    {
                        // service is using this playlist; hand it the new copy

                        Audio133002.this.audioService.setPlaylist(Audio133002.this.playlist);
                        Audio133002.this.audioService.startIndex = 0;
                    }

                    Audio133002.this.updateSeekBar();

                    if (Audio133002.this.audioService != null &&
                        Audio133002.this.isPlayingPlaylist() &&
                        Audio133002.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        Audio133002.this.startBlinking();
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved copy could be loaded, the playlist is rebuilt by expansion.
                Audio133002.this.expandPlaylist();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateServiceList = (Audio133002.this.audioService != null) &&
                                            ((Audio133002.this.audioService.getPlaylist() == null) ||
                                             Audio133002.this.audioService.getPlaylist().matches(Audio133002.this.playlist));

                // remember shuffle/repeat modes

                Playlist.RepeatMode savedRepeatMode = Audio133002.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio133002.this.getShuffleMode();

                Playlist playlist = Audio133002_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio133002.this.playlist = playlist;

                    Audio133002.this.playlist.repeatMode = savedRepeatMode;
                    Audio133002.this.playlist.shuffleMode = savedShuffleMode;

                    Audio133002.this.syncPlaylist(Audio133002.this.playlist);

                    Audio133002.this.setupRecyclerAdapter();
                    Audio133002.this.updateShuffleIcon(Audio133002.this.getShuffleMode());
                    Audio133002.this.updateRepeatIcon(Audio133002.this.getRepeatMode());

                    if (updateServiceList)
                    {
                        // service is using this playlist; hand it the new copy

                        Audio133002.this.audioService.setPlaylist(Audio133002.this.playlist);
                        Audio133002.this.audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist was delivered, so the animation never outlives the
                // expansion.
                Audio133002.this.stopRefreshAnimation();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133002.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as a name string and is converted back to the enum.
                String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Audio133002.this.stopRefreshAnimation();
                            break;

                        default:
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
     * Background pass that reconciles cache records with the files on disk and with the player.
     * For each track it unmarks a download whose file is gone, starts queued downloads when
     * auto-download is on, turns a stale PLAYING or STREAMING state into STOPPED, and marks the
     * service's current item as STREAMING, PLAYING or PAUSED. Without the service only the
     * download check runs. The activity field must be assigned before execute; the result is true
     * when anything changed.
     */
    final class CacheStatusUpdater extends AsyncTask<Integer, Integer, Boolean>
    {
        Audio133002 activity;

        @Override
        protected final Boolean doInBackground(Integer... params)
        {
            boolean result = false;
            int listIndex;

            if (this.activity.playlist == null || this.activity.audioCacheService == null)
                return false;

            boolean autoDelete = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            boolean playlistSameAs;
            AudioItem servicePlaylistItem;

            if (this.activity.audioService != null)
            {
                playlistSameAs = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                // When the service plays another playlist, isServiceItem compares each row against
                // the empty item instead of the service's current one.
                servicePlaylistItem = (playlistSameAs != false) ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                // check each track in the list against the cache

                listIndex = this.activity.playlist.size();
                for (int index = 0; index < listIndex; index++)
                {
                    if (this.isCancelled())
                        break;

                    AudioItem listItem = this.activity.playlist.getItem(index);
                    if (listItem != null)
                    {
                        String uri = listItem.url;
                        boolean isServiceItem = listItem.matches(servicePlaylistItem);

                        if (this.activity.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);

                            if (cacheItem.downloaded)
                            {
                                // marked as downloaded; unmark it if the file is gone

                                boolean hasFile = this.activity.hasCachedFile(uri);
                                // A downloaded mark survives only if caching is enabled and the
                                // file exists; e.g. a file still on disk with caching disabled is
                                // unmarked anyway.
                                boolean keep = autoDelete && hasFile;

                                if (!keep)
                                {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                            }

                            CacheItem.CacheState uriState = cacheItem.state;

                            // Queued items are started only when auto-download is on, and only if
                            // cacheable and not a live stream.
                            if (autoDownload &&
                                uriState == CacheItem.CacheState.QUEUED)
                            {
                                // item is queued to download; make sure it is downloaded

                                if (listItem.isCacheable() && !listItem.type.isLiveStream())
                                    this.activity.audioCacheService.download(listItem.url, false, false);
                            }
                            else
                            {
                                if (uriState == CacheItem.CacheState.PLAYING ||
                                    uriState == CacheItem.CacheState.STREAMING)
                                {
                                    // A playing or streaming mark on any row other than the
                                    // service's current item of this playlist is reset to STOPPED.
                                    if (!playlistSameAs || !isServiceItem)
                                    {
                                        // player is no longer playing this item; set to stopped state

                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                        }

                        if (playlistSameAs &&
                            isServiceItem)
                        {
                            // Streaming versus local playback decides between STREAMING and
                            // PLAYING; a stopped player leaves the status untouched.
                            if (this.activity.audioService.isPlaying())
                            {
                                // player is playing the current track

                                if (this.activity.audioService.isStreaming())
                                {
                                    // player is playing from a remote location

                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    result = true;
                                }
                                else
                                {
                                    // player is playing from a local file

                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                // the current song is paused

                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            }
            else // audio service is not running
            {
                listIndex = this.activity.playlist.size();
                for (int index = 0; index < listIndex; index++)
                {
                    if (this.isCancelled())
                        break;

                    AudioItem listItem = this.activity.playlist.getItem(index);
                    if (listItem != null)
                    {
                        String uri = listItem.url;

                        if (this.activity.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                // marked as downloaded; unmark it if the file is gone

                                boolean hasFile = this.activity.hasCachedFile(uri);
                                boolean keep = autoDelete && hasFile;

                                if (!keep)
                                {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Refreshes the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // only refresh the list if anything has been updated

            if (!this.isCancelled() && updated)
            {
                if (this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
