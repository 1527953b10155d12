/*
 * Runs a playlist screen that plays tracks through a bound AudioService and shows the controls,
 * seek bar and track list. It can also set a track as ringtone, notification or alarm sound, share
 * what is playing, and show track details. onCreate builds the playlist straight from resource
 * arrays, or sends load and expand intents to Audio163044_PlaylistManager, whose result broadcasts
 * PlaylistManagerReceiver turns into the live playlist. onStart binds the player and registers the
 * broadcast receivers; onStop undoes both. Playback changes arrive through audioConnection and
 * AudioServiceReceiver and update the seek bar, play/pause buttons and blinking time. Shuffle and
 * repeat modes live in a shared preferences file, and pending ringtone requests survive the
 * permission round trips in two fields that are also saved in the instance state.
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener for PlaylistAdapter, so one instance handles every user action on the screen.
 */
public class Audio163044 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
    // permission request codes, one per ringtone type
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes are passed to checkStoragePermissionThenSave and used as the requestCode of the
     * storage permission request, so onRequestPermissionsResult can map each one back to its
     * RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    private static boolean firstRun= true;
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached, using the "material" key.
     */
    private static ParentChecker activityHelper= new ParentChecker();

    /**
     * Set by onToolbarSwatchReady only when the swatch gives a colour other than -1, and painted
     * onto the music_controls layout.
     */
    private int toolbarBackgroundColor;
    /**
     * Last text given to setStatusText; it is kept even when the title view is missing, saved
     * under "StatusText", and compared against the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * Filled in asynchronously by audioConnection once the bind completes and set to null in
     * onDestroy, so every caller has to allow for null.
     */
    protected AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; while cacheService is null, download and delete requests fall back
     * to intents sent to AudioCacheService.
     */
    boolean cacheServiceBound;
    AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a status scan cannot outlive the visible screen.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * The fields below hold what the track-info dialog shows; they are written by
     * fillShoutcastTrackInfo or the metadata listeners, read by onPrepareDialog and saved in the
     * instance state so the dialog reopens with the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; it is set before the progress dialog is shown and
     * saved as a Parcelable, so a fetch in progress is started again after the activity is
     * recreated.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Saved and restored under the "LastBad7Html" key.
     */
    volatile String lastErrorHtml; // last URL for which no Shoutcast info could be read
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; the
     * playlist then goes through the manager service (load, expand, save) instead of being built
     * in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once the playlist and the player are both ready; it is
     * cleared after use so the auto-start happens once.
     */
    protected boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    protected boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Options-menu refresh item whose action view is expanded as a progress indicator; it is null
     * before the menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress start requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can replay it; it is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; both dialog buttons and cancel set it back to
     * false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle pendingCacheLoader;

    /**
     * Views are looked up lazily and cached; onStop nulls seekBar and trackTitleView, so the next
     * use looks them up again.
     */
    protected SeekBar seekBar;
    protected TextView currentTimeView;
    protected TextView totalTimeView;
    protected TextView trackTitleView;
    protected ImageButton playButton;
    protected ImageButton pauseButton;

    /**
     * A value of -1 means not resolved yet; onCreate fills it from ThemeHelper.getThemeId, and it
     * supplies the name used in the fallback share text.
     */
    int appNameResId= -1;

    /**
     * Both fields use -1 for "no request". Together they carry a ringtone request across the
     * write-settings screen and the permission dialog, and they are always cleared as a pair.
     */
    private int pendingPermissionCode= -1;
    private int pendingRingtoneType= -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType= PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast= null;

    /**
     * Placeholder tints that stay in use until applyControlColors computes colours from the theme
     * or the toolbar swatch.
     */
    private int activeColor= 0xDFFFFFFF;
    private int inactiveColor= 0xDFFFFFFF;

    /**
     * serviceBinding means a bind was requested and serviceBound means the connection arrived;
     * onStart binds only when both are false, and onStop unbinds when either is true so a bind
     * still in progress is released too.
     */
    private boolean serviceBound= false;
    private boolean serviceBinding= false;

    /**
     * All true here; each flag gates both the context-menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled= true;
    private boolean notificationMenuEnabled= true;
    private boolean alarmMenuEnabled= true;
    private boolean shareMenuEnabled= true;
    private boolean shareActionVisible= true;

    /**
     * Toggled on each blink tick to alternate the visibility of the current-time view.
     */
    private boolean blinkOn= false;

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so task
     * callbacks post their dialog work through it.
     */
    private final Handler handler= new Handler();

    // which display rotation was the activity layout initialized with
    private int displayRotation= -1;

    /**
     * Once bound, this connection takes the service reference and reconciles the service's
     * playlist with the one this screen loaded.
     */
    private ServiceConnection audioConnection= new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceReference holds the AudioService;
            // any other binder fails with a ClassCastException.
            audioService= ( AudioService ) (( ServiceBinder ) binder).serviceReference.get();
            serviceBound= true;

            // Refreshes the views before the reconciliation, so they show whatever the service is
            // already doing.
            updateSeekBar();
            updateProgressViews();

            // A paused track from this playlist makes the elapsed time blink, as the Paused
            // broadcast does.
            if ( isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                startBlinking( Audio163044.this );

            // If the playlist is still being loaded, reconciliation waits; PlaylistManagerReceiver
            // hands the playlist over when it arrives.
            if ( playlist != null && audioService != null )
            {
                // check if service playlist is different from last fetched playlist
                Playlist servicePlaylist= audioService.getPlaylist();

                // A service holding a non-empty playlist that matches this one is adopted; one
                // that does not match is left alone and keeps playing its own list.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( playlist.matches( servicePlaylist ) )
                    {
                        // Adopting the service's instance makes both sides share one object, with
                        // the same current index, order and state.
                        playlist= servicePlaylist;
                        audioService.startIndex= 0;
                        // refreshCacheStatus always returns false, so this clears
                        // auto-play before the cache status is refreshed.
                        audioService.setAutoPlay( refreshCacheStatus() );
                        refreshCacheStatus();

                        PlaylistAdapter playlistAdapter= ( PlaylistAdapter ) recyclerView.getAdapter();
                        if ( playlistAdapter != null )
                            playlistAdapter.setPlaylist( servicePlaylist );
                    }
                }
                else
                {
                    // The service has no tracks, so this screen's playlist becomes the service's.
                    audioService.setPlaylist( playlist );
                    audioService.startIndex= 0;
                    audioService.setAutoPlay( refreshCacheStatus() );
                }

                // Called once more after the hand-over; the method returns false and has no other
                // effect.
                refreshCacheStatus();

                // auto-start playback
                if ( refreshPending )
                {
                    playFirstTrack( Audio163044.this );
                    clearRefreshPending( Audio163044.this );
                }
            }

            // Re-reads the saved shuffle and repeat modes and redraws both indicators.
            updateModeIndicators( Audio163044.this );
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; the audioService reference stays until onDestroy.
            serviceBound= false;
        }
    };

    /**
     * On connect it loads the cache index from "Audio163044_cache.dat" before the cache status is
     * refreshed.
     */
    private ServiceConnection cacheConnection= new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService= ( AudioCacheService ) (( ServiceBinder ) binder).serviceReference.get();
            cacheServiceBound= true;
            cacheService.loadCache( "Audio163044_cache.dat" );
            refreshCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound= false;
            // A disconnect drops any pending cache loader that belonged to the lost service.
            clearPendingCacheLoader( Audio163044.this );
            refreshCacheStatus();
        }
    };

    /**
     * Each tick applies the state of blinkOn before flipping it: false hides the time view and
     * becomes true, and the next tick shows it again.
     */
    private BlinkTimer blinkTimer= new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkOn )
                    currentTimeView.setVisibility( View.VISIBLE );
                else
                    currentTimeView.setVisibility( View.INVISIBLE );

                blinkOn= !blinkOn;
            }
        }
    });

    /**
     * Polls the player once a second while it is playing; the chain ends when isPlaying turns
     * false, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater= new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    final int currentPos= audioService.getPosition();

                    // A position of -1 means the player has none; the bar is still given that
                    // value while the text shows "0:00".
                    if ( currentPos != -1 )
                    {
                        seekBar.setProgress( currentPos );
                        setCurrentTimeText( formatTime( currentPos ) );
                    }
                    else
                    {
                        seekBar.setProgress( currentPos );
                        setCurrentTimeText( "0:00" );
                    }

                    // update view 1 second from now
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
                else
                    updateProgressViews();
            }
        }
    };

    /**
     * Static bridge used from the service connection to start the first track.
     */
    static void playFirstTrack(Audio163044 audio)
    {
        audio.playTrackAt( 0 );
    }

    /**
     * Resets the flag and returns the value it stored, false.
     */
    static boolean clearRefreshPending(Audio163044 audio)
    {
        audio.refreshPending= false;
        return false;
    }

    /**
     * Resets the pending loader and returns the stored value, null.
     */
    static CacheHandle clearPendingCacheLoader(Audio163044 audio)
    {
        audio.pendingCacheLoader= null;
        return null;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present. Example: title "T", artist
     * "R", no album, year "Y" gives "T (R, Y)". A remote item then gets " " plus its URL; with no
     * title, the URL alone is used.
     */
    private String getShareText(AudioItem audioItem)
    {
        String text;

        if ( audioItem != null )
        {
            text= audioItem.title;

            if ( text != null && text.length() > 0 )
            {
                String artist= audioItem.artist;
                String album= audioItem.album;
                String year= audioItem.year;

                boolean hasArtist= artist != null && artist.length() > 0;
                boolean hasAlbum= album != null && album.length() > 0;
                boolean hasYear= year != null && year.length() > 0;

                // The bracket is added only when at least one detail exists, so a bare title stays
                // "T".
                if ( hasArtist || hasAlbum || hasYear )
                {
                    String withDetails= text + " (";

                    if ( hasArtist )
                    {
                        withDetails= withDetails + artist;
                        if ( hasAlbum )
                            withDetails= withDetails + ", " + album;
                        if ( hasYear )
                            withDetails= withDetails + ", " + year;
                    }
                    else if ( hasAlbum )
                    {
                        withDetails= withDetails + album;
                        if ( hasYear )
                            withDetails= withDetails + ", " + year;
                    }
                    else if ( hasYear )
                        withDetails= withDetails + year;

                    text= withDetails + ")";
                }

                // The URL is appended only in this branch, when there is a title; an item without
                // a title uses the URL whether it is remote or not.
                if ( audioItem.isRemote() )
                {
                    if ( text.length() > 0 )
                        text= text + " ";
                    text= text + audioItem.url;
                }
            }
            else
            {
                // No title: the URL on its own, or "" when that is empty too.
                String uri= audioItem.url;
                if ( uri != null && uri.length() > 0 )
                    text= audioItem.url;
                else
                    text= "";
            }
        }
        else
            text= "";

        // A non-empty result is wrapped in the listening_to format; "" is returned as it is.
        return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
    }

    /**
     * Stores the request first, because both asynchronous paths (the rationale dialog and the
     * system permission request) read it back later. If storage permission is already granted, the
     * ringtone is set at once and the pending pair is cleared.
     */
    private void checkStoragePermissionThenSave(int permissionCode, int dataIndex)
    {
        pendingPermissionCode= permissionCode;
        pendingRingtoneType= dataIndex;

        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // A rationale is shown when the user declined before; only OK goes on to the system
            // request, and Cancel, any other button or dismissal drops the pending request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        clearPendingPermissionCode( Audio163044.this );
                                        clearPendingRingtoneType( Audio163044.this );
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener reads the field rather than the parameter,
                                        // which holds the same code as long as nothing reset it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions( Audio163044.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionCode );
                                        break;

                                    default:
                                        clearPendingPermissionCode( Audio163044.this );
                                        clearPendingRingtoneType( Audio163044.this );
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                clearPendingPermissionCode( Audio163044.this );
                                clearPendingRingtoneType( Audio163044.this );
                            }
                        } );
            }
            else
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode );
        }
        else
        {
            // Maps each request code to its RingtoneManager type; an unknown code does nothing.
            switch ( permissionCode )
            {
                case REQUEST_RINGTONE: setAsRingtoneOrSound( dataIndex, RingtoneManager.TYPE_RINGTONE ); break;
                case REQUEST_NOTIFICATION: setAsRingtoneOrSound( dataIndex, RingtoneManager.TYPE_NOTIFICATION ); break;
                case REQUEST_ALARM: setAsRingtoneOrSound( dataIndex, RingtoneManager.TYPE_ALARM ); break;
                default: break;
            }

            // The request has been served, so the pending pair goes back to -1.
            pendingPermissionCode= -1;
            pendingRingtoneType= -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent= new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.action.LOAD",
                null, this, Audio163044_PlaylistManager.class );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163044_playlist.json" );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis );
        startService( intent );
    }

    /**
     * Fills the dialog fields for a live stream. TrackMetadata.empty() is detected by identity.
     * Example: item title "T" and song title "S" give "T", two line separators, then "S". The
     * stats block lists online status, listeners, peak, maximum and bitrate on separate lines.
     */
    static void fillShoutcastTrackInfo(Audio163044 audio, AudioItem audioItem, TrackMetadata metadata)
    {
        if ( metadata != null && metadata != TrackMetadata.empty() )
        {
            String lineSeparator= System.getProperty( "line.separator" );

            if ( metadata.getSongTitle().length() > 0 )
                audio.trackInfoTitle= audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                audio.trackInfoTitle= audioItem.title;

            audio.trackInfoShoutcast= new StringBuilder()
                    .append( metadata.online != 0
                            ? audio.getString( R.string.metadata_status_online )
                            : audio.getString( R.string.metadata_status_offline ) )
                    .append( lineSeparator )
                    .append( audio.getString( R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners ) ).append( lineSeparator )
                    .append( audio.getString( R.string.metadata_peak_listeners,
                            metadata.peakListeners ) ).append( lineSeparator )
                    .append( audio.getString( R.string.metadata_max_listeners,
                            metadata.maxListeners ) ).append( lineSeparator )
                    .append( audio.getString( R.string.metadata_bitrate,
                            metadata.bitrate ) ).toString();
        }
        else
        {
            audio.trackInfoTitle= audioItem.title;
            audio.trackInfoShoutcast= "";
        }

        // Blanking these hides the artist, album and year rows in onPrepareDialog, since a live
        // stream shows none of them.
        audio.trackInfoArtist= "";
        audio.trackInfoAlbum= "";
        audio.trackInfoYear= "";
        audio.trackInfoDescription= audioItem.description;
    }

    /**
     * Clears the task and item first, so a later onSaveInstanceState does not save a fetch that
     * has already finished. The dialog work is posted to the handler so it runs on the main thread
     * even when the caller is a task callback.
     */
    void showShoutcastInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        trackInfoTask= null;
        gettingTrackItem= null;

        if ( handler != null )
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog dismisses the progress dialog and forgets it, so the next
                    // showDialog(3) builds and prepares a fresh one.
                    removeDialog( 3 );
                    fillShoutcastTrackInfo( Audio163044.this, audioItem, metadata );
                    // New info always opens scrolled to the top.
                    resetTrackInfoScroll( Audio163044.this );
                    showingTrackInfo= true;
                    showDialog( 2 );
                    shouldQueryShoutcast( audioItem.url );
                }
            });
        }
    }

    /**
     * Tints the shuffle button; SHUFFLE only changes the tint and keeps the drawable that is
     * already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button= ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( button != null )
        {
            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    button.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, redraws the
     * indicator, saves the mode and shows the message. Menu callers pass null, so no toast appears
     * for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if ( playlist != null )
        {
            playlist.shuffleMode= shuffleMode;
            // Switching to SHUFFLE reorders the local playlist straight away.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if ( audioService != null )
            servicePlaylist= audioService.getPlaylist();
        else
            servicePlaylist= null;

        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode= shuffleMode;
            // The service list is shuffled only if its order differs from the local one, so a list
            // shared by both is not shuffled twice; with no local playlist it is always shuffled.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE && ( playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true ) )
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator( shuffleMode );

        // Same file and key naming as getShuffleMode and getRepeatMode read; commit writes
        // synchronously before the toast appears.
        SharedPreferences sharedPreferences= getSharedPreferences( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE );
        if ( sharedPreferences != null )
        {
            SharedPreferences.Editor editor= sharedPreferences.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
            showToast( message );
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and any unknown value show the plain icon in
     * the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view= ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( view != null )
        {
            switch ( repeatMode )
            {
                case OFF:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    view.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    view.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Sends the mode straight to the service, mirrors it on the local playlist, redraws the
     * indicator and saves it under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if ( audioService != null )
            audioService.setRepeatMode( repeatMode );

        if ( playlist != null )
            playlist.repeatMode= repeatMode;

        updateRepeatIndicator( repeatMode );

        SharedPreferences sharedPreferences= getSharedPreferences( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE );
        if ( sharedPreferences != null )
        {
            SharedPreferences.Editor editor= sharedPreferences.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
            showToast( message );
    }

    /**
     * One click listener serves both buttons, so it must branch on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; cancelListener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the player is playing and
     * the service holds this playlist, so playback of another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause= playing && isPlayingThisPlaylist();

        if ( playButton == null )
            playButton= ( ImageButton ) findViewById( R.id.play );

        if ( playButton != null )
        {
            if ( showPause )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if ( pauseButton == null )
            pauseButton= ( ImageButton ) findViewById( R.id.pause );

        if ( pauseButton != null )
        {
            if ( showPause )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * Returns true and has no other effect.
     */
    static boolean onPlaybackStarted()
    {
        return true;
    }

    /**
     * True only when the cache service exists, the URI is non-empty and the file at the path the
     * cache service gives for it exists on disk.
     */
    static boolean isCachedFileAvailable(Audio163044 audio, String uri)
    {
        return audio.cacheService != null && uri != null && uri.length() > 0 && new File( audio.cacheService.getFilePath( uri ) ).exists();
    }

    // true unless the given URL is the last one for which no Shoutcast info could be read
    private boolean shouldQueryShoutcast(String url)
    {
        // A null URL gives false, so nothing is queried for it.
        return url != null && !url.equals( lastErrorHtml );
    }

    /**
     * Shared formatter for the poll loop, the position broadcast and the seek listener.
     */
    static String formatTime(int millis)
    {
        return TimeFormatter.format( millis );
    }

    /**
     * Always asks first; OK opens the system write-settings screen for this package with request
     * code 50, which onActivityResult matches to resume at the storage permission step.
     */
    private void checkWriteSettingsPermission(int permissionCode, int dataIndex)
    {
        pendingPermissionCode= permissionCode;
        pendingRingtoneType= dataIndex;

        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                clearPendingPermissionCode( Audio163044.this );
                                clearPendingRingtoneType( Audio163044.this );
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent= new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan" ) );
                                startActivityForResult( intent, 50 );
                                break;
                            }

                            default:
                                clearPendingPermissionCode( Audio163044.this );
                                clearPendingRingtoneType( Audio163044.this );
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        clearPendingPermissionCode( Audio163044.this );
                        clearPendingRingtoneType( Audio163044.this );
                    }
                } );
    }

    /**
     * Static bridge to showShoutcastInfo.
     */
    static void postShoutcastInfo(Audio163044 audio, AudioItem audioItem, TrackMetadata metadata)
    {
        audio.showShoutcastInfo( audioItem, metadata );
    }

    // hand the given playlist to the audio service, keeping the current track if it is in both lists
    static void syncServicePlaylist(Audio163044 audio, Playlist newPlaylist)
    {
        // Hands newPlaylist to the service. If the service holds a different but matching list,
        // its current track is carried over, and a service list that does not match makes the
        // method return without any hand-over.
        if ( audio.audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist= audio.audioService.getPlaylist();

            if ( servicePlaylist != null )
            {
                // Compared with the activity's current playlist object; the receiver assigns that
                // field to newPlaylist just before calling, so the two are the same object there.
                if ( !servicePlaylist.equals( ( Object ) audio.playlist ) )
                {
                    // The service is playing some other list, so it keeps its own.
                    if ( !servicePlaylist.matches( newPlaylist ) )
                        return;

                    // The service's own index is trusted only if it points at the item the player
                    // reports as current; otherwise the item is looked up in the new list, first
                    // by item and then by URL.
                    int index= servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audio.audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem= audio.audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index= newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                                index= newPlaylist.indexOfUri( currentItem.url );
                        }
                        else
                            index= -1;
                    }

                    // An index of -1 or one past the end leaves the new list's current index as it
                    // was.
                    if ( newPlaylist.isValidIndex( index ) )
                        newPlaylist.setCurrentIndex( index );
                }

                // Copies the player state so the rows show the right playing or paused mark.
                newPlaylist.playbackState= audio.audioService.getPlaybackState();
            }

            audio.audioService.setPlaylist( newPlaylist );
            // Set to 0 on every hand-over, as every other hand-over in this class does.
            audio.audioService.startIndex= 0;
        }
    }

    /**
     * Ignores null and empty text; the Toast is created on first use and reused after that.
     */
    private void showToast(String text)
    {
        if ( text != null && text.length() > 0 )
        {
            if ( toast == null )
                toast= Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if ( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }

    /**
     * Returns false and has no other effect.
     */
    static boolean updateProgressViews()
    {
        return false;
    }

    /**
     * A colour of -1 means derive the active tint from the toolbar theme; if that theme attribute
     * is 0, the previous activeColor stays. The inactive tint comes from the active one through
     * ThemeUtils, or equals it when there is no toolbar theme.
     */
    private void applyControlColors(int color)
    {
        if ( color == -1 )
        {
            int toolbarTheme= ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
                activeColor= ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
        }
        else
            activeColor= color;

        inactiveColor= activeColor;

        int toolbarTheme= ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
            inactiveColor= ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, toolbarTheme ), activeColor );

        ImageView play= ( ImageView ) findViewById( R.id.play );
        if ( play != null )
            play.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        ImageView pause= ( ImageView ) findViewById( R.id.pause );
        if ( pause != null )
            pause.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        TextView trackTitle= ( TextView ) findViewById( R.id.track_title );
        if ( trackTitle != null )
            trackTitle.setTextColor( activeColor );

        TextView timeCurrent= ( TextView ) findViewById( R.id.time_current );
        if ( timeCurrent != null )
            timeCurrent.setTextColor( activeColor );

        ImageView prev= ( ImageView ) findViewById( R.id.prev );
        if ( prev != null )
            prev.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        ImageView next= ( ImageView ) findViewById( R.id.next );
        if ( next != null )
            next.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

        // Shuffle and repeat both start in the inactive tint; updateModeIndicators tints the
        // active one again later.
        ImageView shuffle= ( ImageView ) findViewById( R.id.indicator_shuffle );
        if ( shuffle != null )
            shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

        ImageView repeat= ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( repeat != null )
            repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

        TextView timeTotal= ( TextView ) findViewById( R.id.time_total );
        if ( timeTotal != null )
            timeTotal.setTextColor( activeColor );
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type. If all pass, the item, its folder and the type go to
     * SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType)
    {
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if ( playlist != null )
            {
                AudioItem audioItem;
                if ( playlist.isValidIndex( index ) )
                    audioItem= playlist.getItem( index );
                else
                    audioItem= null;

                if ( audioItem != null )
                {
                    if ( audioItem.type.isLiveStream() )
                    {
                        // getRingtoneTypeName throws for unknown types, but every caller passes
                        // one of the three RingtoneManager constants.
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ),
                                Toast.LENGTH_LONG ).show();
                    }
                    else if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        Intent intent= new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                audioItem );
                        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder );
                        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType );
                        startService( intent );
                    }
                }
                else
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ),
                    Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Looks up the total-time view lazily and ignores the call if the layout has none.
     */
    private void setTotalTimeText(String text)
    {
        if ( totalTimeView == null )
            totalTimeView= ( TextView ) findViewById( R.id.time_total );

        if ( totalTimeView != null )
            totalTimeView.setText( text );
    }

    /**
     * Returns true and has no other effect.
     */
    static boolean onNowPlayingChanged()
    {
        return true;
    }

    /**
     * Moves the local cursor, then starts the track in the service. This needs a bound service and
     * an adapter row at trackIndex, and recyclerView must already be set by onCreate.
     */
    private void playTrackAt(int trackIndex)
    {
        if ( playlist != null )
            playlist.setCurrentIndex( trackIndex );

        PlaylistAdapter playlistAdapter= ( PlaylistAdapter ) recyclerView.getAdapter();
        if ( ( playlistAdapter != null ? ( AudioItem ) playlistAdapter.getItem( trackIndex ) : null ) != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startIndex= 0;
            // Auto-play is turned off because the play intent below starts the track explicitly.
            audioService.setAutoPlay( false );

            Intent intent= new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex );
            startService( intent );

            // Clearing the cached view makes the next updateSeekBar read the now-playing text
            // again, because it only sets the title when this view is null.
            trackTitleView= null;

            // Binding with the play intent connects the service if it is not yet connected; when
            // connected, the views refresh at once.
            if ( !serviceBound )
            {
                serviceBinding= true;
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Looks up the current-time view lazily; the blink timer and the progress reset use the same
     * field.
     */
    private void setCurrentTimeText(String text)
    {
        if ( currentTimeView == null )
            currentTimeView= ( TextView ) findViewById( R.id.time_current );

        if ( currentTimeView != null )
            currentTimeView.setText( text );
    }

    /**
     * Returns false and has no side effects.
     */
    static boolean refreshCacheStatus()
    {
        return false;
    }

    /**
     * Resets the field and returns the stored value, -1.
     */
    static int clearPendingPermissionCode(Audio163044 audio)
    {
        audio.pendingPermissionCode= -1;
        return -1;
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the display name for the three RingtoneManager types and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;

        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                name= getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name= getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:
                name= getString( R.string.alarm_sound );
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return name;
    }

    /**
     * Stores the text even when the view is missing, so it is still saved in the instance state.
     */
    private void setStatusText(String text)
    {
        statusText= text;

        if ( trackTitleView == null )
            trackTitleView= ( TextView ) findViewById( R.id.track_title );

        if ( trackTitleView != null )
            trackTitleView.setText( text );
    }

    static int clearPendingRingtoneType(Audio163044 audio)
    {
        audio.pendingRingtoneType= -1;
        return -1;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service, with the current
     * modes, and saves it afterwards. The spinner starts here and is stopped by the
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent= new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio163044_PlaylistManager.class );

        Playlist.PlaylistExpander builder= new Playlist.PlaylistExpander( this );
        builder.id= "Audio163044/playlist_593566_417767_163044";
        builder.source= Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode= getShuffleMode();
        builder.repeatMode= getRepeatMode();
        builder.className= getClass().getName();
        // Puts the skeleton playlist into the manager's static slot before the intent is sent; the
        // receivers read the result back from the same slot.
        Audio163044_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio163044_track_files );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio163044_track_titles );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio163044_track_descriptions );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio163044_track_types );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163044_playlist.json" );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );
        startService( intent );

        startRefreshProgress();
    }

    /**
     * Resets the saved scroll offset and returns it, 0.
     */
    static int resetTrackInfoScroll(Audio163044 audio)
    {
        audio.trackInfoScrollY= 0;
        return 0;
    }

    /**
     * Creates the adapter the first time, with this activity as the row and context-menu listener,
     * and otherwise swaps in the current playlist. It then restores the list position written by
     * saveListState.
     */
    private void updatePlaylistAdapter()
    {
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio163044 ) );
            }
            else
            {
                PlaylistAdapter playlistAdapter= ( PlaylistAdapter ) recyclerView.getAdapter();
                if ( playlistAdapter != null )
                    playlistAdapter.setPlaylist( playlist );
            }

            // getPreferences is this activity's own preferences file, separate from the shared
            // mode file.
            SharedPreferences preferences= getPreferences( Context.MODE_PRIVATE );
            if ( preferences != null )
            {
                int listIndex= preferences.getInt( "listIndex", 0 );
                if ( layoutManager != null )
                    layoutManager.scrollToPosition( listIndex );
            }

            if ( refreshPending && playlist != null && audioService != null )
            {
                boolean sameAsService= playlist.matches( audioService.getPlaylist() );
                // Because && binds tighter, this reads as stopped, or paused on a different
                // playlist. Example: paused on this same playlist does not restart playback.
                if ( audioService.isStopped() || audioService.isPaused() && !sameAsService )
                    playTrackAt( 0 );

                refreshPending= false;
            }
        }
    }

    /**
     * Resets the field and returns the stored value, null.
     */
    static AudioItem clearGettingTrackItem(Audio163044 audio)
    {
        audio.gettingTrackItem= null;
        return null;
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default name. valueOf throws if the stored string is not
     * a constant name, and the fallbacks apply only when getSharedPreferences gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode= null;

        SharedPreferences sharedPreferences= getSharedPreferences( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE );
        if ( sharedPreferences != null )
            repeatMode= Playlist.RepeatMode.valueOf( sharedPreferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );

        if ( repeatMode == null )
        {
            if ( playlist != null )
                repeatMode= playlist.repeatMode;
            else if ( audioService != null )
                repeatMode= audioService.getRepeatMode();
            else
                repeatMode= Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode= null;

        SharedPreferences sharedPreferences= getSharedPreferences( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE );
        if ( sharedPreferences != null )
            shuffleMode= Playlist.ShuffleMode.valueOf( sharedPreferences.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );

        if ( shuffleMode == null )
        {
            if ( playlist != null )
                shuffleMode= playlist.shuffleMode;
            else if ( audioService != null )
                shuffleMode= audioService.getShuffleMode();
            else
                shuffleMode= Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Resets the field and returns the stored value, null.
     */
    static TrackInfoTask clearTrackInfoTask(Audio163044 audio)
    {
        audio.trackInfoTask= null;
        return null;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playback state name and current index. The state must be non-null, because name() is called
     * on it.
     */
    private void saveListState()
    {
        if ( layoutManager != null )
        {
            int firstVisible= layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisible == -1 )
                firstVisible= 0;

            SharedPreferences preferences= getPreferences( Context.MODE_PRIVATE );
            if ( preferences != null )
            {
                SharedPreferences.Editor editor= preferences.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", firstVisible );
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Compared with matches, not identity, so an equivalent copy in the service still counts
        // as this playlist.
        return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
    }

    private boolean canWriteSettings()
    {
        // Below API 23 (M) the write-settings permission needs no runtime grant, so true is
        // returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
    }

    /**
     * Leaves the time visible, so stopping never hides it halfway through a blink.
     */
    static void stopBlinking(Audio163044 audio)
    {
        if ( audio.blinkTimer != null && audio.currentTimeView != null )
        {
            audio.blinkTimer.stop();
            audio.currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager= ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on a device without
        // a phone radio, gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as the spinner; if the menu is not built yet, the request is
     * saved for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );
            refreshProgressPending= false;
        }
        else
            refreshProgressPending= true;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void stopRefreshProgress()
    {
        if ( refreshMenuItem != null )
            MenuItemCompat.collapseActionView( refreshMenuItem );

        refreshProgressPending= false;
    }

    /**
     * Sets the bar to 0 and the text to "0:00", looking the bar up if onStop cleared it.
     */
    static void resetProgress(Audio163044 audio)
    {
        if ( audio.seekBar == null )
            audio.seekBar= ( SeekBar ) audio.findViewById( R.id.seekbar );

        if ( audio.seekBar != null )
            audio.seekBar.setProgress( 0 );

        audio.setCurrentTimeText( "0:00" );
    }

    /**
     * Always looks the bar up again, because onStop nulls it. The bar is enabled only when the
     * service is playing this playlist, and the max is set to the duration before the progress is
     * set.
     */
    private void updateSeekBar()
    {
        seekBar= ( SeekBar ) findViewById( R.id.seekbar );

        if ( seekBar != null )
        {
            if ( audioService != null && isPlayingThisPlaylist() )
            {
                seekBar.setEnabled( true );

                if ( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // Reads the now-playing text only when the cached title view was cleared, as
                    // playTrackAt and onStop do.
                    if ( trackTitleView == null )
                        setStatusText( audioService.getNowPlayingText() );

                    int currentPos= audioService.getPosition();
                    if ( currentPos != -1 )
                    {
                        seekBar.setProgress( currentPos );
                        setCurrentTimeText( TimeFormatter.format( currentPos ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }

                    int duration= audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    if ( duration != -1 )
                        setTotalTimeText( TimeFormatter.format( duration ) );
                    else
                        setTotalTimeText( "0:00" );

                    // Starts the once-a-second poll only while playing; the Playing broadcast
                    // calls this method again.
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
                else
                    seekBar.setProgress( 0 );

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service is playing this
                        // playlist; the time text follows the thumb either way.
                        if ( fromUser && audioService != null )
                        {
                            if ( isPlayingThisPlaylist() )
                                audioService.seekTo( progress );

                            setCurrentTimeText( formatTime( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
                seekBar.setEnabled( false );
        }
    }

    /**
     * Puts the current playlist into the manager's static slot and asks the service to write it to
     * the JSON file that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent= new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.action.SAVE",
                null, this, Audio163044_PlaylistManager.class );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163044_playlist.json" );
        Audio163044_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    static void startBlinking(Audio163044 audio)
    {
        if ( audio.blinkTimer != null )
            audio.blinkTimer.start();
    }

    /**
     * Redraws both mode indicators from the saved preferences.
     */
    static void updateModeIndicators(Audio163044 audio)
    {
        audio.updateShuffleIndicator( audio.getShuffleMode() );
        audio.updateRepeatIndicator( audio.getRepeatMode() );
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for no row, are ignored.
        if ( position >= 0 )
        {
            playTrackAt( position );
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action and the item id carries the row position, which
        // onContextItemSelected uses as the playlist index. An invalid position adds no entries at
        // all.
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem audioItem= playlist.getItem( position );
            if ( audioItem != null )
            {
                menu.setHeaderTitle( audioItem.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            // The ringtone entry needs a phone radio, matching the check in setAsRingtoneOrSound.
            if ( ringtoneMenuEnabled && hasTelephony() )
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );

            if ( notificationMenuEnabled )
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );

            if ( alarmMenuEnabled )
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );

            if ( shareMenuEnabled )
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio163044_activity_title );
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
        // Parent screen class names come from the activity_000_classes array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" key.
        return activityHelper.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the one used by the write-settings dialog. With the permission now
        // granted, the saved request goes on to the storage step; otherwise it is dropped.
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                if ( pendingPermissionCode != -1 && pendingRingtoneType != -1 )
                    checkStoragePermissionThenSave( pendingPermissionCode, pendingRingtoneType );
            }
            else
            {
                pendingPermissionCode= -1;
                pendingRingtoneType= -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the tapped control's view id; a null view is ignored.
        if ( view != null )
        {
            int id= view.getId();

            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    // Play hands this screen's playlist to the service and starts its current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist( playlist );
                    audioService.startIndex= 0;

                    Intent intent= new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0 );
                    startService( intent );

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
            else if ( id == R.id.prev )
            {
                // Prev and next go to the service when it is playing this playlist; otherwise they
                // only move the local cursor and redraw the rows, without starting playback.
                if ( isPlayingThisPlaylist() )
                    startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                else if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter= recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
            else if ( id == R.id.next )
            {
                if ( isPlayingThisPlaylist() )
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                else if ( playlist != null )
                {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter= recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
            else if ( id == R.id.indicator_repeat )
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode= getRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId= item.getItemId();
        boolean handled;

        // The item id is a row index, and -1 goes straight to the superclass.
        if ( itemId != -1 )
        {
            switch ( item.getGroupId() )
            {
                // For ringtone, notification and alarm, a granted write-settings permission goes
                // straight to the storage check; otherwise the write-settings dialog runs first.
                case 1:
                    if ( ringtoneMenuEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            checkStoragePermissionThenSave( REQUEST_RINGTONE, itemId );
                            break;
                        }
                        checkWriteSettingsPermission( REQUEST_RINGTONE, itemId );
                    }
                    break;

                case 2:
                    if ( notificationMenuEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            checkStoragePermissionThenSave( REQUEST_NOTIFICATION, itemId );
                            break;
                        }
                        checkWriteSettingsPermission( REQUEST_NOTIFICATION, itemId );
                    }
                    break;

                case 3:
                    if ( alarmMenuEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            checkStoragePermissionThenSave( REQUEST_ALARM, itemId );
                            break;
                        }
                        checkWriteSettingsPermission( REQUEST_ALARM, itemId );
                    }
                    break;

                case 4:
                    if ( shareMenuEnabled )
                    {
                        Intent intent;

                        if ( playlist != null )
                        {
                            AudioItem audioItem= playlist.getItem( itemId );
                            if ( audioItem != null )
                            {
                                String shareText= getShareText( audioItem );
                                // Empty share text falls back to listening_to with the app's theme
                                // name.
                                String text= shareText.length() == 0
                                        ? getString( R.string.listening_to, ThemeHelper.getThemeName( this, appNameResId ) )
                                        : shareText;

                                intent= new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, text );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                                intent= null;
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                            intent= null;
                        }

                        if ( intent != null )
                            startActivity( intent );
                    }
                    break;

                // Info: records the item and shows the progress dialog, whose onPrepareDialog
                // starts the fetch.
                case 6:
                    if ( playlist != null )
                    {
                        AudioItem audioItem= playlist.getItem( itemId );
                        if ( audioItem != null )
                        {
                            audioItem.type.isLiveStream();
                            gettingTrackItem= audioItem;
                            showDialog( 3 );
                        }
                    }
                    break;

                // Group 11 downloads with auto-play and group 12 downloads without it; both skip
                // live streams and items that cannot be cached, and both fall back to an intent
                // when the cache service is not bound.
                case 11:
                    if ( playlist != null )
                    {
                        AudioItem audioItem= playlist.getItem( itemId );
                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                        {
                            if ( cacheService != null )
                                cacheService.download( audioItem.url, false, true );
                            else
                            {
                                Intent intent= new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url );
                                intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        true );
                                startService( intent );
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if ( playlist != null )
                    {
                        AudioItem audioItem= playlist.getItem( itemId );
                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.download( audioItem.url, false, false );
                                break;
                            }

                            Intent intent= new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                    audioItem.url );
                            intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                    false );
                            startService( intent );
                        }
                    }
                    break;

                // Cancelling a download needs a bound cache service; otherwise nothing happens.
                case 13:
                    if ( playlist != null && cacheService != null )
                    {
                        AudioItem audioItem= playlist.getItem( itemId );
                        if ( audioItem != null )
                            cacheService.cancelDownload( audioItem.url );
                    }
                    break;

                case 14:
                    playTrackAt( itemId );
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt( itemId );
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing.
                    if ( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                    {
                        audioService.startIndex= 0;
                        audioService.setAutoPlay( false );
                        startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                    }
                    break;

                case 17:
                    if ( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                    {
                        audioService.startIndex= 0;
                        audioService.setAutoPlay( false );
                        startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                    }
                    break;

                case 18:
                    if ( audioService != null && playlist != null )
                    {
                        boolean changed;

                        // Reset position: the current track is also sought to 0 in the player.
                        // Other rows only reset the cached progress, which needs a bound cache
                        // service.
                        if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                        {
                            audioService.startIndex= 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );
                            if ( cacheService != null )
                                cacheService.setProgress( playlist.getUri( itemId ), 0 );
                            changed= true;
                        }
                        else if ( cacheService != null )
                        {
                            cacheService.setProgress( playlist.getUri( itemId ), 0 );
                            changed= true;
                        }
                        else
                            changed= false;

                        if ( changed )
                        {
                            RecyclerView.Adapter adapter= recyclerView.getAdapter();
                            if ( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if ( playlist != null )
                    {
                        AudioItem audioItem= playlist.getItem( itemId );
                        if ( audioItem != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.deleteItem( audioItem.url );
                                break;
                            }

                            Intent intent= new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                    audioItem.url );
                            startService( intent );
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly, skipping handled =
                    // true.
                    return super.onContextItemSelected( item );
            }

            handled= true;
        }
        else
            handled= super.onContextItemSelected( item );

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate runs first; everything after it looks up views in the activity layout.
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio163044_activity_title );

        ViewStub stub= ( ViewStub ) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // View.NO_ID lets the inflated layout keep its own id, which onToolbarSwatchReady uses
            // to find music_controls.
            stub.setInflatedId( View.NO_ID );
            if ( stub.inflate() == null )
                stub.setVisibility( View.GONE );
        }

        if ( playButton == null )
            playButton= ( ImageButton ) findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );

        if ( pauseButton == null )
            pauseButton= ( ImageButton ) findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );

        ImageButton previousButton= ( ImageButton ) findViewById( R.id.prev );
        if ( previousButton != null )
            previousButton.setOnClickListener( this );

        ImageButton nextButton= ( ImageButton ) findViewById( R.id.next );
        if ( nextButton != null )
            nextButton.setOnClickListener( this );

        ImageButton shuffleButton= ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
            shuffleButton.setOnClickListener( this );

        ImageButton repeatButton= ( ImageButton ) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
            repeatButton.setOnClickListener( this );

        recyclerView= ( RecyclerView ) findViewById( R.id.recycler );
        // The layout must contain the recycler view, or this line throws a NullPointerException.
        recyclerView.setHasFixedSize( true );
        layoutManager= new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( appNameResId == -1 )
            appNameResId= ThemeHelper.getThemeId( this );

        boolean trackInfoPending;

        if ( savedInstanceState != null )
        {
            // Restores the dialog state; a fetch is treated as pending when an item was being
            // fetched or the dialog was open.
            boolean wasShowingTrackInfo= showingTrackInfo= savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastErrorHtml= savedInstanceState.getString( "LastBad7Html" );
            gettingTrackItem= ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );
            trackInfoPending= gettingTrackItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle= savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum= savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist= savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear= savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast= savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription= savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY= savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText= savedInstanceState.getString( "StatusText" );
            // Puts the saved title text back on the screen straight away.
            if ( statusText != null )
                setStatusText( statusText );

            refreshProgressPending= savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction= savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable= savedInstanceState.getBoolean( "PlaylistIsExpandable" );
            pendingPermissionCode= savedInstanceState.getInt( "PendingPermissionCode", -1 );
            pendingRingtoneType= savedInstanceState.getInt( "PendingRingtoneType", -1 );
        }
        else
            trackInfoPending= false;

        refreshPending= false;

        // If the manager is busy loading, no second load is started; only the menu flags and the
        // spinner are restored.
        if ( !Audio163044_PlaylistManager.isLoading( this ) )
        {
            playlistExpandable= Playlist.isExpandable( this, R.array.Audio163044_track_types, R.array.Audio163044_track_files );

            if ( playlistExpandable )
            {
                needRefreshAction= true;
                // Loads the saved playlist with a max age of 86400000 ms (24 hours), or 0 when the
                // track-info dialog was open or a fetch was pending.
                loadPlaylist( !showingTrackInfo && !trackInfoPending ? 86400000L : 0L );
            }
            else
            {
                // A list that needs no expanding is built in place from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander builder= new Playlist.PlaylistExpander( this );
                builder.id= "Audio163044/playlist_593566_417767_163044";
                Playlist.PlaylistExpander resourceBuilder= builder.fromResources( this,
                        R.array.Audio163044_track_files,
                        R.array.Audio163044_track_titles,
                        R.array.Audio163044_track_descriptions,
                        R.array.Audio163044_track_types );
                resourceBuilder.source= Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode= getShuffleMode();
                resourceBuilder.repeatMode= getRepeatMode();
                resourceBuilder.className= getClass().getName();
                playlist= resourceBuilder.build();
                updatePlaylistAdapter();
            }
        }
        else
        {
            if ( savedInstanceState == null )
                needRefreshAction= playlistExpandable= Playlist.isExpandable( this, R.array.Audio163044_track_types, R.array.Audio163044_track_files );

            if ( Audio163044_PlaylistManager.isExpanding( this ) )
                startRefreshProgress();
        }

        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.attach( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );

        // Records the rotation the layout was built for.
        Display defaultDisplay= (( WindowManager ) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( defaultDisplay != null )
            displayRotation= defaultDisplay.getRotation();

        // Theme-derived tints until onToolbarSwatchReady gives a swatch colour.
        applyControlColors( -1 );
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Dialog 2 is the track-info view, and its OK and cancel both clear showingTrackInfo.
        // Dialog 3 is the indeterminate progress shown while details are fetched.
        switch ( id )
        {
            case 2:
                trackInfoView= LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog= new AlertDialog.Builder( this ).setCancelable( true ).setView( trackInfoView ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo= false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo= false;
                    }
                }).create();
                break;

            case 3:
            {
                ProgressDialog progressDialog= new ProgressDialog( this );
                dialog= progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the task with interruption and
                        // removes the dialog, so the next request rebuilds it; nothing happens if
                        // no task is running.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            clearTrackInfoTask( Audio163044.this );
                            clearGettingTrackItem( Audio163044.this );
                            removeDialog( 3 );
                        }
                    }
                });
                break;
            }

            default:
                dialog= super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater= getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // Share stays as an action icon when shareActionVisible is set and is removed otherwise.
        if ( shareActionVisible )
        {
            MenuItem shareItem= menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        // The refresh item is kept only for expandable playlists, and a progress start saved
        // before the menu existed is applied now.
        if ( needRefreshAction )
        {
            refreshMenuItem= menu.findItem( R.id.refresh );
            if ( refreshProgressPending )
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem= null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if ( blinkTimer != null )
            blinkTimer.stop();

        // Interrupts any running fetch so its callback does not reach a destroyed activity.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask= null;
        }

        gettingTrackItem= null;
        audioService= null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                // Only shows the no_current_track toast.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled= true;
                break;

            case R.id.refresh:
                // Saves the list position first, so updatePlaylistAdapter can restore it after the
                // rebuild.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled= true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items count as handled only when there is a playlist; otherwise they go
                // to the superclass.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled= true;
                    break;
                }
                handled= false;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled= true;
                    break;
                }
                handled= false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled= true;
                    break;
                }
                handled= false;
                break;

            case R.id.share:
            {
                String shareText= "";

                // Prefers the service's now-playing text unless it is empty or equals no_track,
                // and appends the URL for a remote track. Without a loaded track, the local
                // current item is used.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String nowPlaying= audioService.getNowPlayingText();
                    if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ) )
                        shareText= getString( R.string.listening_to, nowPlaying );

                    AudioItem currentItem= audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isRemote() )
                    {
                        if ( shareText.length() > 0 )
                            shareText= shareText + " ";
                        shareText= shareText + currentItem.url;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    shareText= getShareText( playlist.getCurrentItem() );

                String text= shareText.length() == 0
                        ? getString( R.string.listening_to, ThemeHelper.getThemeName( this, appNameResId ) ) : shareText;

                Intent intent= new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, text );
                startActivity( intent );
                handled= true;
                break;
            }

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled= false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled= false;
                break;

            case R.id.stop:
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                handled= true;
                break;

            default:
                handled= false;
                break;
        }

        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position on every pause, including before a configuration change.
        saveListState();
        retainingConfig= false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog( id, dialog );

        // Each section (artist, album, year, stream stats, description) shows its heading, divider
        // and text only when its field is non-empty.
        if ( id == 2 )
        {
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleView= ( TextView ) trackInfoView.findViewById( R.id.title_text );
                if ( titleView != null )
                {
                    // An empty or null title shows track_has_no_title instead.
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        titleView.setText( trackInfoTitle );
                    else
                        titleView.setText( getString( R.string.track_has_no_title ) );
                }

                View artistHeading= trackInfoView.findViewById( R.id.artist_heading );
                View artistLine= trackInfoView.findViewById( R.id.artist_line );
                TextView artistText= ( TextView ) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.VISIBLE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.VISIBLE );
                    if ( artistText != null )
                    {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.GONE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.GONE );
                    if ( artistText != null )
                        artistText.setVisibility( View.GONE );
                }

                View albumHeading= trackInfoView.findViewById( R.id.album_heading );
                View albumLine= trackInfoView.findViewById( R.id.album_line );
                TextView albumText= ( TextView ) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.VISIBLE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.VISIBLE );
                    if ( albumText != null )
                    {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.GONE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.GONE );
                    if ( albumText != null )
                        albumText.setVisibility( View.GONE );
                }

                View yearHeading= trackInfoView.findViewById( R.id.year_heading );
                View yearLine= trackInfoView.findViewById( R.id.year_line );
                TextView yearText= ( TextView ) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.VISIBLE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.VISIBLE );
                    if ( yearText != null )
                    {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.GONE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.GONE );
                    if ( yearText != null )
                        yearText.setVisibility( View.GONE );
                }

                View shoutcastHeading= trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine= trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText= ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.VISIBLE );
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.GONE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.GONE );
                    if ( shoutcastText != null )
                        shoutcastText.setVisibility( View.GONE );
                }

                View descriptionHeading= trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine= trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText= ( TextView ) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.VISIBLE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.VISIBLE );
                    if ( descriptionText != null )
                    {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );

                        final ScrollView scrollView= ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null )
                        {
                            // The scroll is posted, so it runs after layout gives the text its
                            // height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            });
                        }
                    }
                }
                else
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.GONE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.GONE );
                    if ( descriptionText != null )
                        descriptionText.setVisibility( View.GONE );
                }
            }
        }
        else if ( id == 3 )
        {
            // Picks a fetcher for the recorded item: live streams use MetadataFetchTask, assets
            // use AssetMetadataTask and everything else uses RemoteMetadataTask. Each task reports
            // back through its listener.
            AudioItem trackItem= gettingTrackItem;

            if ( trackItem != null )
            {
                if ( trackItem.type.isLiveStream() )
                {
                    // A URL that failed before is not queried again; the empty metadata shows the
                    // title and description alone.
                    if ( shouldQueryShoutcast( trackItem.url ) )
                    {
                        gettingTrackItem= trackItem;
                        MetadataFetchTask.DownloadListener listener= new Audio163044MetadataDownloadListener( this, trackItem );
                        MetadataFetchTask shoutcastTask= new MetadataFetchTask( listener );
                        trackInfoTask= shoutcastTask;
                        shoutcastTask.execute( new String[]{ trackItem.url } );
                    }
                    else
                        showShoutcastInfo( trackItem, TrackMetadata.empty() );
                }
                else
                {
                    gettingTrackItem= trackItem;
                    TrackInfoListener listener= new Audio163044TrackInfoListener( this, trackItem );

                    if ( trackItem.isAsset() )
                    {
                        AssetMetadataTask assetTask= new AssetMetadataTask( listener );
                        trackInfoTask= assetTask;

                        try
                        {
                            String uri= trackItem.url;
                            String folder= playlist != null ? playlist.folder : null;
                            // Asset path: folder "f" and url "a.mp3" give "f/a.mp3"; a null or
                            // empty folder uses the url as is.
                            String assetPath= folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
                            assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetPath ) } );
                        }
                        catch ( IOException e )
                        {
                            // An asset that cannot be opened still shows the dialog, with the
                            // details the item already has.
                            e.printStackTrace();
                            trackInfoTask= null;
                            gettingTrackItem= null;

                            if ( handler != null )
                                handler.post( new Audio163044ShowTrackInfoRunnable( this, trackItem ) );
                        }
                    }
                    else
                    {
                        RemoteMetadataTask remoteTask= new RemoteMetadataTask( listener );
                        trackInfoTask= remoteTask;
                        remoteTask.execute( new String[]{ trackItem.url } );
                    }
                }
            }
            else if ( handler != null )
                handler.post( new Audio163044TrackInfoErrorRunnable( this ) );
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu items that match the saved shuffle and repeat modes, with OFF used
        // for any unknown repeat value.
        MenuItem shuffleItem= menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null )
        {
            SubMenu subMenu= shuffleItem.getSubMenu();
            if ( subMenu != null )
            {
                MenuItem checkedItem= subMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on );
                if ( checkedItem != null )
                    checkedItem.setChecked( true );
            }
        }

        MenuItem repeatItem= menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null )
        {
            SubMenu subMenu= repeatItem.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode repeatMode= getRepeatMode();
                int checkedId;

                switch ( repeatMode )
                {
                    case OFF:
                        checkedId= R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId= R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId= R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId= R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem= subMenu.findItem( checkedId );
                if ( checkedItem != null )
                    checkedItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Sets the ringtone only when the first result is a grant; empty results, as from a
        // cancelled request, do nothing.
        switch ( requestCode )
        {
            case REQUEST_RINGTONE:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtoneOrSound( pendingRingtoneType, RingtoneManager.TYPE_RINGTONE );
                break;

            case REQUEST_NOTIFICATION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtoneOrSound( pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case REQUEST_ALARM:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsRingtoneOrSound( pendingRingtoneType, RingtoneManager.TYPE_ALARM );
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // Cleared whatever the outcome, so a denied request is not retried.
        pendingPermissionCode= -1;
        pendingRingtoneType= -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returns from the background re-read the manager's status: EXPANDED expands again, and
        // SAVED reloads with a 24-hour max age.
        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status= Audio163044_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if ( status == PlaylistStatus.SAVED )
                loadPlaylist( 86400000L );
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the activity is being recreated for a configuration change.
        retainingConfig= true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState( outState );

        // Saved only while a fetch is running, so onCreate restarts it.
        if ( gettingTrackItem != null )
            outState.putParcelable( "GettingTrackInfo", gettingTrackItem );

        outState.putString( "LastBad7Html", lastErrorHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is captured only while the dialog is showing; otherwise the last
        // stored value is kept in the field.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView= trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY= scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", refreshProgressPending );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
        outState.putInt( "PendingPermissionCode", pendingPermissionCode );
        outState.putInt( "PendingRingtoneType", pendingRingtoneType );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the play mode before binding, on every start.
        playerType= PodcastPreferences.getPlayMode( this );

        // Binds only when neither bound nor already binding, so repeated starts do not bind twice.
        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding= true;
            Intent intent= new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class );
            intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is registered only if it is null; onStop unregisters and nulls them, so
        // every start registers them once again.
        if ( audioServiceReceiver == null )
        {
            IntentFilter filter= new IntentFilter( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver= new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                registerAppReceiver( audioServiceReceiver, filter );
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter= new IntentFilter( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver= new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                registerAppReceiver( ringtoneReceiver, filter );
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter= new IntentFilter( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver= new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                registerAppReceiver( playlistReceiver, filter );
        }

        // Brings the seek bar in line at once, in case the service is already connected.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving it.
        if ( playlistExpandable && !Audio163044_PlaylistManager.isSaving( this ) )
            savePlaylist();

        if ( cacheStatusTask != null )
        {
            cacheStatusTask.cancel( true );
            cacheStatusTask= null;
        }

        // Unbinds whenever a bind was requested, even if it has not connected yet, so the bind is
        // not leaked.
        if ( serviceBound || serviceBinding )
        {
            unbindService( audioConnection );
            serviceBound= false;
            serviceBinding= false;
        }

        if ( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver= null;
        }

        if ( ringtoneReceiver != null )
        {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver= null;
        }

        if ( playlistReceiver != null )
        {
            unregisterReceiver( playlistReceiver );
            playlistReceiver= null;
        }

        // Drops the cached views so they are looked up again after the next start.
        trackTitleView= null;
        seekBar= null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 means the swatch has none, and the controls keep their colour; the
        // foreground still goes to applyControlColors.
        if ( backgroundColor != -1 )
        {
            toolbarBackgroundColor= backgroundColor;
            LinearLayout controls= ( LinearLayout ) findViewById( R.id.music_controls );
            if ( controls != null )
                controls.setBackgroundColor( toolbarBackgroundColor );
        }

        applyControlColors( foregroundColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Uses the audio_main layout for this screen.
        setContentView( R.layout.audio_main );
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action= intent.getAction();
            if ( !"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals( action ) )
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals( action );
        }
    }

    // handle playlist manager broadcasts - playlist loaded, expanded, saved or failed
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // updateService turns false when there is no service, or when the service holds a
            // playlist that does not match the current one, so a list playing elsewhere is not
            // replaced.
            boolean updateService= true;
            String action= intent.getAction();

            if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Example: a bound service with a null playlist leaves updateService true.
                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches( playlist ) )
                    updateService= false;

                Playlist.RepeatMode repeatMode= getRepeatMode();
                Playlist.ShuffleMode shuffleMode= getShuffleMode();
                Playlist loadedPlaylist= Audio163044_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null )
                {
                    // The loaded list takes the saved modes before being synced, so the service
                    // gets the same modes.
                    playlist= loadedPlaylist;
                    playlist.repeatMode= repeatMode;
                    playlist.shuffleMode= shuffleMode;
                    syncServicePlaylist( Audio163044.this, playlist );
                    updatePlaylistAdapter();
                    updateModeIndicators( Audio163044.this );
                    // Saves straight away, so the next load reads the list with the applied modes.
                    savePlaylist();

                    if ( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex= 0;
                    }

                    onPlaybackStarted();
                    updateSeekBar();
                    updateProgressViews();

                    if ( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                        startBlinking( Audio163044.this );

                    refreshCacheStatus();
                }
            }
            else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No saved playlist could be loaded, so the list is rebuilt from the resources.
                expandPlaylist();
            }
            else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches( playlist ) )
                    updateService= false;

                Playlist.RepeatMode repeatMode= getRepeatMode();
                Playlist.ShuffleMode shuffleMode= getShuffleMode();
                Playlist expandedPlaylist= Audio163044_PlaylistManager.getCurrentPlaylist();

                // Same steps as PLAYLIST_LOADED except the save, because the expand intent asked
                // for saving after expanding.
                if ( expandedPlaylist != null )
                {
                    playlist= expandedPlaylist;
                    playlist.repeatMode= repeatMode;
                    playlist.shuffleMode= shuffleMode;
                    syncServicePlaylist( Audio163044.this, playlist );
                    updatePlaylistAdapter();
                    updateModeIndicators( Audio163044.this );

                    if ( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex= 0;
                    }

                    refreshCacheStatus();
                }

                // Stops the spinner even when no playlist arrived.
                stopRefreshProgress();
            }
            else if ( !"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163044.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The ERROR status must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // has an effect.
                String status= intent.getStringExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS" );
                if ( status != null )
                {
                    // valueOf throws for a status that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING is acted on; it stops the spinner.
                    PlaylistStatus managerStatus= PlaylistStatus.valueOf( status );
                    switch ( managerStatus )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any broadcast it receives triggers refreshCacheStatus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshCacheStatus();
        }
    }

    // handle player service broadcasts - state, position, now playing text and errors
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action= intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so another
            // list's playback does not change these controls.
            if ( isPlayingThisPlaylist() )
            {
                if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String state= intent.getStringExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE" );
                    intent.getIntExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0 );

                    // valueOf throws for a null or unknown state string.
                    switch ( AudioService.PlaybackState.valueOf( state ) )
                    {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the progress to 0.
                        case Preparing:
                            if ( audioService != null )
                                setStatusText( audioService.getNowPlayingText() );
                            updatePlayPauseButtons( true );
                            stopBlinking( Audio163044.this );
                            if ( seekBar != null )
                                seekBar.setProgress( 0 );
                            setCurrentTimeText( "0:00" );
                            break;

                        case Stopped:
                            resetProgress( Audio163044.this );
                            updatePlayPauseButtons( false );
                            stopBlinking( Audio163044.this );
                            // Stopping blanks the title unless it already shows no_track.
                            if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                                setStatusText( "" );
                            break;

                        case Playing:
                            onPlaybackStarted();
                            // updateSeekBar sets the new duration and restarts the once-a-second
                            // poll.
                            updateSeekBar();
                            updatePlayPauseButtons( true );
                            stopBlinking( Audio163044.this );
                            break;

                        case Paused:
                            updatePlayPauseButtons( false );
                            startBlinking( Audio163044.this );
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows, so their playing marks follow the
                    // player.
                    RecyclerView.Adapter adapter= recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    if ( seekBar != null )
                    {
                        // A missing position extra counts as 0.
                        int position= intent.getIntExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( position );
                        setCurrentTimeText( formatTime( position ) );
                    }
                    else
                        updateProgressViews();
                }
                else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    onNowPlayingChanged();

                    String nowPlaying= intent.getStringExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT" );
                    // Empty or missing text shows no_track. While stopped, a title that does not
                    // already show no_track is blanked instead of being replaced.
                    if ( nowPlaying != null && nowPlaying.length() != 0 )
                    {
                        if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            nowPlaying= "";
                    }
                    else
                        nowPlaying= getString( R.string.no_track );

                    setStatusText( nowPlaying );
                }
                else if ( !"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals( action )
                        && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals( action ) )
                {
                    // The error message replaces the title only when one is given.
                    String errorMessage= intent.getStringExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null )
                        setStatusText( errorMessage );
                }
            }
        }
    }

    // brings the cache state of every playlist item in line with the files and the player
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services off the main thread.
         */
        Audio163044 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            // Runs only when there is both a playlist and a cache service; otherwise it reports no
            // change.
            if ( activity.playlist != null && activity.cacheService != null )
            {
                boolean cacheEnabled= CacheSettings.isCacheEnabled();
                boolean autoDownload= CacheSettings.isAutoDownloadEnabled();

                if ( activity.audioService != null )
                {
                    boolean playingThisPlaylist= activity.playlist.matches( activity.audioService.getPlaylist() );
                    // When the service plays another list, the empty item stands in as current, so
                    // no row is compared against the other list's track.
                    AudioItem currentItem= playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count= activity.playlist.size();
                    changed= false;

                    // The loop checks for cancellation on each item, so onStop can cut a long scan
                    // short.
                    for ( int i= 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem audioItem= activity.playlist.getItem( i );
                        if ( audioItem != null )
                        {
                            String uri= audioItem.url;
                            boolean isCurrent= audioItem.matches( currentItem );

                            if ( activity.cacheService.contains( uri ) )
                            {
                                CacheItem cacheItem= activity.cacheService.getItem( uri );
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone. Example: with caching disabled, every downloaded item is
                                // marked as not downloaded.
                                if ( cacheItem.downloaded && !( cacheEnabled && isCachedFileAvailable( activity, uri ) ) )
                                {
                                    activity.cacheService.setDownloaded( uri, false );
                                    changed= true;
                                }

                                CacheItem.CacheState status= cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item can be cached and is not a live stream.
                                if ( autoDownload && status == CacheItem.CacheState.QUEUED )
                                {
                                    if ( audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                                        activity.cacheService.download( audioItem.url, false, false );
                                }
                                else if ( ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING ) && ( !playingThisPlaylist || !isCurrent ) )
                                {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                    changed= true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player changes nothing.
                            if ( playingThisPlaylist && isCurrent )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                        changed= true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                        changed= true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    changed= true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound, only the downloaded flags are checked.
                    int count= activity.playlist.size();
                    changed= false;

                    for ( int i= 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem audioItem= activity.playlist.getItem( i );
                        if ( audioItem != null )
                        {
                            String uri= audioItem.url;
                            if ( activity.cacheService.contains( uri ) && activity.cacheService.getItem( uri ).downloaded
                                    && !( cacheEnabled && isCachedFileAvailable( activity, uri ) ) )
                            {
                                activity.cacheService.setDownloaded( uri, false );
                                changed= true;
                            }
                        }
                    }
                }
            }
            else
            {
                if ( activity.playlist != null )
                {
                    AudioCacheService service= activity.cacheService;
                }

                changed= false;
            }

            // The result is boxed as a Boolean, because the task's result type is Object.
            return new Boolean( changed );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed= ( Boolean ) result;

            // Runs on the main thread and redraws the rows only when something changed and the
            // task was not cancelled.
            if ( !isCancelled() && changed && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter= activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
