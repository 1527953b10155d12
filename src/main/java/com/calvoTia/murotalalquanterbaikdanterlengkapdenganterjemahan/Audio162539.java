/*
 * Shows a playlist of audio tracks in a RecyclerView with playback controls, and drives a bound
 * AudioService through start intents and through the service object the binder hands over. The
 * playlist is built straight from resource arrays or, when it is expandable, comes through the
 * Audio162539_PlaylistManager service. That service loads, expands or saves a JSON file and
 * reports back by broadcast to PlaylistManagerReceiver, which hands the new list to both the
 * adapter and the service. AudioServiceReceiver turns playback broadcasts into title, seek bar,
 * blink and play/pause changes, but only while the service is playing this screen's list. Shuffle
 * and repeat modes are stored in a shared preferences file and pushed to both the local and the
 * service playlist. Binding and receiver registration happen in onStart and are undone in onStop,
 * so the service and broadcast paths are live only while the screen is started.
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
 * Audio player screen that lists the playlist tracks and shows the playback controls.
 */
public class Audio162539 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.PlaylistItemListener,
    PlaylistAdapter.ContextMenuListener {
    private static boolean autoPlayOnStart = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it, with
     * the key "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentNavHelper = new AndromoActivity.ParentChecker(  );
    /**
     * Service object taken from the binder in playbackConnection. Most controls do nothing while
     * it is null, and onDestroy clears it. onServiceDisconnected clears only serviceBound, not
     * this reference.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * bindRequested it decides whether onStop must unbind and whether playTrack binds again or
     * just refreshes the seek bar.
     */
    private boolean serviceBound;
    /**
     * Cache service object set when cacheConnection connects. isCached, CacheSyncTask and several
     * context menu actions use it, and when it is null those actions send intents to
     * AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it. It is
     * saved across recreation, and onPrepareDialog leaves dialog 2 untouched while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings hold the sections of the track info dialog. fillTrackInfo fills them
     * and onSaveInstanceState saves them, so onCreate can restore them and dialog 2 can be rebuilt
     * after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Context menu group 6 sets it before showDialog(3), and
     * onPrepareDialog(3) reads it to pick a fetch task. It is saved as the parcelable
     * "GettingTrackInfo", so recreation while fetching makes onCreate load the playlist with a
     * zero age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Vertical scroll of the description in dialog 2. It is captured in onSaveInstanceState, reset
     * to 0 for each new result and applied in a post so the scroll runs after layout.
     */
    int trackInfoScrollY;
    /**
     * The value -1 means not yet read; onCreate fills it from ThemeHelper.getThemeId, and the
     * share fallbacks turn it into a theme name.
     */
    int themeIndex;
    /**
     * Uri compared against a live stream's uri in onPrepareDialog(3): when the two are equal, no
     * metadata fetch starts and the dialog shows empty metadata. It is volatile, so a write from
     * another thread is seen by the main thread. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the refresh menu item stays in the options menu. It is set when the track lists are
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * When true, the next refreshList or onServiceConnected plays track 0 and clears it. onCreate
     * sets it to false.
     */
    private boolean refreshPending;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * It gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The list shown by the adapter. After onServiceConnected adopts the service's matching list,
     * this is the same object the service plays, so index and state changes are shared.
     */
    private Playlist playlist;
    private CacheHandle playlistSource;
    /**
     * Background cache reconciliation; onStop cancels it and clears the field.
     */
    private Audio162539.CacheSyncTask cacheSyncTask;
    /**
     * Set when a refresh animation is asked for before the menu item exists. onCreateOptionsMenu
     * replays it, and it is saved across recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with
     * R.string.no_track by the Stopped and NOW_PLAYING_TEXT_CHANGED branches.
     */
    private String statusText;
    /**
     * Ringtone request in flight: a menu type of 1 to 3 and a row index, with -1 meaning none.
     * Both survive the write-settings and storage permission round trips, including recreation,
     * because they are saved in state.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    /**
     * Background colour from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * View caches looked up lazily by their setters. onStop clears trackTitleView and seekBar so
     * the next lookup finds the current views; playTrack clears trackTitleView so refreshSeekBar
     * asks the service for the title again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Receivers are non-null only while registered: onStart creates them once and onStop
     * unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerType;
    private View trackInfoView;
    private Toast toast;
    /**
     * Tint colours for the controls: active for play, pause, previous, next and the time texts,
     * and inactive for off shuffle and repeat indicators. applyColorTheme recomputes both.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Set once bindService has been called, so onStart does not bind twice before the connection
     * callback arrives; onStop clears it along with serviceBound.
     */
    private boolean bindRequested;
    /**
     * Switches for the context menu entries and the share action. Each starts true in the
     * constructor and is checked both when the menu is built and when an item is chosen.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Phase of the blink animation: the next tick shows the current time when true and hides it
     * when false, then flips the flag.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity;
     * showTrackInfo and onPrepareDialog use it to touch dialogs from callbacks.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int lastRotationValue;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blinking current time while paused; onDestroy stops it.
     */
    private BlinkTimer blinkTimer;
    /**
     * Updates the seek bar and current time once per second while playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels, the default STREAM player type, the initial colours and menu
     * switches, and builds the two service connections and the two periodic runnables that later
     * methods start and stop.
     */
    public Audio162539() {
        this.themeIndex = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both tint colours start at this fixed value until applyColorTheme runs at the end of
        // onCreate.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler(  );
        this.lastRotationValue = -1;
        // Connection for the playback service: once connected, it syncs the seek bar, blink state
        // and playlist with what the service is already doing.
        this.playbackConnection = new ServiceConnection(  ) {
            @Override
            public final void onServiceConnected( ComponentName name, IBinder binder ) {
                // The binder is cast to ServiceBinder, and its serviceReference gives the
                // AudioService object; this screen later reads state from that object and calls it
                // directly.
                Audio162539.this.audioService = (AudioService) ( (ServiceBinder) binder ).serviceReference.get(  );
                Audio162539.this.serviceBound = true;
                Audio162539.this.refreshSeekBar(  );
                // A service that was already paused on this list when the screen came back gets
                // its time blinking again.
                if ( isPlaylistPlaying(  ) && Audio162539.this.audioService.getPlaybackState(  ) == AudioService.PlaybackState.Paused ) {
                    Audio162539.this.startBlinking(  );
                }

                // Reconciles lists. A service with no list or an empty list receives this screen's
                // list without autoplay. A service already holding a matching list keeps its own
                // object, which becomes this screen's list and the adapter's list, so both share
                // one current index. A service playing some other list is left alone.
                if ( Audio162539.this.playlist != null && Audio162539.this.audioService != null ) {
                    Playlist servicePlaylist = Audio162539.this.audioService.getPlaylist(  );
                    if ( servicePlaylist == null || servicePlaylist.size(  ) == 0 ) {
                        Audio162539.this.audioService.setPlaylist( Audio162539.this.playlist );
                        Audio162539.this.audioService.startIndex = 0;
                        Audio162539.this.audioService.setAutoPlay( false );
                    } else if ( Audio162539.this.playlist.matches( servicePlaylist ) ) {
                        Audio162539.this.playlist = servicePlaylist;
                        Audio162539.this.audioService.startIndex = 0;
                        Audio162539.this.audioService.setAutoPlay( false );
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio162539.this.recyclerView.getAdapter(  );
                        if ( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }

                    // A play request recorded before the service was bound is carried out now,
                    // starting at the first track.
                    if ( Audio162539.this.refreshPending ) {
                        Audio162539.this.playTrack( 0 );
                        Audio162539.this.refreshPending = false;
                    }
                }

                // Icons are set from the saved preferences rather than from the service, so they
                // show the modes the user last chose.
                Audio162539.this.updateShuffleIcon( Audio162539.this.loadShuffleMode(  ) );
                Audio162539.this.updateRepeatIcon( Audio162539.this.loadRepeatMode(  ) );
            }

            @Override
            public final void onServiceDisconnected( ComponentName name ) {
                Audio162539.this.serviceBound = false;
            }
        };
        // Connection for the cache service. On connect it asks the service to load
        // "Audio162539_cache.dat"; on disconnect it clears playlistSource.
        this.cacheConnection = new ServiceConnection(  ) {
            @Override
            public final void onServiceConnected( ComponentName name, IBinder binder ) {
                Audio162539.this.audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceReference.get(  );
                Audio162539.this.cacheServiceBound = true;
                Audio162539.this.audioCacheService.requestLoad( "Audio162539_cache.dat" );
            }

            @Override
            public final void onServiceDisconnected( ComponentName name ) {
                Audio162539.this.cacheServiceBound = false;
                Audio162539.this.playlistSource = null;
            }
        };
        // Blinks the current time while playback is paused
        this.blinkTimer = new BlinkTimer( new Runnable(  ) {
            @Override
            public final void run(  ) {
                // Each tick toggles the current time. With blinkVisible false the first tick hides
                // the text and sets the flag, and the second tick shows it again. No current time
                // view means nothing happens.
                if ( Audio162539.this.currentTimeView != null ) {
                    if ( Audio162539.this.blinkVisible ) {
                        Audio162539.this.currentTimeView.setVisibility( View.VISIBLE );
                    } else {
                        Audio162539.this.currentTimeView.setVisibility( View.INVISIBLE );
                    }

                    Audio162539.this.blinkVisible = !Audio162539.this.blinkVisible;
                }

            }
        } );
        // Only reschedules itself while the service reports playing, so the updates stop by
        // themselves after pause or stop. refreshSeekBar and the Playing broadcast start it again.
        this.progressUpdater = new Runnable(  ) {
            @Override
            public final void run(  ) {
                if ( Audio162539.this.audioService != null ) {
                    if ( Audio162539.this.seekBar != null ) {
                        int position = Audio162539.this.audioService.getPosition(  );
                        // A position of -1 means the service has none; the progress then still
                        // gets -1, which the SeekBar keeps within its range, and the text shows
                        // "0:00".
                        if ( position != -1 ) {
                            Audio162539.this.seekBar.setProgress( position );
                            Audio162539.this.setCurrentTimeText( TimeFormatter.format( position ) );
                        } else {
                            Audio162539.this.seekBar.setProgress( position );
                            Audio162539.this.setCurrentTimeText( "0:00" );
                        }

                        if ( Audio162539.this.audioService.isPlaying(  ) ) {
                            // Posted on the seek bar view, so the update runs on the UI thread one
                            // second later.
                            Audio162539.this.seekBar.postDelayed( Audio162539.this.progressUpdater, 1000L );
                        }
                    }
                }

            }
        };
    }

    /**
     * Builds the "listening to" text. Example: title "T", artist "A", year "Y" and a shareable uri
     * "u" give "T (A, Y) u". Without a title only the uri, or nothing, is used, and a null item
     * gives "". A non-empty result passes through R.string.listening_to; "" is returned as is.
     */
    private String buildTrackLabel( AudioItem item ) {
        String label;
        if ( item != null ) {
            label = item.title;
            if ( label != null && label.length(  ) > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length(  ) > 0;
                boolean hasAlbum = album != null && album.length(  ) > 0;
                boolean hasYear = year != null && year.length(  ) > 0;
                // The bracket lists only the parts present, in the order artist, album, year.
                // Examples: all three give "T (A, B, Y)", album and year give "T (B, Y)", only a
                // year gives "T (Y)".
                if ( hasArtist || hasAlbum || hasYear ) {
                    String details = label + " (";
                    if ( hasArtist ) {
                        details = details + artist;
                        if ( hasAlbum ) {
                            details = details + ", " + album;
                        }
                        if ( hasYear ) {
                            details = details + ", " + year;
                        }
                    } else if ( hasAlbum ) {
                        details = details + album;
                        if ( hasYear ) {
                            details = details + ", " + year;
                        }
                    } else if ( hasYear ) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                // Remote items get their url after a space, so the shared text carries a link.
                if ( item.isRemote(  ) ) {
                    if ( label.length(  ) > 0 ) {
                        label = label + " ";
                    }
                    label = label + item.url;
                }
            } else {
                // An item without a title falls back to its url, and to "" when the url is empty
                // too.
                String uri = item.url;
                if ( uri != null && uri.length(  ) > 0 ) {
                    label = item.url;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        // Only a non-empty label is wrapped in R.string.listening_to, so callers can test for ""
        // and pick their own fallback.
        return label.length(  ) > 0 ? this.getString( R.string.listening_to, label ) : "";
    }

    /**
     * Second step of setting a sound: it needs the storage write permission. The type is a menu
     * code, 1 for ringtone, 2 for notification and 3 for alarm. The code is stored together with
     * the row index and reused as the permission request code, so onRequestPermissionsResult knows
     * which sound to set.
     */
    private void setRingtoneWithPermission( int type, int index ) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // When the system advises explaining the request, a dialog explains it first; only its
            // OK button goes on to the system prompt.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                this.showPermissionDialog( this.getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener(  ) {
                    @Override
                    public final void onClick( DialogInterface dialog, int which ) {
                        if ( which == DialogInterface.BUTTON_POSITIVE ) {
                            // The stored type is the request code, and onRequestPermissionsResult
                            // maps it back to a sound type.
                            ActivityCompat.requestPermissions( Audio162539.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio162539.this.pendingRingtoneType );
                        } else {
                            // Cancel and back both clear the pending request so a later result
                            // cannot act on it.
                            Audio162539.this.pendingRingtoneType = -1;
                            Audio162539.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener(  ) {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        Audio162539.this.pendingRingtoneType = -1;
                        Audio162539.this.pendingTrackIndex = -1;
                    }
                } );
            } else {
                // Without a rationale the system prompt is shown directly; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type );
            }
        } else {
            // With permission already granted the menu code is turned into a RingtoneManager type
            // right away: 1 to ringtone, 2 to notification, 3 to alarm. Any other code sets
            // nothing.
            switch ( type ) {
                case 1:
                    this.setAsSound( index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound( index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound( index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished here, so the pending values go back to -1.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Audio162539_playlist.json", passing maxAgeMillis
     * as its MAX_AGE_MILLISECS extra. The answer arrives in PlaylistManagerReceiver:
     * PLAYLIST_LOADED adopts the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     * Callers here pass 0 or 86400000 ms (24 hours).
     */
    private void loadPlaylist( long maxAgeMillis ) {
        Intent intent = new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.action.LOAD",
                null, this, Audio162539_PlaylistManager.class );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162539_playlist.json" );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis );
        this.startService( intent );
    }

    /**
     * Turns an item and its stream metadata into the dialog strings. Metadata is skipped when it
     * is null or is the very object returned by TrackMetadata.empty(); the check is by reference.
     */
    private void fillTrackInfo( AudioItem item, TrackMetadata metadata ) {
        if ( metadata != null && metadata != TrackMetadata.empty(  ) ) {
            String lineSeparator = System.getProperty( "line.separator" );
            // A non-empty song title is added below the item title after a blank line. Example:
            // "Station" and "Song" give "Station", two line separators, then "Song".
            if ( metadata.getSongTitle(  ).length(  ) > 0 ) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle(  );
            } else {
                this.trackInfoTitle = item.title;
            }
            // Five lines follow: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each from a format string.
            this.trackInfoShoutcast = new StringBuilder(  )
                    .append( metadata.online != 0
                    ? this.getString( R.string.metadata_status_online )
                    : this.getString( R.string.metadata_status_offline ) )
                    .append( lineSeparator )
                    .append( this.getString( R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners ) ).append( lineSeparator )
                    .append( this.getString( R.string.metadata_peak_listeners,
                    metadata.peakListeners ) ).append( lineSeparator )
                    .append( this.getString( R.string.metadata_max_listeners,
                    metadata.maxListeners ) ).append( lineSeparator )
                    .append( this.getString( R.string.metadata_bitrate,
                    metadata.bitrate ) ).toString(  );
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // for freshly fetched info.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called with fetched metadata once a fetch ends. It drops the task and the pending item at
     * once, then does the dialog work in a handler post on the activity's thread: close progress
     * dialog 3, fill the strings, reset the scroll and open dialog 2.
     */
    void showTrackInfo( final AudioItem item, final TrackMetadata metadata ) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if ( this.handler != null ) {
            this.handler.post( new Runnable(  ) {
                @Override
                public final void run(  ) {
                    // removeDialog rather than dismissDialog, so dialog 3 is built afresh, with a
                    // new cancel listener, the next time it is shown.
                    Audio162539.this.removeDialog( 3 );
                    Audio162539.this.fillTrackInfo( item, metadata );
                    Audio162539.this.trackInfoScrollY = 0;
                    Audio162539.this.showingTrackInfo = true;
                    Audio162539.this.showDialog( 2 );
                    Audio162539.this.isDifferentFromLastHtml( item.url );
                }
            } );
        }
    }

    /**
     * Tints the shuffle button for the given mode. SEQUENTIAL and unknown modes reset the drawable
     * and use the inactive tint, while SHUFFLE keeps the current drawable and uses the active
     * tint.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode mode ) {
        ImageButton button = (ImageButton)this.findViewById( R.id.indicator_shuffle );
        if ( button != null ) {
            switch ( mode ) {
                case SEQUENTIAL:
                    button.setImageDrawable( this.getResources(  ).getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    button.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    button.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    button.setImageDrawable( this.getResources(  ).getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    button.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, then to the service's list, updates the icon,
     * stores the mode under "PLAYLIST_MODE" and shows the message when one is given.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message ) {
        if ( this.playlist != null ) {
            this.playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                // Turning shuffle on reshuffles at once; turning it off only changes the mode
                // field.
                this.playlist.shuffle(  );
            }
        }
        Playlist servicePlaylist;
        if ( this.audioService != null ) {
            servicePlaylist = this.audioService.getPlaylist(  );
        } else {
            servicePlaylist = null;
        }
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled again only when it does not equal the local list, so a
            // shared list is not shuffled twice. With no local list the service list is always
            // shuffled.
            if ( mode == Playlist.ShuffleMode.SHUFFLE && ( this.playlist != null ? !servicePlaylist.equals( this.playlist ) : true ) ) {
                servicePlaylist.shuffle(  );
            }
        }
        this.updateShuffleIcon( mode );
        // Modes live in a named preferences file, separate from getPreferences(0), which holds
        // this activity's list position.
        SharedPreferences preferences = this.getSharedPreferences( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit(  );
            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", mode.name(  ) );
                // commit writes synchronously, so loadShuffleMode called right after sees the new
                // value.
                editor.commit(  );
            }
        }
        if ( message != null && message.length(  ) > 0 ) {
            this.showToast( message );
        }
    }

    /**
     * Shows the repeat mode: ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the normal
     * drawable with the active tint, and OFF and unknown modes the normal drawable with the
     * inactive tint.
     */
    private void updateRepeatIcon( Playlist.RepeatMode mode ) {
        ImageView view = (ImageView)this.findViewById( R.id.indicator_repeat );
        if ( view != null ) {
            switch ( mode ) {
                case OFF:
                    view.setImageDrawable( this.getResources(  ).getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    view.setImageDrawable( this.getResources(  ).getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    view.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable( this.getResources(  ).getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    view.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    view.setImageDrawable( this.getResources(  ).getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local list, updates the icon and
     * stores the mode under "REPEAT_MODE". A null or empty message shows no toast, which is how
     * the options menu calls it.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message ) {
        if ( this.audioService != null ) {
            this.audioService.setRepeatMode( mode );
        }
        if ( this.playlist != null ) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon( mode );
        SharedPreferences preferences = this.getSharedPreferences( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit(  );
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name(  ) );
                editor.commit(  );
            }
        }
        if ( message != null && message.length(  ) > 0 ) {
            this.showToast( message );
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by which; back or a touch
     * outside the dialog calls cancelListener instead.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener( cancelListener ).create(  ).show(  );
    }

    /**
     * Pause is shown only when playing is true and the service holds this screen's list; in every
     * other case play is shown, so the controls never claim another list is playing here.
     */
    private void updatePlayPauseVisibility( boolean playing ) {
        boolean showPause = playing && this.isPlaylistPlaying(  );
        if ( this.playButton == null ) {
            this.playButton = (ImageButton)this.findViewById( R.id.play );
        }
        if ( this.playButton != null ) {
            if ( showPause ) {
                this.playButton.setVisibility( View.GONE );
            } else {
                this.playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( this.pauseButton == null ) {
            this.pauseButton = (ImageButton)this.findViewById( R.id.pause );
        }
        if ( this.pauseButton != null ) {
            if ( showPause ) {
                this.pauseButton.setVisibility( View.VISIBLE );
            } else {
                this.pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * A uri counts as cached only when the cache service is bound, the uri is non-empty and a file
     * exists at the path the service gives for it.
     */
    private boolean isCached( String uri ) {
        return this.audioCacheService != null && uri != null && uri.length(  ) > 0 && new File( this.audioCacheService.getFilePath( uri ) ).exists(  );
    }

    /**
     * A null uri gives false, so onPrepareDialog then skips the fetch for a live stream and shows
     * empty metadata.
     */
    private boolean isDifferentFromLastHtml( String uri ) {
        return uri != null && !uri.equals( this.lastBadHtml );
    }

    /**
     * First step for devices where canWriteSettings is false. It stores the request and, after the
     * user agrees, opens the system write-settings screen for this package with request code 50.
     * onActivityResult then continues with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission( int type, int index ) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        this.showPermissionDialog( this.getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener(  ) {
            @Override
            public final void onClick( DialogInterface dialog, int which ) {
                if ( which == DialogInterface.BUTTON_POSITIVE ) {
                    Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                    intent.setData( Uri.parse( "package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan" ) );
                    Audio162539.this.startActivityForResult( intent, 50 );
                } else {
                    Audio162539.this.pendingRingtoneType = -1;
                    Audio162539.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener(  ) {
            @Override
            public final void onCancel( DialogInterface dialog ) {
                Audio162539.this.pendingRingtoneType = -1;
                Audio162539.this.pendingTrackIndex = -1;
            }
        } );
    }

    /**
     * Hands newPlaylist to the service while keeping the track it is on. Nothing happens without a
     * bound service or a new list. If the service holds a list that is neither equal to this
     * screen's list nor matching the new one, it is left alone.
     */
    private void syncPlaylist( Playlist newPlaylist ) {
        if ( this.audioService != null && newPlaylist != null ) {
            Playlist current = this.audioService.getPlaylist(  );
            if ( current != null ) {
                if ( !current.equals( this.playlist ) ) {
                    if ( !current.matches( newPlaylist ) ) {
                        return;
                    }
                    // The service's current index is kept unless it is -1 or points at an item
                    // other than the one the service is playing. Then the playing item is searched
                    // for in the new list, first as an item and then by its url.
                    int index = current.getCurrentIndex(  );
                    if ( index == -1 || !AudioItem.areSame( current.getItem( index ), this.audioService.getCurrentItem(  ) ) ) {
                        AudioItem item = this.audioService.getCurrentItem(  );
                        if ( item != null ) {
                            index = newPlaylist.indexOf( item );
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri( item.url );
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index in place.
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The new list takes over the service's playback state, so the adapter keeps
                // showing playing or paused.
                newPlaylist.playbackState = this.audioService.getPlaybackState(  );
            }
            // Also reached when the service had no list at all. startIndex goes back to 0 with
            // every hand-over, as in every other place here that sets the service's list.
            this.audioService.setPlaylist( newPlaylist );
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the shown one instead of
     * queuing behind it. Null or empty messages are ignored.
     */
    private void showToast( String message ) {
        if ( message != null && message.length(  ) > 0 ) {
            if ( this.toast == null ) {
                this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( this.toast != null ) {
                this.toast.setText( message );
                this.toast.show(  );
            }
        }
    }

    /**
     * A colour of -1 means no swatch colour. The active colour then comes from the primary colour
     * of the toolbar theme, or stays as it was when no toolbar theme is set. The inactive colour
     * is derived from the active one through the toolbar theme, and equals it when there is no
     * toolbar theme.
     */
    private void applyColorTheme( int color ) {
        if ( color == -1 ) {
            int themeRes = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( themeRes != 0 ) {
                this.activeColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, themeRes ) );
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 ) {
            this.inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, toolbarTheme ), this.activeColor );
        }
        ImageView playView = (ImageView)this.findViewById( R.id.play );
        if ( playView != null ) {
            playView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseView = (ImageView)this.findViewById( R.id.pause );
        if ( pauseView != null ) {
            pauseView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }
        TextView titleView = (TextView)this.findViewById( R.id.track_title );
        if ( titleView != null ) {
            titleView.setTextColor( this.activeColor );
        }
        TextView currentView = (TextView)this.findViewById( R.id.time_current );
        if ( currentView != null ) {
            currentView.setTextColor( this.activeColor );
        }
        ImageView prevView = (ImageView)this.findViewById( R.id.prev );
        if ( prevView != null ) {
            prevView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView nextView = (ImageView)this.findViewById( R.id.next );
        if ( nextView != null ) {
            nextView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView shuffleView = (ImageView)this.findViewById( R.id.indicator_shuffle );
        // The indicators get the inactive tint here whatever the mode; updateShuffleIcon and
        // updateRepeatIcon tint them by mode later.
        if ( shuffleView != null ) {
            shuffleView.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeatView = (ImageView)this.findViewById( R.id.indicator_repeat );
        if ( repeatView != null ) {
            repeatView.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        TextView totalView = (TextView)this.findViewById( R.id.time_total );
        if ( totalView != null ) {
            totalView.setTextColor( this.activeColor );
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones, a phone radio, and shows a toast for the first that fails. Only when all pass
     * does it start SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound( int index, int soundType ) {
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState(  ) ) ) {
            if ( this.playlist != null ) {
                AudioItem item;
                if ( this.playlist.isValidIndex( index ) ) {
                    item = this.playlist.getItem( index );
                } else {
                    item = null;
                }
                if ( item != null ) {
                    if ( item.type.isLiveStream(  ) ) {
                        Toast.makeText( this, this.getString( R.string.unable_to_set_live_stream, this.getSoundTypeName( soundType ) ),
                                Toast.LENGTH_LONG ).show(  );
                    } else if ( !this.hasPhoneService(  ) && soundType == 1 ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show(  );
                    } else {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                item );
                        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder );
                        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                soundType );
                        this.startService( intent );
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show(  );
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show(  );
            }
        } else {
            Toast.makeText( this, this.getString( R.string.unable_to_set_no_external_storage, this.getSoundTypeName( soundType ) ),
                    Toast.LENGTH_LONG ).show(  );
        }
    }

    private void setTotalTimeText( String text ) {
        if ( this.totalTimeView == null ) {
            this.totalTimeView = (TextView)this.findViewById( R.id.time_total );
        }
        if ( this.totalTimeView != null ) {
            this.totalTimeView.setText( text );
        }
    }

    /**
     * Plays the row at index: it moves the local cursor, hands this list to the service and sends
     * the play intent with the index. Nothing is sent when the adapter has no item there or the
     * service is not bound yet. recyclerView must already exist, as onCreate makes it.
     */
    private void playTrack( int index ) {
        if ( this.playlist != null ) {
            this.playlist.setCurrentIndex( index );
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter(  );
        if ( ( adapter != null ? adapter.getItem( index ) : null ) != null && this.audioService != null ) {
            this.audioService.setPlaylist( this.playlist );
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay( false );
            Intent intent = new Intent( this.audioService.getPlayAction(  ), null, this, this.audioService.getClass(  ) );
            intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index );
            this.startService( intent );
            // Clearing the cached title view makes refreshSeekBar ask the service for the
            // now-playing text again.
            this.trackTitleView = null;
            if ( !this.serviceBound ) {
                this.bindRequested = true;
                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the seek bar.
                this.bindService( intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshSeekBar(  );
            }
        }
    }

    private void setCurrentTimeText( String text ) {
        if ( this.currentTimeView == null ) {
            this.currentTimeView = (TextView)this.findViewById( R.id.time_current );
        }

        if ( this.currentTimeView != null ) {
            this.currentTimeView.setText( text );
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey(  ) {
        return "Audio".toLowerCase(  ) + "_event";
    }

    /**
     * Accepts RingtoneManager types 1, 2 and 4; any other value throws IllegalArgumentException,
     * so callers must pass the mapped type rather than the menu code.
     */
    private String getSoundTypeName( int soundType ) {
        String name;
        switch ( soundType ) {
            case 1:
                name = this.getString( R.string.ringtone );
                break;
            case 2:
                name = this.getString( R.string.notification_sound );
                break;
            case 4:
                name = this.getString( R.string.alarm_sound );
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + soundType );
        }
        return name;
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the Stopped
     * checks still see the latest title.
     */
    private void setTrackTitle( String text ) {
        this.statusText = text;
        if ( this.trackTitleView == null ) {
            this.trackTitleView = (TextView)this.findViewById( R.id.track_title );
        }
        if ( this.trackTitleView != null ) {
            this.trackTitleView.setText( text );
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A descriptor
     * with the fixed id, the saved modes and this class name is stored with setCurrentPlaylist
     * before the EXPAND intent is sent. SAVE_AFTER_EXPANDING asks the manager to write the JSON
     * file afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist(  ) {
        Intent intent = new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(  ), Audio162539_PlaylistManager.class );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
        builder.id = "Audio162539/playlist_593566_417767_162539";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode(  );
        builder.repeatMode = this.loadRepeatMode(  );
        builder.className = this.getClass(  ).getName(  );
        Audio162539_PlaylistManager.setCurrentPlaylist( builder.build(  ) );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio162539_track_files );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio162539_track_titles );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio162539_track_descriptions );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio162539_track_types );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162539_playlist.json" );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );
        this.startService( intent );
        this.startRefreshAnimation(  );
    }

    /**
     * Shows the current list: the first call creates the adapter and later calls swap in the list.
     * It then scrolls to the row that savePlaybackState stored under "listIndex", and carries out
     * a pending play request.
     */
    private void refreshList(  ) {
        if ( this.recyclerView != null ) {
            if ( this.recyclerView.getAdapter(  ) == null ) {
                this.recyclerView.setAdapter( new PlaylistAdapter( this, this, this, this.playlist,
                        R.layout.audio_list_row_audio162539 ) );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter(  );
                if ( adapter != null ) {
                    adapter.setPlaylist( this.playlist );
                }
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if ( preferences != null ) {
                int listIndex = preferences.getInt( "listIndex", 0 );
                if ( this.layoutManager != null ) {
                    this.layoutManager.scrollToPosition( listIndex );
                }
            }
            if ( this.refreshPending && this.playlist != null && this.audioService != null ) {
                boolean samePlaylist = this.playlist.matches( this.audioService.getPlaylist(  ) );
                // The && binds tighter than ||, so track 0 plays when the service is stopped, or
                // when it is paused on some other list. Example: paused on this same list, nothing
                // restarts.
                if ( this.audioService.isStopped(  ) || this.audioService.isPaused(  ) && !samePlaylist ) {
                    this.playTrack( 0 );
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default. valueOf throws IllegalArgumentException for a name
     * that is not a RepeatMode and never returns null, so the fallbacks below are reached only
     * when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode(  ) {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if ( preferences != null ) {
            mode = Playlist.RepeatMode.valueOf( preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name(  ) ) );
        }
        if ( mode == null ) {
            if ( this.playlist != null ) {
                mode = this.playlist.repeatMode;
            } else if ( this.audioService != null ) {
                mode = this.audioService.getRepeatMode(  );
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatMode, with the "PLAYLIST_MODE" key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode(  ) {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if ( preferences != null ) {
            mode = Playlist.ShuffleMode.valueOf( preferences.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name(  ) ) );
        }
        if ( mode == null ) {
            if ( this.playlist != null ) {
                mode = this.playlist.shuffleMode;
            } else if ( this.audioService != null ) {
                mode = this.audioService.getShuffleMode(  );
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, for refreshList to
     * scroll back to. With a playlist it also stores the playback state name and current index.
     * Without a layout manager nothing is written.
     */
    private void savePlaybackState(  ) {
        if ( this.layoutManager != null ) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition(  );
            if ( firstVisible == -1 ) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if ( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit(  );
                if ( editor != null ) {
                    editor.putInt( "listIndex", firstVisible );
                    if ( this.playlist != null ) {
                        editor.putString( "playerState", this.playlist.playbackState.name(  ) );
                        editor.putInt( "currentTrack", this.playlist.getCurrentIndex(  ) );
                    }
                    editor.commit(  );
                }
            }
        }
    }

    /**
     * True only when a service is bound and its list matches this screen's; most controls and
     * broadcasts depend on it.
     */
    private boolean isPlaylistPlaying(  ) {
        return this.audioService != null && this.playlist != null && this.playlist.matches( this.audioService.getPlaylist(  ) );
    }

    private boolean canWriteSettings(  ) {
        // Write-settings permission only exists from API 23 (M); older versions count as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
    }

    private void stopBlinking(  ) {
        // Without a current time view the timer keeps running; when it stops, the text is left
        // visible so it is not frozen in its hidden phase.
        if ( this.blinkTimer != null && this.currentTimeView != null ) {
            this.blinkTimer.stop(  );
            this.currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * getPhoneType 0 is TelephonyManager.PHONE_TYPE_NONE, so devices without telephony give false.
     * A null manager counts as having a phone.
     */
    private boolean hasPhoneService(  ) {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService( Context.TELEPHONY_SERVICE );
        return telephonyManager == null || telephonyManager.getPhoneType(  ) != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshAnimating so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation(  ) {
        if ( this.refreshMenuItem != null ) {
            MenuItemCompat.expandActionView( this.refreshMenuItem );
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    /**
     * Safe to call when no animation runs; it also drops any deferred start.
     */
    private void stopRefreshAnimation(  ) {
        if ( this.refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView( this.refreshMenuItem );
        }
        this.refreshAnimating = false;
    }

    /**
     * Puts the seek bar and the current time back to zero, looking up the seek bar first if
     * needed.
     */
    private void resetSeekBar(  ) {
        if ( this.seekBar == null ) {
            this.seekBar = (SeekBar)this.findViewById( R.id.seekbar );
        }
        if ( this.seekBar != null ) {
            this.seekBar.setProgress( 0 );
        }
        this.setCurrentTimeText( "0:00" );
    }

    /**
     * Re-finds the seek bar and syncs it with the service. It is enabled only while the service
     * plays this screen's list, and then takes its maximum, position, times and title from the
     * service. It also attaches the drag listener and starts the once-a-second updater when
     * playing. In every other case it is disabled.
     */
    private void refreshSeekBar(  ) {
        this.seekBar = (SeekBar)this.findViewById( R.id.seekbar );
        if ( this.seekBar != null ) {
            if ( this.audioService != null && this.isPlaylistPlaying(  ) ) {
                this.seekBar.setEnabled( true );
                if ( this.audioService.hasTrack(  ) ) {
                    // The maximum is the track duration, so progress values are positions in the
                    // same unit that getPosition and seekTo use.
                    this.seekBar.setMax( this.audioService.getDuration(  ) );
                    if ( this.trackTitleView == null ) {
                        this.setTrackTitle( this.audioService.getNowPlayingText(  ) );
                    }
                    int position = this.audioService.getPosition(  );
                    if ( position != -1 ) {
                        this.seekBar.setProgress( position );
                        this.setCurrentTimeText( TimeFormatter.format( position ) );
                    } else {
                        this.seekBar.setProgress( 0 );
                        this.setCurrentTimeText( "0:00" );
                    }
                    int duration = this.audioService.getDuration(  );
                    // A duration of -1 means unknown and shows "0:00" as the total.
                    if ( duration != -1 ) {
                        this.setTotalTimeText( TimeFormatter.format( duration ) );
                    } else {
                        this.setTotalTimeText( "0:00" );
                    }
                    if ( this.audioService.isPlaying(  ) ) {
                        this.seekBar.postDelayed( this.progressUpdater, 1000L );
                    }
                } else {
                    this.seekBar.setProgress( 0 );
                }
                this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(  ) {
                    @Override
                    public final void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
                        // Only drags by the user seek, and only while this list is playing;
                        // programmatic setProgress calls also reach this listener but are ignored.
                        if ( fromUser && Audio162539.this.audioService != null ) {
                            if ( Audio162539.this.isPlaylistPlaying(  ) ) {
                                Audio162539.this.audioService.seekTo( progress );
                            }
                            Audio162539.this.setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar bar ) {}

                    @Override
                    public final void onStopTrackingTouch( SeekBar bar ) {}
                } );
                this.updatePlayPauseVisibility( this.audioService.isPlaying(  ) );
            } else {
                this.seekBar.setEnabled( false );
            }
        }
    }

    /**
     * Writes the current list to "Audio162539_playlist.json" through the playlist manager. The
     * list is passed through the static setCurrentPlaylist before the SAVE intent, so the manager
     * reads the latest object.
     */
    private void savePlaylistFile(  ) {
        Intent intent = new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.action.SAVE",
                null, this, Audio162539_PlaylistManager.class );
        intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162539_playlist.json" );
        Audio162539_PlaylistManager.setCurrentPlaylist( this.playlist );
        this.startService( intent );
    }

    private void startBlinking(  ) {
        if ( this.blinkTimer != null ) {
            this.blinkTimer.start(  );
        }
    }

    /**
     * Row taps from the adapter play that row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick( int index ) {
        if ( index >= 0 ) {
            this.playTrack( index );
            getEventKey(  );
            this.getActivityTitleForAnalytics(  );
        }
    }

    /**
     * The group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info), and
     * the item id carries the row index that onContextItemSelected reads back. Nothing is added
     * for an invalid index.
     */
    @Override
    public final void onCreateContextMenu( ContextMenu menu, int index ) {
        if ( this.playlist != null && this.playlist.isValidIndex( index ) ) {
            AudioItem item = this.playlist.getItem( index );
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                // The info entry is offered only when the row has an item, since the fetch needs
                // one.
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry is shown only on devices with a phone radio, matching the check
            // in setAsSound.
            if ( this.ringtoneMenuEnabled && this.hasPhoneService(  ) ) {
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
            }

            if ( this.notificationMenuEnabled ) {
                menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
            }

            if ( this.alarmMenuEnabled ) {
                menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
            }

            if ( this.shareMenuEnabled ) {
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics(  ) {
        return this.getString( R.string.Audio162539_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics(  ) {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor(  ) {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(  ) {
        return this.getResources(  ).getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity(  ) {
        return false;
    }

    @Override
    protected boolean isParentReachable(  ) {
        return parentNavHelper.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled(  ) {
        return true;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If permission was granted and a request is pending, setting the sound continues with the
        // storage permission step. Otherwise the pending request is dropped.
        if ( requestCode == 50 ) {
            if ( this.canWriteSettings(  ) ) {
                if ( this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1 ) {
                    this.setRingtoneWithPermission( this.pendingRingtoneType, this.pendingTrackIndex );
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed(  ) {
        super .onBackPressed(  );
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * intents. Previous and next go to the service only while it plays this list, and otherwise
     * move the local cursor. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick( View view ) {
        if ( view != null ) {
            int id = view.getId(  );
            if ( id == R.id.play ) {
                if ( this.audioService != null ) {
                    // Play hands this list to the service and resumes at its current index, or
                    // index 0 without a list; PLAYER_TYPE is sent as 0.
                    this.audioService.setPlaylist( this.playlist );
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent( this.audioService.getPlayAction(  ), null, this, this.audioService.getClass(  ) );
                    intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex(  ) : 0 );
                    intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0 );
                    this.startService( intent );
                    getEventKey(  );
                    this.getActivityTitleForAnalytics(  );
                }
            } else if ( id == R.id.pause ) {
                if ( this.audioService != null ) {
                    this.startService( new Intent( this.audioService.getPauseAction(  ), null, this, this.audioService.getClass(  ) ) );
                }
            } else if ( id == R.id.stop ) {
                if ( this.audioService != null ) {
                    this.startService( new Intent( this.audioService.getStopAction(  ), null, this, this.audioService.getClass(  ) ) );
                }
            } else if ( id == R.id.prev ) {
                if ( this.isPlaylistPlaying(  ) ) {
                    this.startService( new Intent( this.audioService.getPreviousAction(  ), null, this, this.audioService.getClass(  ) ) );
                } else if ( this.playlist != null ) {
                    // Without this list in the service, previous and next move only the local
                    // cursor, and the list is redrawn to show the new current row.
                    this.playlist.previous(  );
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter(  );
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged(  );
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show(  );
                }
            } else if ( id == R.id.next ) {
                if ( this.isPlaylistPlaying(  ) ) {
                    this.startService( new Intent( this.audioService.getNextAction(  ), null, this, this.audioService.getClass(  ) ) );
                } else if ( this.playlist != null ) {
                    this.playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter(  );
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged(  );
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show(  );
                }
            } else if ( id == R.id.indicator_shuffle ) {
                // Toggles between the two shuffle modes based on the saved preference, not the
                // list field.
                if ( this.loadShuffleMode(  ) == Playlist.ShuffleMode.SEQUENTIAL ) {
                    this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE, this.getString( R.string.audio_shuffle_is_on ) );
                } else {
                    this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, this.getString( R.string.audio_shuffle_is_off ) );
                }
            } else if ( id == R.id.indicator_repeat ) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with a toast.
                Playlist.RepeatMode mode = this.loadRepeatMode(  );
                switch ( mode ) {
                    case OFF:
                        this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK, this.getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, this.getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode( Playlist.RepeatMode.OFF, this.getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row index. An id of -1 and unknown
     * groups go to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) {
        int itemId = menuItem.getItemId(  );
        boolean handled;
        if ( itemId != -1 ) {
            switch ( menuItem.getGroupId(  ) ) {
                // Groups 1 to 3 set a sound. With write-settings access they go straight to the
                // storage permission step, and without it they first request write-settings; the
                // inner break skips that request.
                case 1:
                    if ( this.ringtoneMenuEnabled ) {
                        if ( this.canWriteSettings(  ) ) {
                            this.setRingtoneWithPermission( 1, itemId );
                            break;
                        }
                        this.requestWriteSettingsPermission( 1, itemId );
                    }
                    break;
                case 2:
                    if ( this.notificationMenuEnabled ) {
                        if ( this.canWriteSettings(  ) ) {
                            this.setRingtoneWithPermission( 2, itemId );
                            break;
                        }
                        this.requestWriteSettingsPermission( 2, itemId );
                    }
                    break;
                case 3:
                    if ( this.alarmMenuEnabled ) {
                        if ( this.canWriteSettings(  ) ) {
                            this.setRingtoneWithPermission( 3, itemId );
                            break;
                        }
                        this.requestWriteSettingsPermission( 3, itemId );
                    }
                    break;
                // Shares the row's label, or, when the label is empty, the listening text with the
                // theme name, as plain text through ACTION_SEND.
                case 4:
                    if ( this.shareMenuEnabled ) {
                        Intent shareIntent;
                        if ( this.playlist != null ) {
                            AudioItem trackItem = this.playlist.getItem( itemId );
                            if ( trackItem != null ) {
                                String label = this.buildTrackLabel( trackItem );
                                String shareText = label.length(  ) == 0
                                        ? this.getString( R.string.listening_to, ThemeHelper.getThemeName( this, this.themeIndex ) )
                                        : label;
                                shareIntent = new Intent( Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                            } else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show(  );
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show(  );
                            shareIntent = null;
                        }
                        if ( shareIntent != null ) {
                            this.startActivity( shareIntent );
                        }
                    }
                    break;
                // Shows the progress dialog; onPrepareDialog(3) then starts the fetch for
                // pendingTrackInfoItem.
                case 6:
                    if ( this.playlist != null ) {
                        AudioItem trackItem = this.playlist.getItem( itemId );
                        if ( trackItem != null ) {
                            trackItem.type.isLiveStream(  );
                            this.pendingTrackInfoItem = trackItem;
                            this.showDialog( 3 );
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live track, with autoplay on for 11
                // and off for 12. Without a bound cache service the same request goes as a
                // DOWNLOAD intent whose AUTOPLAY extra matches.
                case 11:
                    if ( this.playlist != null ) {
                        AudioItem trackItem = this.playlist.getItem( itemId );
                        if ( trackItem != null && trackItem.isCacheable(  ) && !trackItem.type.isLiveStream(  ) ) {
                            if ( this.audioCacheService != null ) {
                                this.audioCacheService.download( trackItem.url, false, true );
                            } else {
                                Intent intent = new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(  ), AudioCacheService.class );
                                intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", trackItem.url );
                                intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true );
                                this.startService( intent );
                            }
                            getEventKey(  );
                            this.getActivityTitleForAnalytics(  );
                        }
                    }
                    break;
                case 12:
                    if ( this.playlist != null ) {
                        AudioItem trackItem = this.playlist.getItem( itemId );
                        if ( trackItem != null && trackItem.isCacheable(  ) && !trackItem.type.isLiveStream(  ) ) {
                            if ( this.audioCacheService != null ) {
                                this.audioCacheService.download( trackItem.url, false, false );
                                break;
                            }
                            Intent intent = new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(  ), AudioCacheService.class );
                            intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", trackItem.url );
                            intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false );
                            this.startService( intent );
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if ( this.playlist != null && this.audioCacheService != null ) {
                        AudioItem trackItem = this.playlist.getItem( itemId );
                        if ( trackItem != null ) {
                            this.audioCacheService.cancelDownload( trackItem.url );
                        }
                    }
                    break;
                case 14:
                    this.playTrack( itemId );
                    getEventKey(  );
                    this.getActivityTitleForAnalytics(  );
                    break;
                case 15:
                    this.playTrack( itemId );
                    getEventKey(  );
                    this.getActivityTitleForAnalytics(  );
                    break;
                // Groups 16 and 17 pause or stop, but only when the service plays this list and
                // the row is its current track.
                case 16:
                    if ( this.audioService != null && this.playlist != null && this.playlist.matches( this.audioService.getPlaylist(  ) ) && this.playlist.isCurrentIndex( itemId ) ) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay( false );
                        this.startService( new Intent( this.audioService.getPauseAction(  ), null, this, this.audioService.getClass(  ) ) );
                    }
                    break;
                case 17:
                    if ( this.audioService != null && this.playlist != null && this.playlist.matches( this.audioService.getPlaylist(  ) ) && this.playlist.isCurrentIndex( itemId ) ) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay( false );
                        this.startService( new Intent( this.audioService.getStopAction(  ), null, this, this.audioService.getClass(  ) ) );
                    }
                    break;
                // Rewinds a row. The current track of this list in the service seeks to 0 and also
                // has its cached progress reset. Any other row has only its cached progress reset,
                // which needs the cache service. The list is redrawn only if something changed.
                case 18:
                    if ( this.audioService != null && this.playlist != null ) {
                        boolean changed;
                        if ( this.playlist.matches( this.audioService.getPlaylist(  ) ) && this.playlist.isCurrentIndex( itemId ) ) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay( false );
                            this.audioService.seekTo( 0 );
                            if ( this.audioCacheService != null ) {
                                this.audioCacheService.setProgress( this.playlist.getUri( itemId ), 0 );
                            }
                            changed = true;
                        } else if ( this.audioCacheService != null ) {
                            this.audioCacheService.setProgress( this.playlist.getUri( itemId ), 0 );
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if ( changed ) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter(  );
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged(  );
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, through the bound service or, without it, a
                // DELETE intent.
                case 19:
                    if ( this.playlist != null ) {
                        AudioItem trackItem = this.playlist.getItem( itemId );
                        if ( trackItem != null ) {
                            if ( this.audioCacheService != null ) {
                                this.audioCacheService.deleteItem( trackItem.url );
                                break;
                            }
                            Intent intent = new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(  ), AudioCacheService.class );
                            intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", trackItem.url );
                            this.startService( intent );
                        }
                    }
                    break;
                default:
                    return super .onContextItemSelected( menuItem );
            }
            handled = true;
        } else {
            handled = super .onContextItemSelected( menuItem );
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list,
     * restores saved state and then gets a playlist. The playlist comes through the playlist
     * manager when the resource arrays need expanding, and is built directly from the arrays
     * otherwise.
     */
    @Override
    public void onCreate( Bundle savedState ) {
        super .onCreate( savedState );
        this.setToolbarTitle( R.string.Audio162539_activity_title );
        ViewStub stub = (ViewStub)this.findViewById( R.id.music_controls );
        if ( stub != null ) {
            // The controls layout is inflated into the stub's place; if inflation returns null the
            // stub is hidden.
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate(  );
            if ( inflated == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        if ( this.playButton == null ) {
            this.playButton = (ImageButton)this.findViewById( R.id.play );
        }

        if ( this.playButton != null ) {
            this.playButton.setOnClickListener( this );
        }

        if ( this.pauseButton == null ) {
            this.pauseButton = (ImageButton)this.findViewById( R.id.pause );
        }

        if ( this.pauseButton != null ) {
            this.pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton)this.findViewById( R.id.prev );
        if ( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = (ImageButton)this.findViewById( R.id.next );
        if ( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener( this );
        }

        ImageButton repeatButton = (ImageButton)this.findViewById( R.id.indicator_repeat );
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener( this );
        }

        this.recyclerView = (RecyclerView)this.findViewById( R.id.recycler );
        // recyclerView must exist in the layout, since it is used without a null check here and in
        // playTrack.
        this.recyclerView.setHasFixedSize( true );
        this.layoutManager = new LinearLayoutManager( this );
        this.recyclerView.setLayoutManager( this.layoutManager );
        if ( this.themeIndex == -1 ) {
            this.themeIndex = ThemeHelper.getThemeId( this );
        }

        // Set when saved state shows the info dialog open or a fetch in progress; it makes the
        // playlist load below use a zero age.
        boolean restoringTrackInfo = false;
        if ( savedState != null ) {
            this.showingTrackInfo = savedState.getBoolean( "ShowingTrackInfo" );
            if ( this.showingTrackInfo ) {
                restoringTrackInfo = true;
            }

            this.lastBadHtml = savedState.getString( "LastBad7Html" );
            this.pendingTrackInfoItem = ( AudioItem )savedState.getParcelable( "GettingTrackInfo" );
            if ( this.pendingTrackInfoItem != null ) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedState.getString( "TrackInfoTitle" );
            this.trackInfoAlbum = savedState.getString( "TrackInfoAlbum" );
            this.trackInfoArtist = savedState.getString( "TrackInfoArtist" );
            this.trackInfoYear = savedState.getString( "TrackInfoYear" );
            this.trackInfoShoutcast = savedState.getString( "TrackInfoShoutcast" );
            this.trackInfoDescription = savedState.getString( "TrackInfoDescription" );
            this.trackInfoScrollY = savedState.getInt( "TrackInfoScrollY", 0 );
            this.statusText = savedState.getString( "StatusText" );
            // The restored title is shown right away, before the service connects.
            if ( this.statusText != null ) {
                this.setTrackTitle( this.statusText );
            }

            this.refreshAnimating = savedState.getBoolean( "StartProgressWhenActionReady" );
            this.needRefreshAction = savedState.getBoolean( "NeedRefreshAction" );
            this.playlistExpandable = savedState.getBoolean( "PlaylistIsExpandable" );
            this.pendingRingtoneType = savedState.getInt( "PendingRingtoneType", -1 );
            this.pendingTrackIndex = savedState.getInt( "PendingTrackIndex", -1 );
        }

        // Pending play requests do not survive recreation.
        this.refreshPending = false;
        // Only when the manager is neither loading nor expanding does this screen start a load or
        // build the list itself; otherwise it waits for the manager's broadcast.
        if ( !Audio162539_PlaylistManager.isLoadingOrExpanding( this ) ) {
            this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio162539_track_types, R.array.Audio162539_track_files );
            if ( this.playlistExpandable ) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                if ( !this.showingTrackInfo && !restoringTrackInfo ) {
                    // Normally a saved playlist up to 86400000 ms (24 hours) old is asked for;
                    // with the track info dialog involved the age passed is 0.
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist( maxAgeMillis );
            } else {
                // Non-expandable playlists are built straight from the four resource arrays with
                // the saved modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
                builder.id = "Audio162539/playlist_593566_417767_162539";
                Playlist.PlaylistExpander tracks = builder.fromResources( this, R.array.Audio162539_track_files, R.array.Audio162539_track_titles, R.array.Audio162539_track_descriptions, R.array.Audio162539_track_types );
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.loadShuffleMode(  );
                tracks.repeatMode = this.loadRepeatMode(  );
                tracks.className = this.getClass(  ).getName(  );
                this.playlist = tracks.build(  );
                this.refreshList(  );
            }
        } else {
            // A fresh start during a busy manager still needs expandability known, so the refresh
            // item appears.
            if ( savedState == null ) {
                this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio162539_track_types, R.array.Audio162539_track_files );
                this.needRefreshAction = this.playlistExpandable;
            }

            // Shows the refresh animation while an expansion started earlier is still running.
            if ( Audio162539_PlaylistManager.isExpanding( this ) ) {
                this.startRefreshAnimation(  );
            }
        }

        // With AudioManager.STREAM_MUSIC, the volume keys adjust media volume while this screen
        // is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Places the ad view into the contentAdLayout container.
        AdManager.attach( this, ( LinearLayout )this.findViewById( R.id.contentAdLayout ) );
        Display display = ( ( WindowManager )this.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay(  );
        if ( display != null ) {
            this.lastRotationValue = display.getRotation(  );
        }

        // Colours the controls from the toolbar theme; onToolbarSwatchReady may recolour them
        // later.
        this.applyColorTheme( -1 );
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown while
     * fetching. The inflated view of dialog 2 is kept in trackInfoView so onPrepareDialog can fill
     * it each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        switch ( id ) {
            case 2:
                this.trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this ).setCancelable( true ).setView( this.trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener(  ) {
                    @Override
                    public final void onClick( DialogInterface dialogInterface, int which ) {
                        Audio162539.this.showingTrackInfo = false;
                    }
                } ).setOnCancelListener( new DialogInterface.OnCancelListener(  ) {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface ) {
                        Audio162539.this.showingTrackInfo = false;
                    }
                } ).create(  );
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( this.getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the progress dialog stops the fetch, forgets the pending item and
                // removes the dialog so it is rebuilt next time. Without a running task nothing is
                // done.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener(  ) {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface ) {
                        if ( Audio162539.this.trackInfoTask != null ) {
                            Audio162539.this.trackInfoTask.cancel( true );
                            Audio162539.this.trackInfoTask = null;
                            Audio162539.this.pendingTrackInfoItem = null;
                            Audio162539.this.removeDialog( 3 );
                        }

                    }
                } );
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater menuInflater = this.getMenuInflater(  );
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );
        // The share item is removed when disabled.
        if ( this.shareActionEnabled ) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // The refresh item exists only for expandable playlists; a start requested earlier is
        // replayed now that the item can be found.
        if ( this.needRefreshAction ) {
            this.refreshMenuItem = menu.findItem( R.id.refresh );
            if ( this.refreshAnimating ) {
                this.startRefreshAnimation(  );
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super .onCreateOptionsMenu( menuInflater, menu, false );
    }

    /**
     * Stops the fetch, the blinking and the use of the service object.
     */
    @Override
    protected void onDestroy(  ) {
        super.onDestroy(  );
        if ( this.trackInfoTask != null ) {
            this.trackInfoTask.cancel( true );
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if ( this.blinkTimer != null ) {
            this.blinkTimer.stop(  );
        }
    }

    /**
     * Handles the options menu. Any item not marked handled, including both shuffle items, also
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = true;

        switch ( item.getItemId(  ) ) {
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show(  );
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList returns to it when
                // the new list arrives.
                this.savePlaybackState(  );
                this.expandPlaylist(  );
                getEventKey(  );
                this.getActivityTitleForAnalytics(  );
                break;
            case R.id.repeat_mode_all:
                if ( this.playlist != null ) {
                    this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if ( this.playlist != null ) {
                    this.setRepeatMode( Playlist.RepeatMode.OFF, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if ( this.playlist != null ) {
                    this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text, unless that text is
                // the no_track string, plus the url for remote items. Without a loaded track it
                // comes from the local current item. The fallback is the listening text with the
                // theme name.
                String shareText = "";
                if ( this.audioService != null && this.audioService.hasTrack(  ) ) {
                    String nowPlaying = this.audioService.getNowPlayingText(  );
                    if ( nowPlaying != null && nowPlaying.length(  ) > 0 && !nowPlaying.equals( this.getString( R.string.no_track ) ) ) {
                        shareText = this.getString( R.string.listening_to, nowPlaying );
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem(  );
                    if ( currentItem != null && currentItem.isRemote(  ) ) {
                        if ( shareText.length(  ) > 0 ) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.url;
                    }
                } else if ( this.playlist != null && this.playlist.getCurrentIndex(  ) != -1 ) {
                    shareText = this.buildTrackLabel( this.playlist.getCurrentItem(  ) );
                }

                if ( shareText.length(  ) == 0 ) {
                    shareText = this.getString( R.string.listening_to, ThemeHelper.getThemeName( this, this.themeIndex ) );
                }

                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                this.startActivity( shareIntent );
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            case R.id.stop:
                if ( this.audioService != null ) {
                    Intent stopIntent = new Intent( this.audioService.getStopAction(  ), null, this, this.audioService.getClass(  ) );
                    this.startService( stopIntent );
                }
                break;
            default:
                handled = false;
                break;
        }

        if ( !handled ) {
            handled = super.onOptionsItemSelected( item );
        }

        return handled;
    }

    @Override
    protected void onPause(  ) {
        super.onPause(  );
        // Saves the list position and playback state each time the screen leaves the foreground.
        this.savePlaybackState(  );
        this.retainingInstance = false;
    }

    /**
     * Fills or starts a managed dialog right before it appears. Dialog 2 shows each section only
     * when its text is non-empty, and dialog 3 starts the metadata fetch that suits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super .onPrepareDialog( id, dialog );
        View heading;
        View line;
        TextView text;
        if ( id == 2 ) {
            // A dialog 2 shown after showingTrackInfo was cleared, or before its view was
            // inflated, is left unfilled.
            if ( !this.showingTrackInfo || this.trackInfoView == null ) {
                return;
            }

            TextView titleText = (TextView)this.trackInfoView.findViewById( R.id.title_text );
            if ( titleText != null ) {
                if ( this.trackInfoTitle != null && this.trackInfoTitle.length(  ) > 0 ) {
                    titleText.setText( this.trackInfoTitle );
                } else {
                    titleText.setText( this.getString( R.string.track_has_no_title ) );
                }
            }

            // Each section is a heading, a divider line and a text; an empty value hides all three
            // with GONE so no gap remains. Artist, album and year are blank after fillTrackInfo
            // but may come back non-empty from saved state.
            heading = this.trackInfoView.findViewById( R.id.artist_heading );
            line = this.trackInfoView.findViewById( R.id.artist_line );
            text = (TextView)this.trackInfoView.findViewById( R.id.artist_text );
            if ( this.trackInfoArtist != null && this.trackInfoArtist.length(  ) > 0 ) {
                if ( heading != null ) {
                    heading.setVisibility( View.VISIBLE );
                }

                if ( line != null ) {
                    line.setVisibility( View.VISIBLE );
                }

                if ( text != null ) {
                    text.setText( this.trackInfoArtist );
                    text.setVisibility( View.VISIBLE );
                }
            } else {
                if ( heading != null ) {
                    heading.setVisibility( View.GONE );
                }

                if ( line != null ) {
                    line.setVisibility( View.GONE );
                }

                if ( text != null ) {
                    text.setVisibility( View.GONE );
                }
            }

            heading = this.trackInfoView.findViewById( R.id.album_heading );
            line = this.trackInfoView.findViewById( R.id.album_line );
            text = (TextView)this.trackInfoView.findViewById( R.id.album_text );
            if ( this.trackInfoAlbum != null && this.trackInfoAlbum.length(  ) > 0 ) {
                if ( heading != null ) {
                    heading.setVisibility( View.VISIBLE );
                }

                if ( line != null ) {
                    line.setVisibility( View.VISIBLE );
                }

                if ( text != null ) {
                    text.setText( this.trackInfoAlbum );
                    text.setVisibility( View.VISIBLE );
                }
            } else {
                if ( heading != null ) {
                    heading.setVisibility( View.GONE );
                }

                if ( line != null ) {
                    line.setVisibility( View.GONE );
                }

                if ( text != null ) {
                    text.setVisibility( View.GONE );
                }
            }

            heading = this.trackInfoView.findViewById( R.id.year_heading );
            line = this.trackInfoView.findViewById( R.id.year_line );
            text = (TextView)this.trackInfoView.findViewById( R.id.year_text );
            if ( this.trackInfoYear != null && this.trackInfoYear.length(  ) > 0 ) {
                if ( heading != null ) {
                    heading.setVisibility( View.VISIBLE );
                }

                if ( line != null ) {
                    line.setVisibility( View.VISIBLE );
                }

                if ( text != null ) {
                    text.setText( this.trackInfoYear );
                    text.setVisibility( View.VISIBLE );
                }
            } else {
                if ( heading != null ) {
                    heading.setVisibility( View.GONE );
                }

                if ( line != null ) {
                    line.setVisibility( View.GONE );
                }

                if ( text != null ) {
                    text.setVisibility( View.GONE );
                }
            }

            heading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
            line = this.trackInfoView.findViewById( R.id.shoutcast_line );
            text = (TextView)this.trackInfoView.findViewById( R.id.shoutcast_text );
            if ( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length(  ) > 0 ) {
                if ( heading != null ) {
                    heading.setVisibility( View.VISIBLE );
                }

                if ( line != null ) {
                    line.setVisibility( View.VISIBLE );
                }

                if ( text != null ) {
                    text.setText( this.trackInfoShoutcast );
                    text.setVisibility( View.VISIBLE );
                }
            } else {
                if ( heading != null ) {
                    heading.setVisibility( View.GONE );
                }

                if ( line != null ) {
                    line.setVisibility( View.GONE );
                }

                if ( text != null ) {
                    text.setVisibility( View.GONE );
                }
            }

            heading = this.trackInfoView.findViewById( R.id.description_heading );
            line = this.trackInfoView.findViewById( R.id.description_line );
            text = (TextView)this.trackInfoView.findViewById( R.id.description_text );
            if ( this.trackInfoDescription != null && this.trackInfoDescription.length(  ) > 0 ) {
                if ( heading != null ) {
                    heading.setVisibility( View.VISIBLE );
                }

                if ( line != null ) {
                    line.setVisibility( View.VISIBLE );
                }

                if ( text != null ) {
                    text.setText( this.trackInfoDescription );
                    text.setVisibility( View.VISIBLE );
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById( R.id.scrollview );
                    if ( scrollView != null ) {
                        // Posted, so the saved scroll is applied after the text has been laid out;
                        // scrolling before layout would stop at the old content height.
                        scrollView.post( new Runnable(  ) {
                            @Override
                            public final void run(  ) {
                                scrollView.scrollTo( 0, Audio162539.this.trackInfoScrollY );
                            }
                        } );
                    }
                }
            } else {
                if ( heading != null ) {
                    heading.setVisibility( View.GONE );
                }

                if ( line != null ) {
                    line.setVisibility( View.GONE );
                }

                if ( text != null ) {
                    text.setVisibility( View.GONE );
                }
            }

        } else if ( id == 3 ) {
            // Picks the fetch by item type: live streams use MetadataFetchTask, assets read their
            // file through AssetMetadataTask and other items use RemoteMetadataTask. Each task
            // reports through a listener that ends in showTrackInfo.
            AudioItem item = this.pendingTrackInfoItem;
            if ( item != null ) {
                if ( item.type.isLiveStream(  ) ) {
                    // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                    // dialog with empty metadata.
                    if ( this.isDifferentFromLastHtml( item.url ) ) {
                        this.pendingTrackInfoItem = item;
                        Audio162539MetadataDownloadListener listener = new Audio162539MetadataDownloadListener( this, item );
                        MetadataFetchTask task = new MetadataFetchTask( listener );
                        this.trackInfoTask = task;
                        task.execute( new String[]{item.url} );
                    } else {
                        this.showTrackInfo( item, TrackMetadata.empty(  ) );
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    Audio162539TrackInfoListener listener = new Audio162539TrackInfoListener( this, item );
                    if ( item.isAsset(  ) ) {
                        AssetMetadataTask task = new AssetMetadataTask( listener );
                        this.trackInfoTask = task;

                        try {
                            String path = item.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets sit under the playlist's folder; a null or empty folder
                            // uses the uri itself as the asset path. Example: folder "a" and uri
                            // "b.mp3" give "a/b.mp3".
                            String assetPath = folder != null && !"".equals( folder ) ? folder + "/" + path : path;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch then drops the task and the pending item and
                            // posts Audio162539ShowTrackInfoRunnable for the item.
                            task.execute( new AssetFileDescriptor[]{this.getAssets(  ).openFd( assetPath )} );
                        } catch ( IOException e ) {
                            e.printStackTrace(  );
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if ( this.handler != null ) {
                                this.handler.post( new Audio162539ShowTrackInfoRunnable( this, item ) );
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask( listener );
                        this.trackInfoTask = task;
                        task.execute( new String[]{item.url} );
                    }
                }
            } else if ( this.handler != null ) {
                // Without a pending item nothing is fetched; Audio162539TrackInfoErrorRunnable is posted
                // instead.
                this.handler.post( new Audio162539TrackInfoErrorRunnable( this ) );
            }
        }

    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; unknown repeat modes check off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null ) {
            SubMenu subMenu = shuffleItem.getSubMenu(  );
            if ( subMenu != null ) {
                MenuItem checkedItem = subMenu.findItem( this.loadShuffleMode(  ) == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on );
                if ( checkedItem != null ) {
                    checkedItem.setChecked( true );
                }
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null ) {
            SubMenu subMenu = repeatItem.getSubMenu(  );
            if ( subMenu != null ) {
                Playlist.RepeatMode mode = this.loadRepeatMode(  );
                int checkedId;
                switch ( mode ) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem( checkedId );
                if ( checkedItem != null ) {
                    checkedItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Request codes 1 to 3 come from setRingtoneWithPermission and map to sound types 1, 2 and
        // 4. An empty grantResults (an interrupted request) counts as
        // a denial.
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    this.setAsSound( this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    this.setAsSound( this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    this.setAsSound( this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // The pending request is cleared whatever the result, so a denial needs a new menu choice.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: refreshes ads, re-expands when the manager reports EXPANDED
     * and reloads the saved file with a one-day age when it reports SAVED.
     */
    @Override
    protected void onRestart(  ) {
        super.onRestart(  );
        if ( this.playlistExpandable ) {
            AdManager.refresh(  );
            PlaylistStatus status = Audio162539_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                this.expandPlaylist(  );
            } else if ( status == PlaylistStatus.SAVED ) {
                this.loadPlaylist( 86400000L );
            }
        }

    }

    @Override
    protected void onRestoreInstanceState( Bundle savedState ) {
        super.onRestoreInstanceState( savedState );
    }

    @Override
    protected void onResume(  ) {
        super.onResume(  );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(  ) {
        // Marks that the instance is retained across a configuration change; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance(  );
    }

    /**
     * Saves the same keys that onCreate reads back. The dialog scroll is captured only while
     * dialog 2 is shown, and otherwise the stored value stays as last captured.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        if ( this.pendingTrackInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", this.pendingTrackInfoItem );
        }

        outState.putString( "LastBad7Html", this.lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );
        if ( this.showingTrackInfo && this.trackInfoView != null ) {
            View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                this.trackInfoScrollY = scrollView.getScrollY(  );
                outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", this.trackInfoTitle );
        outState.putString( "TrackInfoAlbum", this.trackInfoAlbum );
        outState.putString( "TrackInfoArtist", this.trackInfoArtist );
        outState.putString( "TrackInfoYear", this.trackInfoYear );
        outState.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", this.trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", this.refreshAnimating );
        outState.putBoolean( "NeedRefreshAction", this.needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );
        outState.putString( "StatusText", this.statusText );
        outState.putInt( "PendingRingtoneType", this.pendingRingtoneType );
        outState.putInt( "PendingTrackIndex", this.pendingTrackIndex );

    }

    /**
     * Binds the playback service with a START intent unless a bind is already done or requested,
     * registers the three receivers once, then syncs the seek bar with whatever is already known.
     */
    @Override
    protected void onStart(  ) {
        super.onStart(  );
        this.playerType = PodcastPreferences.getPlayMode( this );
        if ( !this.serviceBound && !this.bindRequested ) {
            this.bindRequested = true;
            Intent intent = new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0 );
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected finishes the
            // setup.
            this.bindService( intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if ( this.audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.audioServiceReceiver = new AudioServiceReceiver(  );
            if ( this.audioServiceReceiver != null ) {
                this.registerAppReceiver( this.audioServiceReceiver, filter );
            }
        }

        if ( this.setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.setRingtoneReceiver = new SetRingtoneReceiver(  );
            if ( this.setRingtoneReceiver != null ) {
                this.registerAppReceiver( this.setRingtoneReceiver, filter );
            }
        }

        if ( this.playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.playlistManagerReceiver = new PlaylistManagerReceiver(  );
            if ( this.playlistManagerReceiver != null ) {
                this.registerAppReceiver( this.playlistManagerReceiver, filter );
            }
        }

        // Runs before the connection callback arrives, so on a first start it usually just
        // disables the seek bar until onServiceConnected calls it again.
        this.refreshSeekBar(  );

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache reconciliation, unbinds, unregisters the receivers and drops cached views, so onStart
     * begins from a clean state.
     */
    @Override
    protected void onStop(  ) {
        super.onStop(  );
        if ( this.playlistExpandable && !Audio162539_PlaylistManager.isSavingOrExpanding( this ) ) {
            this.savePlaylistFile(  );
        }

        if ( this.cacheSyncTask != null ) {
            this.cacheSyncTask.cancel( true );
            this.cacheSyncTask = null;
        }

        // Unbinds also when only a request is outstanding, since bindService was already called.
        if ( this.serviceBound || this.bindRequested ) {
            this.unbindService( this.playbackConnection );
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if ( this.audioServiceReceiver != null ) {
            this.unregisterReceiver( this.audioServiceReceiver );
            this.audioServiceReceiver = null;
        }

        if ( this.setRingtoneReceiver != null ) {
            this.unregisterReceiver( this.setRingtoneReceiver );
            this.setRingtoneReceiver = null;
        }

        if ( this.playlistManagerReceiver != null ) {
            this.unregisterReceiver( this.playlistManagerReceiver );
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation(  );

    }

    /**
     * A background of -1 leaves the controls bar colour alone; the foreground goes to
     * applyColorTheme, where -1 means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int foregroundColor ) {
        if ( backgroundColor != -1 ) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById( R.id.music_controls );
            if ( controls != null ) {
                controls.setBackgroundColor( this.toolbarColor );
            }
        }

        this.applyColorTheme( foregroundColor );
    }

    @Override
    protected void onUserLeaveHint(  ) {}

    @Override
    protected void setContentView(  ) {
        this.setContentView( R.layout.audio_main );
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction(  );
            if ( !"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded lists replace this screen's list with
     * the saved modes applied, are synced into the service and shown. PLAYLIST_NOT_LOADED starts
     * an expansion, and an ERROR status of ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            boolean syncService = true;
            String action = intent.getAction(  );
            if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Decided before this.playlist is replaced: the service also receives the new list
                // only when it is bound and either has no list or holds a list matching the old
                // one. With && before ||, this reads null service, or non-null list that does not
                // match.
                if ( Audio162539.this.audioService == null || Audio162539.this.audioService.getPlaylist(  ) != null && !Audio162539.this.audioService.getPlaylist(  ).matches( Audio162539.this.playlist ) ) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = Audio162539.this.loadRepeatMode(  );
                Playlist.ShuffleMode shuffleMode = Audio162539.this.loadShuffleMode(  );
                Playlist loaded = Audio162539_PlaylistManager.getCurrentPlaylist(  );
                // A null result leaves the current list and service untouched.
                if ( loaded != null ) {
                    Audio162539.this.playlist = loaded;
                    Audio162539.this.playlist.repeatMode = repeatMode;
                    Audio162539.this.playlist.shuffleMode = shuffleMode;
                    Audio162539.this.syncPlaylist( Audio162539.this.playlist );
                    Audio162539.this.refreshList(  );
                    Audio162539.this.updateShuffleIcon( Audio162539.this.loadShuffleMode(  ) );
                    Audio162539.this.updateRepeatIcon( Audio162539.this.loadRepeatMode(  ) );
                    // The loaded list is written back at once, with the saved modes applied.
                    Audio162539.this.savePlaylistFile(  );
                    if ( syncService ) {
                        Audio162539.this.audioService.setPlaylist( Audio162539.this.playlist );
                        Audio162539.this.audioService.startIndex = 0;
                    }

                    Audio162539.this.refreshSeekBar(  );
                    // A service already paused on this list gets its time blinking again.
                    if ( Audio162539.this.audioService != null && Audio162539.this.isPlaylistPlaying(  ) && Audio162539.this.audioService.getPlaybackState(  ) == AudioService.PlaybackState.Paused ) {
                        Audio162539.this.startBlinking(  );
                    }
                }
            } else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                Audio162539.this.expandPlaylist(  );
            } else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                if ( Audio162539.this.audioService == null || Audio162539.this.audioService.getPlaylist(  ) != null && !Audio162539.this.audioService.getPlaylist(  ).matches( Audio162539.this.playlist ) ) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = Audio162539.this.loadRepeatMode(  );
                Playlist.ShuffleMode shuffleMode = Audio162539.this.loadShuffleMode(  );
                // Same steps as PLAYLIST_LOADED, except that the file is not saved here, since the
                // expand request carried SAVE_AFTER_EXPANDING.
                Playlist expanded = Audio162539_PlaylistManager.getCurrentPlaylist(  );
                if ( expanded != null ) {
                    Audio162539.this.playlist = expanded;
                    Audio162539.this.playlist.repeatMode = repeatMode;
                    Audio162539.this.playlist.shuffleMode = shuffleMode;
                    Audio162539.this.syncPlaylist( Audio162539.this.playlist );
                    Audio162539.this.refreshList(  );
                    Audio162539.this.updateShuffleIcon( Audio162539.this.loadShuffleMode(  ) );
                    Audio162539.this.updateRepeatIcon( Audio162539.this.loadRepeatMode(  ) );
                    if ( syncService ) {
                        Audio162539.this.audioService.setPlaylist( Audio162539.this.playlist );
                        Audio162539.this.audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops even when no expanded list was available.
                Audio162539.this.stopRefreshAnimation(  );
            } else if ( !"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162539.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String statusExtra = intent.getStringExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS" );
                if ( statusExtra != null ) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusExtra );
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            Audio162539.this.stopRefreshAnimation(  );
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Turns playback broadcasts into screen updates, but only while the service plays this
     * screen's list; broadcasts for other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction(  );
            if ( Audio162539.this.isPlaylistPlaying(  ) ) {
                if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals( action ) ) {
                    String state = intent.getStringExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE" );
                    intent.getIntExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0 );
                    // The STATE extra must name an AudioService.PlaybackState constant. Preparing
                    // shows the title and pause with time zero, Stopped resets and clears the
                    // title, Playing restarts the seek bar updates and Paused starts blinking.
                    switch ( AudioService.PlaybackState.valueOf( state ) ) {
                        case Preparing:
                            if ( Audio162539.this.audioService != null ) {
                                Audio162539.this.setTrackTitle( Audio162539.this.audioService.getNowPlayingText(  ) );
                            }
                            Audio162539.this.updatePlayPauseVisibility( true );
                            Audio162539.this.stopBlinking(  );
                            if ( Audio162539.this.seekBar != null ) {
                                Audio162539.this.seekBar.setProgress( 0 );
                            }
                            Audio162539.this.setCurrentTimeText( "0:00" );
                            break;
                        case Stopped:
                            Audio162539.this.resetSeekBar(  );
                            Audio162539.this.updatePlayPauseVisibility( false );
                            Audio162539.this.stopBlinking(  );
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if ( Audio162539.this.statusText != null && !Audio162539.this.statusText.equals( Audio162539.this.getString( R.string.no_track ) ) ) {
                                Audio162539.this.setTrackTitle( "" );
                            }
                            break;
                        case Playing:
                            Audio162539.this.refreshSeekBar(  );
                            Audio162539.this.updatePlayPauseVisibility( true );
                            Audio162539.this.stopBlinking(  );
                            break;
                        case Paused:
                            Audio162539.this.updatePlayPauseVisibility( false );
                            Audio162539.this.startBlinking(  );
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so each shows its current state.
                    RecyclerView.Adapter adapter = Audio162539.this.recyclerView.getAdapter(  );
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged(  );
                    }
                } else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals( action ) ) {
                    if ( Audio162539.this.seekBar != null ) {
                        // A missing SEEK_POSITION extra counts as position 0.
                        int position = intent.getIntExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0 );
                        Audio162539.this.seekBar.setProgress( position );
                        Audio162539.this.setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                } else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                    String nowPlaying = intent.getStringExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT" );
                    // An empty or missing text shows no_track. A real text is blanked while the
                    // service is stopped and the title is not no_track, so a stopped player does
                    // not show a stale title.
                    if ( nowPlaying != null && nowPlaying.length(  ) != 0 ) {
                        if ( Audio162539.this.audioService != null && Audio162539.this.audioService.getPlaybackState(  ) == AudioService.PlaybackState.Stopped
                                && Audio162539.this.statusText != null
                                && !Audio162539.this.statusText.equals( Audio162539.this.getString( R.string.no_track ) ) ) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio162539.this.getString( R.string.no_track );
                    }
                    Audio162539.this.setTrackTitle( nowPlaying );
                } else if ( !"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals( action )
                        && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals( action ) ) {
                    // Errors replace the title with the service's message when one is given.
                    String errorMessage = intent.getStringExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null ) {
                        Audio162539.this.setTrackTitle( errorMessage );
                    }
                }
            }

        }
    }

    // Reconciles the cache states of the playlist items with the current playback
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services are read; doInBackground reads their fields
         * from the worker thread without synchronization.
         */
        Audio162539 activity;

        CacheSyncTask( Audio162539 activity ) {
            this.activity = activity;
        }

        /**
         * Walks every playlist item until done or cancelled and reports whether any cache entry
         * changed. With a bound playback service it also starts queued auto-downloads and moves
         * play states between items. Without it, only the downloaded flags are checked.
         */
        @Override
        protected final Boolean doInBackground( Void[] params ) {
            boolean changed;
            if ( this.activity.playlist != null && this.activity.audioCacheService != null ) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled(  );
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled(  );
                if ( this.activity.audioService != null ) {
                    boolean playingThisPlaylist = this.activity.playlist.matches( this.activity.audioService.getPlaylist(  ) );
                    // For another list the current item is AudioItem.empty(), and the play-state
                    // marks below also require playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem(  ) : AudioItem.empty(  );
                    int count = this.activity.playlist.size(  );
                    changed = false;
                    for ( int index = 0; index < count && !this.isCancelled(  ); index++ ) {
                        AudioItem item = this.activity.playlist.getItem( index );
                        if ( item != null ) {
                            String uri = item.url;
                            boolean isCurrent = item.matches( currentItem );
                            if ( this.activity.audioCacheService.contains( uri ) ) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem( uri );
                                // An entry marked downloaded is reset when caching is off or its
                                // file is gone. Example: cacheEnabled true but no file at the
                                // cache path gives setDownloaded(uri, false).
                                if ( cacheItem.downloaded && !( cacheEnabled && this.activity.isCached( uri ) ) ) {
                                    this.activity.audioCacheService.setDownloaded( uri, false );
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is downloaded when auto-download is on and the
                                // item is cacheable and not live; otherwise a PLAYING or STREAMING
                                // entry that is not the current item of this list is set to
                                // STOPPED.
                                if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isCacheable(  ) && !item.type.isLiveStream(  ) ) {
                                        this.activity.audioCacheService.download( item.url, false, false );
                                    }
                                } else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) && ( !playingThisPlaylist || !isCurrent ) ) {
                                    this.activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }

                            // The current item of this list gets STREAMING or PLAYING while the
                            // service plays, depending on isStreaming, and PAUSED while it is
                            // paused; any such write counts as a change.
                            if ( playingThisPlaylist && isCurrent ) {
                                if ( this.activity.audioService.isPlaying(  ) ) {
                                    if ( this.activity.audioService.isStreaming(  ) ) {
                                        this.activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                        changed = true;
                                    }
                                } else if ( this.activity.audioService.isPaused(  ) ) {
                                    this.activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are checked, with the
                    // same rule as above.
                    int count = this.activity.playlist.size(  );
                    changed = false;
                    for ( int index = 0; index < count && !this.isCancelled(  ); index++ ) {
                        AudioItem item = this.activity.playlist.getItem( index );
                        if ( item != null ) {
                            String uri = item.url;
                            if ( this.activity.audioCacheService.contains( uri ) && this.activity.audioCacheService.getItem( uri ).downloaded
                                    && !( cacheEnabled && this.activity.isCached( uri ) ) ) {
                                this.activity.audioCacheService.setDownloaded( uri, false );
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return changed;
        }

        @Override
        protected final void onCancelled(  ) {
        }

        @Override
        protected final void onPostExecute( Boolean result ) {
            // The list is redrawn on the main thread only when the task was not cancelled and
            // something changed.
            if ( !this.isCancelled(  ) && result && this.activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter(  );
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged(  );
                }
            }
        }
    }
}
