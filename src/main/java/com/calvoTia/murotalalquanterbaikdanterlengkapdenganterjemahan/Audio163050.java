/*
 * Shows an audio playlist and controls playback through a bound AudioService, with
 * AudioCacheService for downloads and Audio163050_PlaylistManager for loading, expanding and
 * saving the playlist. The playlist is built from resource arrays in onCreate when it cannot be
 * expanded. Otherwise the manager service loads or expands it and reports back through
 * PlaylistManagerReceiver broadcasts, which install it here and hand it to the playback service.
 * The playback service reports state, position and now-playing text as broadcasts to
 * AudioServiceReceiver, which drives the title, seek bar, play/pause buttons and the blinking time
 * label. Shuffle and repeat modes are stored in a shared preferences file and read back on demand.
 * Setting a track as a ringtone goes through the write-settings screen, then the storage
 * permission, then SetRingtoneService.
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
 * The adapter calls back into this activity for row clicks and for building row context menus, so
 * one instance serves as click listener, item listener and context-menu listener.
 */
public class Audio163050 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{

	// context menu groups
	private static final int MENU_ITEM_SET_RINGTONE_GROUP_ID = 1;
	/**
	 * Each context menu item carries the action in its group id and the playlist position in its
	 * item id, so onContextItemSelected can recover both; the group values must stay distinct from
	 * one another.
	 */
	private static final int MENU_ITEM_SET_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int MENU_ITEM_SET_ALARM_SOUND_GROUP_ID = 3;
	private static final int MENU_ITEM_POST_TRACK_GROUP_ID = 4;
	private static final int MENU_ITEM_TRACK_INFO_GROUP_ID = 6;
	private static final int MENU_ITEM_START_DOWNLOAD_WITH_AUTOPLAY_GROUP_ID = 11;
	private static final int MENU_ITEM_START_DOWNLOAD_GROUP_ID = 12;
	private static final int MENU_ITEM_STOP_DOWNLOAD_GROUP_ID = 13;
	private static final int MENU_ITEM_PLAY_GROUP_ID = 14;
	private static final int MENU_ITEM_PLAY_FROM_BEGINNING_GROUP_ID = 15;
	private static final int MENU_ITEM_PAUSE_GROUP_ID = 16;
	private static final int MENU_ITEM_STOP_ON_GROUP_ID = 17;
	private static final int MENU_ITEM_MARK_UNPLAYED_GROUP_ID = 18;
	private static final int MENU_ITEM_DELETE_AUDIO_GROUP_ID = 19;

	// permission request codes
	private static final int RINGTONE_PERMISSIONS_CODE = 1;
	/**
	 * These codes do double duty: they are the request codes passed to requestPermissions and the
	 * pending ringtone type kept across dialogs. They are mapped explicitly to RingtoneManager
	 * types because TYPE_ALARM is 4, not 3.
	 */
	private static final int NOTIFICATION_PERMISSIONS_CODE = 2;
	private static final int ALARM_PERMISSIONS_CODE = 3;
	/**
	 * Kept apart from the permission codes 1 to 3 so onActivityResult can tell the return from the
	 * system write-settings screen.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog; the progress
	 * dialog starts the metadata fetch when it is prepared.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// saved instance state keys
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the pending ringtone
	 * keys are written as literals next to these.
	 */
	private static final String STATE_LAST_ERROR_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEEDS_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// parent activity checker
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


	/**
	 * Assigned in onCreate and read without null checks by playTrackAt, the click handlers and the
	 * receivers, so those paths rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// playlist
	private Playlist playlist;
	/**
	 * True when the track resources must be expanded by the playlist manager; it decides between
	 * the load path and the direct resource build, and whether the playlist is saved in onStop and
	 * refreshed in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter setup starts track 0; onCreate always
	 * resets it to false.
	 */
	private boolean needsScrollToTrack;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// track title
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists so it can be saved
	 * and compared with the no-track string.
	 */
	private String statusText;

	// music controls
	private int toolbarColor;
	/**
	 * Control views are found lazily and cached; onStop clears the title view and seek bar so the
	 * next start looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	// refresh action
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * replays it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the menu only for expandable playlists; onCreateOptionsMenu
	 * removes it otherwise.
	 */
	private boolean needsRefreshAction;

	// track info dialog
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel, and saved so the dialog
	 * content is refilled after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track-info scroll view, captured on save and reapplied by a posted
	 * scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;

	// getting track info task
	TrackInfoTask metadataTask;
	/**
	 * URL of the last live stream whose info came back without metadata; isNewErrorHtml compares
	 * against it so the same URL is not fetched again and gets the empty info at once.
	 */
	volatile String lastErrorHtml;
	/**
	 * Item whose track info is being fetched; it must be set before showDialog for the progress
	 * dialog, is cleared by showTrackInfo, and is parcelled into saved state while a fetch is
	 * running.
	 */
	AudioItem pendingItem;

	// set track as ringtone, notification sound, alarm sound
	private int pendingTrackIndex = -1;
	/**
	 * Together with pendingTrackIndex this records a ringtone request across the permission
	 * dialogs and the settings screen; -1 in either means no request is pending.
	 */
	private int pendingRingtoneType = - 1;

	// theming colors
	int themeColor = - 1;
	/**
	 * applyThemeColors overwrites both from the toolbar theme or swatch; defaultColor tints active
	 * controls and text, accentColor tints inactive shuffle and repeat indicators.
	 */
	private int defaultColor = - 0x20000001;
	private int accentColor = - 0x20000001;

	// services and receivers
	private AudioService audioService;
	/**
	 * serviceBound is true only while connected; serviceStarted marks a bind already requested, so
	 * onStart does not bind twice before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Receivers are registered in onStart and unregistered and nulled in onStop, so each is
	 * non-null only between the two.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private StatusListener cacheListener;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop so no update task outlives the visible activity.
	 */
	private CacheUpdateTask cacheTask;
	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// enabled features
	private boolean ringtoneEnabled = true;
	/**
	 * Feature switches checked when building the context menu and again when handling its items.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	// blinking of the current time while paused
	private boolean blinkVisible = false;

	/**
	 * Created on the main thread; metadata callbacks post to it so dialog and field updates run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = - 1;
	/**
	 * One toast instance is reused, so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;

	
	
	// static
	private static boolean isFirstRun = true;


	// audio service connection
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			// The binder is a ServiceBinder whose reference yields the running AudioService; once
			// it is stored, the seek bar and buttons can be brought up to date.
			audioService = ( AudioService ) ( ( ServiceBinder ) binder ).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A paused service that holds this playlist makes the time label blink straight away,
			// matching the Paused broadcast handling.
			if ( isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
			{
				if ( blinkTimer != null )
				{
					// start blinking the track time
					blinkTimer.start();
				}
			}

			// When the service already holds a non-empty playlist that matches ours, its copy is
			// adopted so the list shows the service's current index and state. When the service
			// has none, ours is handed over. A non-matching service playlist is left alone.
			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if ( playlist.matches( servicePlaylist ) )
					{
						// use the service's copy of this playlist
						playlist = servicePlaylist;
						// Start index 0 and autoplay off make the hand-over alone not start
						// playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );

						PlaylistAdapter playlistAdapter = ( PlaylistAdapter ) recyclerView.getAdapter();
						if ( playlistAdapter != null )
						{
							playlistAdapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{
					// The service had an empty or missing playlist, so it receives this activity's
					// playlist without starting to play.
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
				}

				// A track start that was deferred until the service existed is carried out now,
				// then the flag is cleared so it happens once.
				if ( needsScrollToTrack )
				{
					playTrackAt( 0 );
					needsScrollToTrack = false;
				}
			}

			// set our own UI
			updateShuffleIcon( getSavedShuffleMode() );
			// Icons follow the saved preferences rather than the service, so they match the
			// options menu checks.
			updateRepeatIcon( getSavedRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	// audio cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			// The cache service loads this activity's own cache file as soon as it connects.
			cacheService = ( AudioCacheService ) ( ( ServiceBinder ) binder ).serviceReference.get();
			cacheServiceBound = true;
			cacheService.loadCache( "Audio163050_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// The status listener belongs to the lost connection and is dropped with it.
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	// toggles the current time label while paused
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the label between visible and invisible; since blinkVisible starts
			// false, the first tick hides it.
			if ( currentTimeView != null )
			{
				if ( blinkVisible )
				{
					currentTimeView.setVisibility( View.VISIBLE );
				}
				else
				{
					currentTimeView.setVisibility( View.INVISIBLE );
				}

				blinkVisible = !blinkVisible;
			}
		}
	} );

	// updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Re-posts itself every 1000 ms only while the service reports playing, so the chain
			// ends by itself on pause or stop.
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so the label shows 0:00 instead
					// of a formatted time.
					if ( position != - 1 )
					{
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTimeText( "0:00" );
					}

					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( Audio163050.this.progressUpdater, 1000 );
					}
				}
			}
		}
	};
	

	// helpers
	private String describeItem(AudioItem item)
	{
		// Builds share text from an item. With a title, filled artist, album and year go into
		// parentheses, for example title Song, artist Band, year 1999 gives Song (Band, 1999).
		// Remote items then get their URL appended after a space.
		String text;
		if ( item != null )
		{
			text = item.title;
			// Without a title the URL, or an empty string, stands in, and no URL is appended a
			// second time.
			if ( text == null || text.length() <= 0 )
				text = item.url != null && item.url.length() > 0? item.url : "";
			else
			{
				boolean useArtist = false;
				boolean useAlbum = false;
				boolean useYear = false;


				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				if ( artist != null && artist.length() > 0 )
					useArtist = true;

				if ( album != null && album.length() > 0 )
					useAlbum = true;

				if ( year != null && year.length() > 0 )
					useYear = true;

				// Parts join with commas in the fixed order artist, album, year, skipping empty
				// ones; album plus year alone gives Album, 1999 in the parentheses.
				if ( useArtist || useAlbum || useYear )
				{
					text += " (";
					if ( useArtist )
					{
						text += artist;

						if ( useAlbum )
							text += ", " + album;

						if ( useYear )
							text += ", " + year;
					}
					else if ( useAlbum )
					{
						text += album;
						if ( useYear )
							text += ", " + year;
					}
					else if ( useYear )
						text += year;

					text += ")";
				}

				if ( item.isRemote() )
				{
					if ( text.length() > 0 )
						text += " ";

					text += item.url;
				}

			}
		}
		else
			text = "";

		// An empty description yields an empty result, which callers replace with their own
		// fallback text.
		return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
	}

	/**
	 * Second step of setting a sound, after write-settings access: it records the request, asks
	 * for external storage permission if needed (through a rationale dialog when the platform says
	 * one should be shown), and sets the sound at once when permission is already held.
	 */
	private void ensureStoragePermission( int type, int trackIndex )
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		// Without the permission the request code passed on is the ringtone code itself, so
		// onRequestPermissionsResult can tell which sound type to set.
		if ( ContextCompat.checkSelfPermission( this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			// check if we should educate them
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( final DialogInterface dialog, final int whichButton )
					{
						// OK requests the permission using the stored type as request code; Cancel
						// and any other button drop the pending request.
						switch ( whichButton )
						{
							case DialogInterface.BUTTON_POSITIVE:
								// request the storage permission
								ActivityCompat.requestPermissions( Audio163050.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRingtoneType );

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clearing both fields makes a later onActivityResult or
								// permission result ignore this request.
								pendingRingtoneType = - 1;
								pendingTrackIndex = - 1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingRingtoneType = - 1;
						pendingTrackIndex = - 1;
					}
				};

				showConfirmDialog( getString( R.string.file_save_permission_request ), listener,
					cancelListener );

			}
			else
			{
				// Do the request
				ActivityCompat.requestPermissions( this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			}
		}
		else
		{
			// already have permission, we can set the ringtone
			int ringtoneType;
			// Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types; any
			// other code sets nothing.
			switch ( type )
			{

				case RINGTONE_PERMISSIONS_CODE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtoneForItem( trackIndex, ringtoneType );
					break;

				case NOTIFICATION_PERMISSIONS_CODE:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneForItem( trackIndex, ringtoneType );
					break;

				case ALARM_PERMISSIONS_CODE:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtoneForItem( trackIndex, ringtoneType );
					break;

				default:
					break;
			}

			// The request is complete or unknown either way, so the pending fields are cleared.
			pendingRingtoneType = - 1;
			pendingTrackIndex = - 1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved playlist file no older than
	 * maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent intent = new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.action.LOAD", null, Audio163050.this,
			Audio163050_PlaylistManager.class );

		intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163050_playlist.json" );
		intent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis
		);
		// startService queues the work; no playlist exists here until the broadcast arrives.
		startService( intent );

	}





	/**
	 * Called by the metadata callbacks. It fills the track-info fields and shows the info dialog
	 * on the handler's thread, replacing the progress dialog.
	 */
	void showTrackInfo( final AudioItem item, final TrackMetadata metadata )
	{
		// Clearing these at once means a save during the posted run no longer records a fetch in
		// progress.
		metadataTask = null;
		pendingItem = null;

		Handler handler1 = handler;
		if ( handler1 != null )
		{
			// Posted so dialog calls and field writes happen on the handler's thread even when the
			// callback runs elsewhere.
			handler1.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						Audio163050.this.removeDialog( DIALOG_TRACK_INFO_PROGRESS );
						String crlf = System.getProperty( "line.separator" );
						// Metadata is treated as present only when it is non-null and not the same
						// object that TrackMetadata.empty() returns.
						if ( metadata != null && metadata != TrackMetadata.empty() )
						{
							if ( metadata.getSongTitle().length() > 0 )
							{
								// With a song title the dialog title is the item title, a blank
								// line and the song title, one per line.
								trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
							}
							else
							{
								trackInfoTitle = item.title;
							}

							// Stream status text: online or offline, then current and unique
							// listeners, peak, maximum and bitrate, each on its own line.
							trackInfoShoutcast = Audio163050.this.getString(
								metadata.online != 0 ?
									R.string.metadata_status_online : R.string.metadata_status_offline )
								+ crlf + Audio163050.this.getString( R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners ) + crlf
								+ Audio163050.this.getString( R.string.metadata_peak_listeners,
								metadata.peakListeners ) + crlf + Audio163050.this.getString(
								R.string.metadata_max_listeners, metadata.maxListeners ) + crlf
								+ Audio163050.this.getString( R.string.metadata_bitrate,
								metadata.bitrate );
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}

						// Artist, album and year are blanked, so onPrepareDialog hides those
						// sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						// sets showingTrackInfo
						Audio163050.this.showingTrackInfo = true;
						Audio163050.this.showDialog( DIALOG_TRACK_INFO );

						// A live stream without metadata records its URL, so the next request for
						// it skips the fetch and shows empty info at once.
						if ( item.type.isLiveStream() && ( metadata == null || metadata == TrackMetadata.empty() ) )
						{
							Audio163050.this.lastErrorHtml = item.url;
						}
					}
				} );
		}
	}





	// playlist modes
	private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
	{
		// SHUFFLE keeps the current drawable and tints it with the active color; every other mode
		// resets the shuffle drawable and tints it inactive.
		ImageButton shuffleIndicator = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
		{
			switch ( shuffleMode )
			{
				case SHUFFLE:
					shuffleIndicator.setColorFilter( defaultColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;

				// show as grayed out shuffle button
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;

				default:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the icon,
	 * stores the mode name under PLAYLIST_MODE and shows the message when one is given.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
	{
		// set the mode
		Playlist playlist = this.playlist;
		if ( playlist != null )
		{
			// Turning shuffle on reshuffles the local copy; turning it off only changes the mode
			// field here.
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		// The local variable is reused for the service's playlist, which may be the same object
		// adopted in onServiceConnected.
		playlist = null;
		AudioService audioService = this.audioService;
		if ( audioService != null )
		{
			playlist = audioService.getPlaylist();
		}

		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			// The service copy is shuffled only when there is no local copy or its order differs
			// from the local one, so an object already shuffled above is not shuffled a second
			// time.
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// if we don't have a local playlist copy,
				// or the local copy is not the same,
				// only then shuffle
				if ( this.playlist == null || playlist.hasSameOrder( this.playlist ) != true )
				{
					playlist.shuffle();
				}
			}
		}


		// update icon
		updateShuffleIcon( shuffleMode );


		// save
		SharedPreferences prefs = getSharedPreferences(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE );

		// The preferences file is shared under the audio activity name, so the saved mode applies
		// to every screen that reads it.
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				// commit writes synchronously, so the new mode is on disk before the toast shows.
				editor.commit();
			}
		}


		// show toast
		if ( message != null && message.length() > 0 )
		{
			// Menu-driven changes pass null, so only taps on the indicator show a toast.
			showToast( message );
		}

	}






	// repeat mode
	private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
	{
		// ALL_TRACKS and ONE_TRACK show their own drawables tinted active; OFF and any other mode
		// show the plain repeat drawable tinted inactive.
		ImageView repeatIndicator = ( ImageView ) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			switch ( repeatMode )
			{
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter(
						ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
					repeatIndicator.setColorFilter( defaultColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIndicator.setColorFilter( defaultColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;

				// show as grayed out repeat button
				case OFF:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;

				default:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * The service receives the mode first so playback follows it at once; the local playlist, icon
	 * and saved preference follow.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{

		// set on audio service
		AudioService audioService = this.audioService;
		if ( audioService != null )
		{
			// Without a connected service only the local playlist and preference change; the
			// service picks up the mode when the playlist is handed over.
			audioService.setRepeatMode( repeatMode );
		}


		// set on the playlist in here
		Playlist playlist = this.playlist;
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}


		// update icon
		updateRepeatIcon( repeatMode );


		// save
		SharedPreferences prefs = getSharedPreferences(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE );

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				// Stored as the enum name so getSavedRepeatMode can rebuild it with valueOf.
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}


		// show toast
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}

	}






	// toasting and dialogs
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener )
	{
		// Both buttons share one listener that switches on the button code, while back or outside
		// taps reach the cancel listener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( message )
			.setPositiveButton( android.R.string.ok, listener )
			.setNegativeButton( android.R.string.cancel, listener )
			.setOnCancelListener( cancelListener )
			.create().show();
	}

	private void updatePlayPauseButtons( boolean isPlaying )
	{
		// The pause button shows only when playing and the service holds this playlist; exactly
		// one of play or pause is visible when both views exist.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		// show/hide play button
		if ( this.playButton == null )
		{
			this.playButton = ( ImageButton ) findViewById( R.id.play );
		}

		if ( this.playButton != null )
		{
			if ( isPlaying )
			{
				this.playButton.setVisibility( View.GONE );
			}
			else
			{
				this.playButton.setVisibility( View.VISIBLE );
			}
		}


		// show/hide pause button
		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			if ( isPlaying )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}

	}






	// internal implementation
	private static String getEventName()
	{
		// Always yields audio_event.
		return ( "Audio".toLowerCase() + "_event" );
	}

	/**
	 * Gives the localized name used in error toasts; only the three RingtoneManager types are
	 * accepted.
	 */
	private String getRingtoneTypeName( int type )
	{
		String name;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString( R.string.ringtone );
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString( R.string.notification_sound );
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString( R.string.alarm_sound );
				break;

			default:
				// Callers pass only ringtone, notification or alarm types, which
				// setRingtoneForItem receives from the mapped request codes.
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return name;
	}

	private void setTrackTitle( String trackTitle )
	{
		// The text is recorded even when the view is missing, so it can be saved and restored
		// after recreation.
		statusText = trackTitle;

		if ( titleView == null )
		{
			titleView = ( TextView ) findViewById( R.id.track_title );
		}

		if ( titleView != null )
		{
			titleView.setText( trackTitle );
		}
	}

	private boolean isNewErrorHtml( String errorHtml )
	{
		// True only for a non-null URL different from the last one recorded; null is never new.
		boolean isNew = errorHtml != null && errorHtml.equals( lastErrorHtml ) != true;

		return isNew;
	}

	/**
	 * First step of setting a sound when the app may not change system settings: it records the
	 * request and, on OK, opens the system write-settings screen for this package.
	 */
	private void requestWriteSettingsPermission( int type, int trackIndex )
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		String promptText = getString( R.string.write_settings_permission_request );

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public final void onClick( DialogInterface dialog, int whichButton )
			{
				switch ( whichButton )
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The result returns through onActivityResult with code 50, which resumes
						// at the storage permission step.
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS,
							Uri.parse( "package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan" ) );

						// The pending fields stay set while the settings screen is open and are
						// checked when it returns.
						startActivityForResult( intent, WRITE_SETTINGS_REQUEST_CODE );
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = - 1;
						pendingTrackIndex = - 1;
						break;

					default:
						pendingRingtoneType = - 1;
						pendingTrackIndex = - 1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel( DialogInterface dialog )
			{
				pendingRingtoneType = - 1;
				pendingTrackIndex = - 1;
			}
		};

		showConfirmDialog( promptText, listener, cancelListener );
	}

	private void showToast( String text )
	{
		// Empty or null text shows nothing.
		if ( text != null && text.length() > 0 )
		{
			// The toast is created once with empty text and then reused with new text.
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * With -1 the colors come from the toolbar theme attribute; any other value is taken as the
	 * foreground color, for example a swatch text color from onToolbarSwatchReady.
	 */
	private void applyThemeColors( int swatchColor )
	{

		// When no toolbar theme attribute exists either, defaultColor keeps its earlier value.
		if ( swatchColor == - 1 )
		{
			int resId;

			resId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if ( resId != 0 )
			{
				defaultColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, resId ) );
			}
		}
		else
			defaultColor = swatchColor;


		// The inactive color starts as the active one and is replaced by the theme's inactive
		// variant when a toolbar theme exists.
		accentColor = defaultColor;

		// The toolbar theme attribute is looked up again for the inactive color, independent of
		// which branch set defaultColor.
		int resId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if ( resId != 0 )
		{
			accentColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, resId ), defaultColor );
		}


		// set self colors based on toolbar colors

		// play button
		ImageView imageView = ( ImageView ) findViewById( R.id.play );
		if ( imageView != null )
		{
			imageView.setColorFilter( defaultColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		// pause button
		imageView = ( ImageView ) findViewById( R.id.pause );
		if ( imageView != null )
		{
			imageView.setColorFilter( defaultColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		// track title
		TextView trackTitleView = ( TextView ) findViewById( R.id.track_title );
		if ( trackTitleView != null )
		{
			trackTitleView.setTextColor( defaultColor );
		}

		// current time
		TextView timeView = ( TextView ) findViewById( R.id.time_current );
		if ( timeView != null )
		{
			timeView.setTextColor( defaultColor );
		}

		// prev button
		imageView = ( ImageView ) findViewById( R.id.prev );
		if ( imageView != null )
		{
			imageView.setColorFilter( defaultColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		// next button
		imageView = ( ImageView ) findViewById( R.id.next );
		if ( imageView != null )
		{
			imageView.setColorFilter( defaultColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		// shuffle button
		imageView = ( ImageView ) findViewById( R.id.indicator_shuffle );
		// Both mode indicators are tinted inactive here whatever their mode; the mode icons update
		// only on the next updateShuffleIcon or updateRepeatIcon call.
		if ( imageView != null )
		{
			imageView.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		// repeat button
		imageView = ( ImageView ) findViewById( R.id.indicator_repeat );
		if ( imageView != null )
		{
			imageView.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		// total time
		timeView = ( TextView ) findViewById( R.id.time_total );
		if ( timeView != null )
		{
			timeView.setTextColor( defaultColor );
		}

	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones, that the device has phone service. Each
	 * failure shows a long toast; success hands the work to SetRingtoneService.
	 */
	private void setRingtoneForItem( int position, int type )
	{
		// check that storage is mounted
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( playlist != null )
			{
				// get the item
				AudioItem song = null;
				// An invalid index leaves song null and leads to the could-not-get-item toast.
				if ( playlist.isValidIndex( position ) )
				{
					song = playlist.getItem( position );
				}

				// Live streams cannot be set, since no file exists to copy.
				if ( song != null )
				{
					// check for streaming audio
					if ( song.type.isLiveStream() )
					{
						// unable to set streaming audio as ringtone
						Toast.makeText( this,
							getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ),
							Toast.LENGTH_LONG ).show();
					}
					else if ( hasPhoneService() != true && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
					else
					{
						// go ahead and set to ringtone or notification sound
						Intent intent = new Intent( this, SetRingtoneService.class );
						// The service gets the item, the playlist's asset folder and the sound
						// type, and reports back with a RINGTONE_SET or ERROR broadcast.
						intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", song );
						intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type );
						startService( intent );
					}

				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist,
					Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this,
				getString( R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName( type ) ),
				Toast.LENGTH_LONG ).show();
		}
	}

	private void setTotalTimeText( String text )
	{
		// Looked up lazily and cached until onStop clears views.
		if ( totalTimeView == null )
		{
			totalTimeView = ( TextView ) findViewById( R.id.time_total );
		}

		if ( totalTimeView != null )
		{
			totalTimeView.setText( text );
		}

	}

	/**
	 * Moves the local cursor, hands the playlist to the service and sends a play request for that
	 * index. Nothing is sent while no service is connected or the adapter has no item at that
	 * position.
	 */
	private void playTrackAt(
		int playIndex )
	{

		if ( playlist != null )
		{
			// The cursor is moved before the adapter lookup so the list highlights the chosen row.
			playlist.setCurrentIndex( playIndex );
		}


		// get the selected song from the adapter
		PlaylistAdapter playlistAdapter = ( PlaylistAdapter ) recyclerView.getAdapter();
		// The item comes from the adapter so the index follows the order shown in the list.
		AudioItem song = playlistAdapter != null ? ( AudioItem ) playlistAdapter.getItem( playIndex ) : null;


		// Needs a service reference, so the bind below only runs when a reference remains after a
		// disconnect.
		if ( song != null && audioService != null )
		{
			// set playlist on service
			audioService.setPlaylist( playlist );
			// start playing this index
			audioService.startIndex = 0;
			// The explicit track index in the play intent, not the start index, selects what
			// plays.
			audioService.setAutoPlay( false );

			// start the service
			Intent intent = new Intent( audioService.getPlayAction(), null, this,
				audioService.getClass() );
			// startService keeps the service running after this activity unbinds.
			intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", playIndex );
			startService( intent );

			// reset title view
			titleView = null;

			// titleView was just cleared so the next updateSeekBar sets the title from the
			// service's now-playing text.
			if ( serviceBound != true )
			{
				serviceStarted = true;
				bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				updateSeekBar();
			}
		}

	}

	/**
	 * Lazily found and cached; the blink timer and progress updater also use this field.
	 */
	private void setCurrentTimeText( String text )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = ( TextView ) findViewById( R.id.time_current );
		}

		if ( currentTimeView != null )
		{
			currentTimeView.setText( text );
		}
	}

	/**
	 * Stores a playlist shell with the id, source, saved modes and class name as the manager's
	 * current playlist, then asks the manager to expand it from the resource arrays and save the
	 * result. Completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		// expand the playlist
		Intent intent = new Intent(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio163050_PlaylistManager.class
		);

		// Built from the same id as the resource-built playlist in onCreate, so the two match.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.id = "Audio163050/playlist_593566_417767_163050";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		// Handed over through the manager's static current playlist, not through the intent.
		Audio163050_PlaylistManager.setCurrentPlaylist( builder.build() );


		// send resource IDs
		intent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio163050_track_files
		);

		intent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio163050_track_titles
		);

		intent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio163050_track_descriptions
		);

		intent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio163050_track_types
		);

		// send filename and save requests
		intent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
			"Audio163050_playlist.json"
		);

		// Asks the manager to write the expanded playlist to the same file that loadPlaylist
		// reads.
		intent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		// The refresh animation runs until the expanded or error broadcast stops it.
		startService( intent );

		startRefreshAnimation();

	}

	/**
	 * Creates the list adapter on first use or swaps in the current playlist, restores the saved
	 * scroll row, and starts track 0 if a start is pending.
	 */
	private void setupRecyclerAdapter()
	{

		// add/update the adapter
		if ( recyclerView != null )
		{
			// The adapter gets this activity as click, item and context-menu listener.
			if ( recyclerView.getAdapter() == null )
			{
				recyclerView.setAdapter( new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio163050 ) );
			}
			else
			{
				PlaylistAdapter playlistAdapter =
					( PlaylistAdapter ) recyclerView.getAdapter();

				if ( playlistAdapter != null )
				{
					playlistAdapter.setPlaylist( playlist );
				}
			}

			// Activity-private preferences hold the scroll row written by savePlaylistState; it
			// defaults to 0.
			SharedPreferences prefs = getPreferences(
				Context.MODE_PRIVATE );

			if ( prefs != null )
			{
				int listIndex = prefs.getInt(
					"listIndex", 0 );

				if ( layoutManager != null )
				{
					layoutManager.scrollToPosition( listIndex );
				}
			}


			// start playing the first item
			if ( needsScrollToTrack )
			{
				// check whether we should start automatically
				boolean isSamePlaylist = false;
				// The pending start is decided and cleared only once a service is connected;
				// otherwise onServiceConnected handles it.
				if ( playlist != null && audioService != null )
				{
					isSamePlaylist = playlist.matches(
						audioService.getPlaylist() );

					// A stopped service, or one paused on a different playlist, is taken over; one
					// paused on this playlist is left so its position is kept.
					if ( audioService.isStopped() ||
						( audioService.isPaused() && isSamePlaylist != true ) )
					{
						playTrackAt( 0 );
					}

					// scroll can be done now
					needsScrollToTrack = false;
				}
			}

		}

	}

	/**
	 * Reads the shared preference, which defaults to OFF, so the fallbacks to the playlist, then
	 * the service, then OFF only apply when no preferences object exists.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// check the preferences
		SharedPreferences prefs = getSharedPreferences(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE );

		if ( prefs != null )
		{
			// The stored string must be a RepeatMode name as setRepeatMode writes it; valueOf
			// throws on any other text.
			String modeString = prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name() );

			repeatMode = Playlist.RepeatMode.valueOf( modeString );
		}

		if ( repeatMode == null )
		{
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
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
	 * Same lookup as getSavedRepeatMode with SEQUENTIAL as default and PLAYLIST_MODE as key.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// check the preferences
		SharedPreferences prefs = getSharedPreferences(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE );

		if ( prefs != null )
		{
			String modeString = prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );

			// The stored string must be a ShuffleMode name; valueOf throws on any other text.
			shuffleMode = Playlist.ShuffleMode.valueOf( modeString );
		}

		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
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
	 * Saves the first fully visible row, the playback state name and the current track index to
	 * activity-private preferences; nothing is saved without a layout manager.
	 */
	private void savePlaylistState()
	{
		if ( layoutManager != null )
		{
			// NO_POSITION, for example with an empty list or no row fully shown, is stored as row
			// 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( position == RecyclerView.NO_POSITION )
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(
				MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					// save current scroll pos
					editor.putInt(
						"listIndex",
						position );

					if ( playlist != null )
					{
						// The playlist fields are written only when a playlist exists; the scroll
						// row is written either way.
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Despite the name this only checks that the service holds a playlist matching this one, not
	 * that audio is running.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// define return values
		boolean isPlaying = false;

		// get the audioService and the playlist it is playing
		AudioService audioService = this.audioService;
		if ( audioService != null && playlist != null )
		{
			// False when either the service or the local playlist is missing.
			isPlaying = playlist.matches( audioService.getPlaylist() );
		}

		// return results
		return isPlaying;
	}

	/**
	 * Below Android M no runtime check exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean draw = true;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			draw = Settings.System.canWrite( this );
		}

		return draw;
	}

	/**
	 * Treats the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
	 * manager counts as a phone.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;

		TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService(
			Context.TELEPHONY_SERVICE );

		if ( telephonyManager != null )
		{
			if ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
			{
				hasPhoneService = false;
			}
		}

		return hasPhoneService;
	}

	/**
	 * Expands the refresh item's action view while a refresh runs; before the menu exists it only
	 * sets the flag that onCreateOptionsMenu replays.
	 */
	private void startRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.expandActionView( refreshMenuItem );
			startProgressWhenReady = false;
		}
		else
		{
			// menu was not ready when show was requested
			// flag it to show when it is ready
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if the menu exists and clears any pending start, so a later menu
	 * creation does not restart it.
	 */
	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}

		// it is no longer needed
		startProgressWhenReady = false;
	}

	private void updateSeekBar()
	{
		// Looked up on every call, because onStop clears the cached seek bar.
		seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{

			// enable or disable based on status
			if ( audioService != null && isPlayingCurrentPlaylist() )
			{

				// The bar is usable only while the service holds this playlist; otherwise it is
				// disabled and left as it is.
				seekBar.setEnabled( true );
				if ( audioService.hasTrack() )
				{
					// The maximum is the duration, so progress values are in the same units as the
					// service position.
					seekBar.setMax( audioService.getDuration() );

					// A null title view marks the title as stale, for example after playTrackAt,
					// so it is refreshed from the service.
					if ( titleView == null )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}

					int position = audioService.getPosition();
					// -1 means no position is known, shown as 0 and 0:00.
					if ( position != - 1 )
					{
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}

					int duration = audioService.getDuration();
					if ( duration != - 1 )
					{
						setTotalTimeText( TimeFormatter.format( duration ) );
					}
					else
					{
						setTotalTimeText( "0:00" );
					}

					// Starts the once-a-second progress chain; progressUpdater keeps re-posting
					// itself while playing.
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				// set up callbacks
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						public final void onProgressChanged( SeekBar seekBar, int progress,
							boolean fromUser )
						{
							// Only drags by the user seek; progress set by code also reaches this
							// listener and is ignored.
							if ( fromUser && audioService != null )
							{
								// Dragging while another playlist plays moves only the label, not
								// the service.
								if ( isPlayingCurrentPlaylist() )
								{
									audioService.seekTo( progress );
								}

								String time = TimeFormatter.format( progress );
								setCurrentTimeText( time );
							}
						}

						public final void onStartTrackingTouch( SeekBar seekBar )
						{
						}

						public final void onStopTrackingTouch( SeekBar seekBar )
						{
						}
					}
				);

				// play/pause buttons
				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
			}

		}

	}

	/**
	 * Hands the current playlist to the manager through its static slot and asks it to save to the
	 * playlist file; the PLAYLIST_SAVED broadcast needs no handling.
	 */
	private void savePlaylist()
	{
		// save playlist
		Intent intent = new Intent(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.action.SAVE",
			null,
			Audio163050.this,
			Audio163050_PlaylistManager.class );

		intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163050_playlist.json" );
		// The playlist is handed over before the intent is queued so the manager finds it when it
		// runs.
		Audio163050_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );		
	}

	/**
	 * Gives a freshly loaded or expanded playlist to the service while keeping the track it is on.
	 * A service playing some other playlist is left untouched.
	 */
	private void setServicePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if ( oldPlaylist != null )
			{
				// At both call sites the playlist field already holds newPlaylist, so this
				// compares the service's playlist with the new one.
				if ( oldPlaylist.equals( playlist ) != true )
				{
					// A different playlist that does not match the new one belongs to another
					// screen, so the service keeps it.
					if ( oldPlaylist.matches( newPlaylist ) != true )
					{
						return;
					}

					// keep the current track of the service in the new playlist
					int oldIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only when its item is still the service's current
					// item; otherwise the current item is searched in the new list.
					if ( oldIndex == - 1 ||
						AudioItem.areSame( oldPlaylist.getItem( oldIndex ), audioService.getCurrentItem() ) != true )
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if ( oldItem != null )
						{
							oldIndex = newPlaylist.indexOf( oldItem );
							if ( oldIndex == - 1 )
							{
								// An item not found by identity is searched by its URL; for
								// example a track at index 3 that moved to 5 after expansion is
								// found at 5.
								oldIndex = newPlaylist.indexOfUri( oldItem.url );
							}
						}
						else
						{
							oldIndex = - 1;
						}
					}

					// An index still -1 or out of range leaves the new playlist's cursor
					// unchanged.
					if ( newPlaylist.isValidIndex( oldIndex ) )
					{
						newPlaylist.setCurrentIndex( oldIndex );
					}
				}

				// The playback state is copied whenever the service had a playlist, so the list
				// shows the correct playing or paused state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// pass the new playlist into the audio service
			audioService.setPlaylist( newPlaylist );
			// Start index 0 keeps the hand-over from jumping to another track.
			audioService.startIndex = 0;
		}
	}







	// overrides
	@Override
	public void onItemClick( int position )
	{
		// Negative positions such as NO_POSITION are ignored.
		if ( position >= 0 )
		{
			playTrackAt( position );

			// analytics
			String event = getEventName();
			String category = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds actions for a row; each item id is the row position so the selection handler can find
	 * the track.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, int position )
	{
		// Invalid positions get no menu items at all.
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem song = playlist.getItem( position );

			if ( song != null )
			{
				menu.setHeaderTitle( song.title );

				// Track info is offered only for rows whose item exists; a missing item falls back
				// to a generic header.
				menu.add(
					MENU_ITEM_TRACK_INFO_GROUP_ID,
					position,
					Menu.NONE,
					R.string.audio_context_menu_track_info
				);
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// ringtone
			if ( ringtoneEnabled && hasPhoneService() )
			{
				// The ringtone entry needs phone service, the same rule setRingtoneForItem
				// enforces.
				menu.add(
					MENU_ITEM_SET_RINGTONE_GROUP_ID,
					position,
					Menu.NONE,
					R.string.audio_context_menu_ringtone
				);
			}


			// notification
			if ( notificationEnabled )
			{
				menu.add(
					MENU_ITEM_SET_NOTIFICATION_SOUND_GROUP_ID,
					position,
					Menu.NONE,
					R.string.audio_context_menu_notification_sound
				);
			}


			// alarm
			if ( alarmEnabled )
			{
				menu.add(
					MENU_ITEM_SET_ALARM_SOUND_GROUP_ID,
					position,
					Menu.NONE,
					R.string.audio_context_menu_alarm_sound
				);
			}


			if ( shareEnabled )
			{
				menu.add(
					MENU_ITEM_POST_TRACK_GROUP_ID,
					position,
					Menu.NONE,
					R.string.audio_context_menu_share
				);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio163050_activity_title );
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
		// Reachability of the parent screen is decided by a static checker shared by all
		// instances.
		return parentChecker.isReachable( this,
			"material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returning from the write-settings screen: if writing is now allowed and a request is
	 * pending, it continues with the storage permission step; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{

		// post-settings permissions
		if ( requestCode == WRITE_SETTINGS_REQUEST_CODE )
		{
			// The result code is not used; the permission is checked again directly.
			if ( canWriteSettings() )
			{
				if ( pendingRingtoneType != - 1 &&
					pendingTrackIndex != - 1 )
				{
					ensureStoragePermission(
						pendingRingtoneType, pendingTrackIndex );
				}
			}
			else
			{
				// clear the request flags
				pendingRingtoneType = - 1;
				pendingTrackIndex = - 1;
			}
		}

		// The base class always sees the result as well.
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick( View view )
	{
		if ( view != null )
		{
			// Each control is recognised by its view id; an unknown id does nothing.
			int viewId = view.getId();

			if ( viewId == R.id.play )
			{
				if ( audioService != null )
				{
					// Play always hands this playlist to the service first, so a service playing
					// another playlist switches to this one.
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;

					// start the service
					Intent intent = new Intent( audioService.getPlayAction(), null, this,
						audioService.getClass() );
					// Plays the local cursor, or index 0 when no playlist exists.
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position );
					// Player type 0 is the same value onStart sends when binding.
					intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0 );
					startService( intent );

					// analytics
					String event = getEventName();
					String category = getActivityTitleForAnalytics();
				}
			}
			else if ( viewId == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getPauseAction(), null, this,
						audioService.getClass() );
					startService( intent );
				}
			}
			else if ( viewId == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this,
						audioService.getClass() );
					startService( intent );
				}
			}
			else if ( viewId == R.id.prev )
			{
				// When the service holds this playlist it moves tracks; otherwise only the local
				// cursor moves and the list redraws.
				if ( isPlayingCurrentPlaylist() )
				{
					Intent intent = new Intent( audioService.getPreviousAction(), null, this,
						audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					// Moves the cursor back without playing anything.
					playlist.previous();
					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					if ( playlistAdapter != null )
					{
						playlistAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( viewId == R.id.next )
			{
				// Same split as previous: service step when it holds this playlist, else a manual
				// advance of the local cursor.
				if ( isPlayingCurrentPlaylist() )
				{
					Intent intent = new Intent( audioService.getNextAction(), null, this,
						audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					playlist.advance( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					if ( playlistAdapter != null )
					{
						playlistAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( viewId == R.id.indicator_shuffle )
			{
				// Toggles between sequential and shuffle based on the saved preference, not the
				// playlist field.
				if ( getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString( R.string.audio_shuffle_is_on )
					);
				}
				else
				{
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString( R.string.audio_shuffle_is_off )
					);
				}
			}
			else if ( viewId == R.id.indicator_repeat )
			{
				// get the saved repeat mode
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				// determine new mode
				switch ( repeatMode )
				{
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString( R.string.repeating_current_song )
						);

						break;

					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString( R.string.repeating_all_songs )
						);

						break;

					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString( R.string.repeat_is_off )
						);

						break;

					default:
						break;
				}

			}

		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean handled = false;
		// The menu item id carries the playlist position set in onCreateContextMenu.
		int position = item.getItemId();

		// An item without a position goes straight to the base handler.
		if ( position != RecyclerView.NO_POSITION )
		{
			switch ( item.getGroupId() )
			{

				case MENU_ITEM_SET_RINGTONE_GROUP_ID:
					// do the task
					if ( ringtoneEnabled )
					{
						// Setting a sound first needs permission to write system settings; without
						// it the settings screen is opened and the flow resumes in
						// onActivityResult.
						boolean hasPermissions = canWriteSettings();
						if ( hasPermissions )
						{
							ensureStoragePermission( RINGTONE_PERMISSIONS_CODE,
								position );
						}
						else
						{
							requestWriteSettingsPermission(
								RINGTONE_PERMISSIONS_CODE, position );
						}
					}
					break;

				case MENU_ITEM_SET_NOTIFICATION_SOUND_GROUP_ID:
					// do the task
					if ( notificationEnabled )
					{
						boolean hasPermissions = canWriteSettings();
						if ( hasPermissions )
						{
							ensureStoragePermission( NOTIFICATION_PERMISSIONS_CODE,
								position );
						}
						else
						{
							requestWriteSettingsPermission(
								NOTIFICATION_PERMISSIONS_CODE, position );
						}
					}
					break;

				case MENU_ITEM_SET_ALARM_SOUND_GROUP_ID:
					// do the task
					if ( alarmEnabled )
					{
						boolean hasPermissions = canWriteSettings();
						if ( hasPermissions )
						{
							ensureStoragePermission( ALARM_PERMISSIONS_CODE,
								position );
						}
						else
						{
							requestWriteSettingsPermission(
								ALARM_PERMISSIONS_CODE, position );
						}
					}
					break;

				case MENU_ITEM_POST_TRACK_GROUP_ID:
					// do the task
					if ( shareEnabled )
					{
						Intent intent = null;

						AudioItem audioItem = null;
						if ( playlist != null )
						{
							audioItem = playlist.getItem( position );

							if ( audioItem != null )
							{
								// An item with no usable description falls back to a listening-to
								// line built from the theme name.
								String title = describeItem( audioItem );
								if ( title.length() == 0 )
								{
									title = getString( R.string.listening_to, ThemeHelper.getThemeName( this, themeColor ) );
								}

								intent = new Intent( android.content.Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( android.content.Intent.EXTRA_TEXT,
									title );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist,
								Toast.LENGTH_LONG ).show();
						}


						if ( intent != null )
						{
							startActivity( intent );
						}
					}
					break;


				// "Track Info" on context menu
				case MENU_ITEM_TRACK_INFO_GROUP_ID:
					// The item is stored and the progress dialog shown; preparing that dialog
					// starts the fetch, and showTrackInfo later replaces it.
					if ( playlist != null )
					{
						final AudioItem audioItem = playlist.getItem( position );

						if ( audioItem != null )
						{
							audioItem.type.isLiveStream();

							// flag the item and show the wait dialog
							pendingItem = audioItem;
							// pendingItem must be set before showDialog, since onPrepareDialog
							// reads it.
							showDialog( DIALOG_TRACK_INFO_PROGRESS );
						}

					}

					break;

				case MENU_ITEM_START_DOWNLOAD_WITH_AUTOPLAY_GROUP_ID:
				{
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );

						// Only cacheable, non-live items are downloaded.
						if ( audioItem != null &&
							audioItem.isCacheable() &&
							audioItem.type.isLiveStream() != true )
						{
							if ( cacheService != null )
							{
								// A bound cache service is called directly; otherwise the download
								// is queued by intent with the autoplay flag set.
								cacheService.download( audioItem.url, false, true );
							}
							else
							{
								// Works without a bound cache service, since startService creates
								// it to handle the request.
								Intent intent = new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class );

								intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url );
								intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true );

								startService( intent );
							}

							// analytics
							String event = getEventName();
							String category = getActivityTitleForAnalytics();
						}
					}

					break;
				}

				case MENU_ITEM_START_DOWNLOAD_GROUP_ID:
				{
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );

						if ( audioItem != null &&
							audioItem.isCacheable() &&
							audioItem.type.isLiveStream() != true )
						{
							if ( cacheService != null )
							{
								cacheService.download( audioItem.url, false, false );
							}
							else
							{
								Intent intent = new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class );

								intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url );
								intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false );

								startService( intent );
							}

						}
					}

					break;
				}

				case MENU_ITEM_STOP_DOWNLOAD_GROUP_ID:
				{
					if ( playlist != null && cacheService != null )
					{
						AudioItem audioItem = playlist.getItem( position );

						if ( audioItem != null )
						{
							cacheService.cancelDownload( audioItem.url );
						}
					}

					break;
				}

				case MENU_ITEM_PLAY_GROUP_ID:
				{
					playTrackAt( position );

					// analytics
					String event = getEventName();
					String category = getActivityTitleForAnalytics();

					break;
				}

				case MENU_ITEM_PLAY_FROM_BEGINNING_GROUP_ID:
				{
					playTrackAt( position );

					// analytics
					String event = getEventName();
					String category = getActivityTitleForAnalytics();

					break;
				}

				case MENU_ITEM_PAUSE_GROUP_ID:
				{
					boolean isSamePlaylist = false;
					// Pause and stop only act when the service holds this playlist and this row is
					// its current item.
					if ( audioService != null && playlist != null )
					{
						isSamePlaylist = playlist.matches(
							audioService.getPlaylist() );

						if ( isSamePlaylist && playlist.isCurrentIndex( position ) )
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );

							Intent intent = new Intent( audioService.getPauseAction(), null, this,
								audioService.getClass() );
							startService( intent );
						}
					}

					break;
				}

				case MENU_ITEM_STOP_ON_GROUP_ID:
				{
					boolean isSamePlaylist = false;
					if ( audioService != null && playlist != null )
					{
						isSamePlaylist = playlist.matches(
							audioService.getPlaylist() );

						if ( isSamePlaylist && playlist.isCurrentIndex( position ) )
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );

							Intent intent = new Intent( audioService.getStopAction(), null, this,
								audioService.getClass() );
							startService( intent );
						}
					}

					break;
				}

				case MENU_ITEM_MARK_UNPLAYED_GROUP_ID:
				{
					boolean isSamePlaylist = false;
					boolean doNotify = false;

					if ( audioService != null && playlist != null )
					{
						isSamePlaylist = playlist.matches(
							audioService.getPlaylist() );

						// For the playing row the service also seeks to 0; in both branches the
						// cached progress for the URL is reset.
						if ( isSamePlaylist && playlist.isCurrentIndex( position ) )
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );
							audioService.seekTo( 0 );

							if ( cacheService != null )
							{
								cacheService.setProgress(
									playlist.getUri( position ), 0 );
							}

							doNotify = true;
						}
						else if ( cacheService != null )
						{
							// Other rows only have their cached progress reset, which needs a
							// bound cache service.
							cacheService.setProgress(
								playlist.getUri( position ), 0 );

							doNotify = true;
						}
					}

					if ( doNotify )
					{
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if ( playlistAdapter != null )
						{
							playlistAdapter.notifyDataSetChanged();
						}
					}

					break;
				}

				case MENU_ITEM_DELETE_AUDIO_GROUP_ID:
				{
					if ( playlist != null )
					{
						final AudioItem audioItem = playlist.getItem( position );

						if ( audioItem != null )
						{
							if ( cacheService != null )
							{
								// Deletion uses the bound cache service when present, otherwise a
								// DELETE intent.
								cacheService.deleteItem( audioItem.url );
							}
							else
							{
								Intent intent = new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class );

								intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url );

								startService( intent );
							}
						}
					}

					break;
				}

				default:
					// Unknown groups return the base class result directly.
					return super.onContextItemSelected( item );
			}

			// Every listed group counts as handled, even when its checks skipped the action.
			handled = true;
		}

		if ( handled != true )
		{
			// Reached only when the position was NO_POSITION.
			handled = super.onContextItemSelected( item );
		}

		return handled;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{

		// The base class runs first; the views looked up below must already exist afterwards.
		super.onCreate( savedInstanceState );


		// set the activity title on the toolbar
		setToolbarTitle( R.string.Audio163050_activity_title );

		// inflate the music controls
		ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
		// The music controls are inflated from a stub into the layout; if inflation yields nothing
		// the stub is hidden.
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			// NO_ID keeps the root id from the inflated layout instead of replacing it.
			stub.setInflatedId( - 1 );
			View inflated = stub.inflate();
			if ( inflated == null )
			{
				stub.setVisibility( View.GONE );
			}
		}


		// button click listener
		if ( playButton == null )
		{
			// Buttons are found after the stub inflates, since they live in the controls layout.
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton buttonPrev = ( ImageButton ) findViewById( R.id.prev );
		if ( buttonPrev != null )
		{
			buttonPrev.setOnClickListener( this );
		}

		ImageButton buttonNext = ( ImageButton ) findViewById( R.id.next );
		if ( buttonNext != null )
		{
			buttonNext.setOnClickListener( this );
		}

		ImageButton buttonShuffle = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if ( buttonShuffle != null )
		{
			buttonShuffle.setOnClickListener( this );
		}

		ImageButton buttonRepeat = ( ImageButton ) findViewById( R.id.indicator_repeat );
		if ( buttonRepeat != null )
		{
			buttonRepeat.setOnClickListener( this );
		}


		// set up the RecyclerView
		recyclerView = ( RecyclerView )
			findViewById( R.id.recycler );
		// The recycler view must exist in the layout, as it is used without a null check.
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );


		// The theme id is looked up once and later supplies the theme name for share text.
		if ( themeColor == - 1 )
		{
			themeColor = ThemeHelper.getThemeId( this );
		}

		// whether track info is shown or being fetched
		boolean showingOrGettingTrackInfo;

		// Restores dialog, ringtone-request, title and menu-animation state; the playlist itself
		// is not in the bundle and is reloaded below.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( STATE_SHOWING_TRACK_INFO );
			lastErrorHtml = savedInstanceState.getString( STATE_LAST_ERROR_HTML );
			pendingRingtoneType = savedInstanceState.getInt( "PendingRingtoneType", - 1 );
			pendingTrackIndex = savedInstanceState.getInt( "PendingTrackIndex", - 1 );
			pendingItem = savedInstanceState.getParcelable( STATE_GETTING_TRACK_INFO );
			// A saved pending item means a track-info fetch was running, which counts as showing
			// the dialog.
			showingOrGettingTrackInfo = pendingItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString( STATE_TRACK_INFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( STATE_TRACK_INFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( STATE_TRACK_INFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( STATE_TRACK_INFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( STATE_TRACK_INFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( STATE_TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( STATE_TRACK_INFO_SCROLL_Y, 0 );

			statusText = savedInstanceState.getString( STATE_STATUS_TEXT );
			// A restored status text is applied at once, before any service text arrives.
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			startProgressWhenReady = savedInstanceState.getBoolean( STATE_START_PROGRESS_WHEN_ACTION_READY );
			needsRefreshAction = savedInstanceState.getBoolean( STATE_NEEDS_REFRESH_ACTION );
			playlistExpandable = savedInstanceState.getBoolean( STATE_PLAYLIST_IS_EXPANDABLE );
		}
		else
		{
			showingOrGettingTrackInfo = false;
		}

		// Recreation never starts track 0 by itself.
		needsScrollToTrack = false;


		// create the playlist
		if ( Audio163050_PlaylistManager.isLoadingOrExpanding( this ) != true )
		{
			// Not busy loading or expanding: expandable playlists are loaded from the saved file,
			// all others are built straight from the resource arrays.
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio163050_track_types,
				R.array.Audio163050_track_files );
			if ( playlistExpandable )
			{
				// will be listening for need to expand
				needsRefreshAction = true;
				long ageMillis = 0;
				// A saved file up to one day old is accepted normally; while track info is being
				// restored, 0 is passed instead.
				if ( showingTrackInfo != true && showingOrGettingTrackInfo != true )
				{
					// accept a saved playlist up to one day old
					ageMillis = 86400000L;
				}

				// start loading the playlist
				loadPlaylist( ageMillis );

			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.id = "Audio163050/playlist_593566_417767_163050";
				// Non-expandable tracks are built directly, so the list appears without waiting
				// for a broadcast.
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
					this,
					R.array.Audio163050_track_files,
					R.array.Audio163050_track_titles,
					R.array.Audio163050_track_descriptions,
					R.array.Audio163050_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.className = getClass().getName();
				// The saved shuffle and repeat modes are applied at build time so the first
				// display matches the indicators.
				playlist = resourceBuilder.build();

				// set up recycler adapter to show the list
				setupRecyclerAdapter();

			}

		}
		else
		{
			// While the manager is busy the result arrives by broadcast; a fresh start only needs
			// the expandable and refresh flags, which a recreation restores from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio163050_track_types,
						R.array.Audio163050_track_files);
				needsRefreshAction = playlistExpandable;
			}

			// Only an expansion shows the refresh animation; a load in progress does not.
			if ( Audio163050_PlaylistManager.isExpanding( this ) )
			{
				// show refresh animation until the expansion is done
				startRefreshAnimation();
			}
		}


		// set up this activity so that the volume keys
		// control the media volume while it is active
		setVolumeControlStream( AudioManager.STREAM_MUSIC );


		// set up banner ads
		LinearLayout container = ( LinearLayout ) findViewById( R.id.contentAdLayout );
		// Banner ads are attached to the content container.
		AdManager.attach( this, container );


		// remember the rotation
		Display display = ( ( WindowManager ) getSystemService(
			Context.WINDOW_SERVICE ) ).getDefaultDisplay();

		if ( display != null )
		{
			// The display rotation is recorded in lastRotation.
			lastRotation = display.getRotation();
		}

		// -1 uses theme colors until onToolbarSwatchReady supplies a swatch.
		applyThemeColors( - 1 );

	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;

		// Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
		// fills them before each show.
		switch ( id )
		{

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from( this );
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				// OK and cancel both clear showingTrackInfo, so a later save does not restore the
				// dialog.
				dialog = builder.setCancelable( true )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick( DialogInterface dialogInterface, int i )
							{
								showingTrackInfo = false;
							}
						}
					).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						showingTrackInfo = false;
					}
				} ).create();

				break;


			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog( this );

				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling during a fetch stops the task and removes the dialog so the next
				// showDialog creates a fresh one.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel( DialogInterface dialogInterface )
						{
							// With no task running, for example after the same live stream was
							// fetched before, cancel only dismisses the dialog.
							if ( metadataTask != null )
							{
								metadataTask.cancel( true );
								metadataTask = null;

								// have to do this here
								final AudioItem item = null;
								pendingItem = item;

								// removeDialog drops the cached dialog, so the next request runs
								// onCreateDialog and onPrepareDialog again.
								Audio163050.this.removeDialog( DIALOG_TRACK_INFO_PROGRESS );
							}
						}
					} );

				dialog = progressDialog;

				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// Share is forced to show as an action with its icon; otherwise it is removed from the
		// inflated menu.
		if ( shareAsAction )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				// always show it as an action
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				// set the share icon
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			// the menu item is still there from XML inflater
			menu.removeItem( R.id.share );
		}

		// The refresh item is kept only for expandable playlists, and a refresh requested before
		// the menu existed is started now.
		if ( needsRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
			{
				// have request to start progress
				// so do so now
				startRefreshAnimation();
			}
		}
		else
		{
			// Clearing the field makes start and stop calls on the animation only touch the flag.
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		// Uses the base class overload that takes the inflater and a false flag.
		return super.onCreateOptionsMenu( inflater, menu, false );

	}

	@Override
	protected void onDestroy()
	{
		// Any running metadata fetch is cancelled so its callback does not fill dialogs on a
		// finished activity.
		super.onDestroy();

		// cancel any getting track info task going on
		if ( metadataTask != null )
		{
			metadataTask.cancel( true );
			metadataTask = null;
		}

		// The service reference is dropped here, not on disconnect.
		this.pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// handle selections
		boolean handled = false;
		int id = item.getItemId();
		// Repeat items act only with a playlist; the shuffle items below leave handled false, so
		// the base class also sees them.
		if ( id == R.id.repeat_mode_all )
		{
			if ( playlist != null )
			{
				// turn on ALL repeat
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}

		}
		else if ( id == R.id.repeat_mode_single )
		{
			if ( playlist != null )
			{
				// turn on ONE_TRACK repeat mode
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
			}

		}
		else if ( id == R.id.repeat_mode_off )
		{
			if ( playlist != null )
			{
				// turn off repeat
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
			}

		}
		else if ( id == R.id.shuffle_mode_on )
		{
			// set on mode
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );

		}
		else if ( id == R.id.shuffle_mode_off )
		{
			// set off if it is on
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );

		}
		else if ( id == R.id.stop )
		{
			// Stop is always reported as handled, even without a connected service.
			if ( audioService != null )
			{
				// do stop
				Intent intent = new Intent( audioService.getStopAction(), null, this,
					audioService.getClass() );
				startService( intent );
			}

			handled = true;

		}
		else if ( id == R.id.share )
		{
			String text = "";

			// Share text prefers the service's now-playing text whenever it has a track, even one
			// from another playlist, skipping the no-track placeholder.
			if ( audioService != null && audioService.hasTrack() )
			{
				String name = audioService.getNowPlayingText();
				if ( name != null && name.length() > 0 )
				{
					// The no-track placeholder is never shared as a track name.
					if ( name.equals( getString( R.string.no_track ) ) != true )
					{
						text = getString( R.string.listening_to, name );
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();
				// Remote items also get their URL, separated by a space from any title text.
				if ( currentItem != null && currentItem.isRemote() )
				{
					if ( text.length() > 0 )
					{
						text += " ";
					}

					text += currentItem.url;
				}
			}
			else if ( playlist != null && playlist.getCurrentIndex() != - 1 )
			{
				text = describeItem( playlist.getCurrentItem() );
			}

			// With nothing to describe, the text becomes a listening-to line with the theme name.
			if ( text.length() == 0 )
			{
				text = getString( R.string.listening_to, ThemeHelper.getThemeName(
					this, themeColor ) );
			}

			Intent intent = new Intent( android.content.Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			intent.putExtra( android.content.Intent.EXTRA_TEXT, text );
			startActivity( intent );

			handled = true;
		}
		else if ( id == R.id.refresh )
		{
			// save information about the current position
			savePlaylistState();

			// expand the playlist
			expandPlaylist();

			// analytics
			String event = getEventName();
			String category = getActivityTitleForAnalytics();

			handled = true;

		}
		else if ( id == R.id.goto_current_track )
		{
			// This item always shows the no-current-track message.
			Toast toast = Toast.makeText(
				this, R.string.no_current_track, Toast.LENGTH_LONG );
			toast.show();
			handled = true;
		}


		// Anything not handled here goes to the base class.
		return handled || super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPause()
	{
		// Saves the scroll row and playback state each time the screen leaves the foreground.
		super.onPause();

		// save scroll position and other playlist status
		savePlaylistState();

		// no more instance being retained
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{

			case DIALOG_TRACK_INFO:
				// The dialog is filled only while showingTrackInfo is set; each section's heading,
				// divider and text are shown for a non-empty value and hidden otherwise.
				if ( showingTrackInfo )
				{
					if ( trackInfoView != null )
					{

						// get title view and scroll view
						TextView titleView = ( TextView ) trackInfoView.findViewById(
							R.id.title_text );
						if ( titleView != null )
						{
							// An empty title shows the no-title string instead of a blank line.
							if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
							{
								titleView.setText( trackInfoTitle );
							}
							else
							{
								titleView.setText( getString( R.string.track_has_no_title ) );
							}
						}

						View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
						View artistLineView = trackInfoView.findViewById( R.id.artist_line );
						TextView artistView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );

						// After showTrackInfo the artist, album and year fields are empty, so
						// these sections stay hidden.
						if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
						{
							if ( artistHeadingView != null )
							{
								artistHeadingView.setVisibility( View.VISIBLE );
							}

							if ( artistLineView != null )
							{
								artistLineView.setVisibility( View.VISIBLE );
							}

							if ( artistView != null )
							{
								artistView.setText( trackInfoArtist );
								artistView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( artistHeadingView != null )
							{
								artistHeadingView.setVisibility( View.GONE );
							}

							if ( artistLineView != null )
							{
								artistLineView.setVisibility( View.GONE );
							}

							if ( artistView != null )
							{
								artistView.setVisibility( View.GONE );
							}
						}

						// album info
						View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
						View albumLineView = trackInfoView.findViewById( R.id.album_line );
						TextView albumView = ( TextView ) trackInfoView.findViewById( R.id.album_text );

						if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
						{
							if ( albumHeadingView != null )
							{
								albumHeadingView.setVisibility( View.VISIBLE );
							}

							if ( albumLineView != null )
							{
								albumLineView.setVisibility( View.VISIBLE );
							}

							if ( albumView != null )
							{
								albumView.setText( trackInfoAlbum );
								albumView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( albumHeadingView != null )
							{
								albumHeadingView.setVisibility( View.GONE );
							}

							if ( albumLineView != null )
							{
								albumLineView.setVisibility( View.GONE );
							}

							if ( albumView != null )
							{
								albumView.setVisibility( View.GONE );
							}
						}

						// year info
						View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
						View yearLineView = trackInfoView.findViewById( R.id.year_line );
						TextView yearView = ( TextView ) trackInfoView.findViewById( R.id.year_text );

						if ( trackInfoYear != null && trackInfoYear.length() > 0 )
						{
							if ( yearHeadingView != null )
							{
								yearHeadingView.setVisibility( View.VISIBLE );
							}

							if ( yearLineView != null )
							{
								yearLineView.setVisibility( View.VISIBLE );
							}

							if ( yearView != null )
							{
								yearView.setText( trackInfoYear );
								yearView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( yearHeadingView != null )
							{
								yearHeadingView.setVisibility( View.GONE );
							}

							if ( yearLineView != null )
							{
								yearLineView.setVisibility( View.GONE );
							}

							if ( yearView != null )
							{
								yearView.setVisibility( View.GONE );
							}
						}

						// shoutcast info
						View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
						View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
						TextView shoutcastView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );

						// The stream status section appears only when stream metadata was
						// received.
						if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
						{
							if ( shoutcastHeadingView != null )
							{
								shoutcastHeadingView.setVisibility( View.VISIBLE );
							}

							if ( shoutcastLineView != null )
							{
								shoutcastLineView.setVisibility( View.VISIBLE );
							}

							if ( shoutcastView != null )
							{
								shoutcastView.setText( trackInfoShoutcast );
								shoutcastView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( shoutcastHeadingView != null )
							{
								shoutcastHeadingView.setVisibility( View.GONE );
							}

							if ( shoutcastLineView != null )
							{
								shoutcastLineView.setVisibility( View.GONE );
							}

							if ( shoutcastView != null )
							{
								shoutcastView.setVisibility( View.GONE );
							}
						}

						// description
						View descriptionHeadingView = trackInfoView.findViewById(
							R.id.description_heading );
						View descriptionLineView = trackInfoView.findViewById(
							R.id.description_line );
						TextView descriptionView = ( TextView ) trackInfoView.findViewById(
							R.id.description_text );

						if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
						{
							if ( descriptionHeadingView != null )
							{
								descriptionHeadingView.setVisibility( View.VISIBLE );
							}

							if ( descriptionLineView != null )
							{
								descriptionLineView.setVisibility( View.VISIBLE );
							}

							if ( descriptionView != null )
							{
								descriptionView.setText( trackInfoDescription );
								descriptionView.setVisibility( View.VISIBLE );

								// try to scroll the description
								final ScrollView scrollView = ( ScrollView )
									trackInfoView.findViewById( R.id.scrollview );

								// The scroll is posted so it runs after layout, when the new text
								// has a height to scroll within.
								if ( scrollView != null )
								{
									// A saved offset of 0 leaves the view at the top.
									scrollView.post(
										new Runnable()
										{
											@Override
											public final void run()
											{
												// restore the saved scroll position
												scrollView.scrollTo(
													0, trackInfoScrollY
												);
											}
										} );
								}
							}
						}
						else
						{
							if ( descriptionHeadingView != null )
							{
								descriptionHeadingView.setVisibility( View.GONE );
							}

							if ( descriptionLineView != null )
							{
								descriptionLineView.setVisibility( View.GONE );
							}

							if ( descriptionView != null )
							{
								descriptionView.setVisibility( View.GONE );
							}
						}

					}
				}

				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				// Preparing the progress dialog starts the fetch for the pending item, or closes
				// the dialog when there is none.
				AudioItem item = pendingItem;

				if ( item != null )
				{
					// Live streams use the stream metadata fetch; files use tag reading from an
					// asset or a URL.
					if ( item.type.isLiveStream() )
					{
						// A URL that gave no metadata last time is not fetched again; empty info
						// is shown at once.
						if ( isNewErrorHtml( item.url ) )
						{
							pendingItem = item;

							TrackInfoCallback callback = new TrackInfoCallback(
								this, item );

							MetadataFetchTask task = new MetadataFetchTask( callback );
							metadataTask = task;

							task.execute( item.url );
						}
						else
						{
							// Empty metadata yields the plain title and an empty stream status
							// section.
							TrackMetadata metadata = TrackMetadata.empty();

							showTrackInfo( item, metadata );
						}
					}
					else
					{
						pendingItem = item;

						// get track info, can be asset or URL
						AssetInfoCallback callback = new AssetInfoCallback(
							this, item );

						// Bundled asset tracks are opened through the asset manager; other tracks
						// are read from their URL.
						if ( item.isAsset() )
						{
							AssetMetadataTask task = new AssetMetadataTask( callback );
							metadataTask = task;
							try
							{
								String uri = item.url;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder is prefixed unless null or empty; for
								// example folder audio and url a.mp3 give audio/a.mp3.
								if ( folder != null && "".equals( folder ) != true )
								{
									uri = folder + "/" + uri;
								}

								// A missing asset throws IOException and takes the failure path
								// below.
								AssetFileDescriptor afd = getAssets().openFd( uri );
								task.execute( afd );
							}
							catch ( IOException e )
							{
								e.printStackTrace();

								// The fetch is abandoned, so nothing pending is saved with the
								// state.
								metadataTask = null;
								pendingItem = null;


								// show error dialog
								if ( handler != null )
								{
									// Removal is posted so it runs after this prepare call and the
									// showDialog that triggered it finish.
									handler.post( new AssetFailedRunnable( this, item ) );
								}
							}
						}
						else
						{
							// Remote tracks read their tags from the URL, with results going to
							// the same callback.
							RemoteMetadataTask task = new RemoteMetadataTask( callback );
							metadataTask = task;
							task.execute( item.url );
						}
					}
				}
				else
				{
					// no item to get the info for
					if ( handler != null )
					{
						// Without an item the progress dialog is closed on the next message.
						handler.post(
							new NoItemRunnable( this )
						);
					}
				}

				break;

			default:

				break;

		}

	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{

		// Checks the submenu entry matching the saved shuffle mode.
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if ( item != null )
		{
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// SEQUENTIAL checks the off entry; every other mode checks the on entry.
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem( id );
				if ( menuItem != null )
				{
					menuItem.setChecked( true );
				}
			}
		}


		item = menu.findItem( R.id.repeat_mode );
		if ( item != null )
		{
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int id;
				switch ( repeatMode )
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					// Any unexpected repeat mode shows as off.
					default:
						id = R.id.repeat_mode_off;
						break;
				}


				MenuItem menuItem = subMenu.findItem( id );
				if ( menuItem != null )
				{
					menuItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions,
		int[] grantResults )
	{
		// Each code maps to its sound type; an empty result array means the request was cancelled
		// and nothing is set.
		switch ( requestCode )
		{

			// setting ringtone
			case RINGTONE_PERMISSIONS_CODE:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[ 0 ] ==
					PackageManager.PERMISSION_GRANTED )
				{
					// Uses the stored track index, which survives recreation through the saved
					// state.
					setRingtoneForItem( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			// setting notification sound
			case NOTIFICATION_PERMISSIONS_CODE:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[ 0 ] ==
					PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneForItem( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			// setting alarm
			case ALARM_PERMISSIONS_CODE:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[ 0 ] ==
					PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneForItem( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;

			// other permissions results
			default:
				// Other request codes go to the base class.
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;

		}


		// clear the request flags
		pendingRingtoneType = - 1;
		// Pending fields are cleared after every result, including ones for other codes.
		pendingTrackIndex = - 1;

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// get any updates since we've been away
		if ( playlistExpandable )
		{
			// update any ad banner in the view
			AdManager.refresh();

			// The stored status decides the refresh: EXPANDED expands again, SAVED reloads a file
			// up to one day old, and any other status does nothing.
			PlaylistStatus status = Audio163050_PlaylistManager.getStoredStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				// expand it again
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				// accept a saved playlist up to one day old
				long ageMillis = 86400000L;

				// start loading the playlist
				loadPlaylist( ageMillis );
			}
		}

	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		// Restoration happens in onCreate, so only the base class runs here.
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
		// flag the instance as being retained
		retainingInstance = true;

		// The flag is set before delegating, and onPause clears it.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );

		// A running fetch is saved as its item, so onCreate treats the dialog as still wanted.
		AudioItem item = pendingItem;
		if ( item != null )
		{
			savedInstanceState.putParcelable(
				STATE_GETTING_TRACK_INFO,
				item
			);
		}

		// lastErrorHtml is saved even when null, so a restored activity keeps skipping the same
		// stream.
		savedInstanceState.putString(
			STATE_LAST_ERROR_HTML,
			lastErrorHtml
		);

		savedInstanceState.putBoolean( STATE_SHOWING_TRACK_INFO, showingTrackInfo );
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is saved and onCreate restores 0.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View view = trackInfoView.findViewById( R.id.scrollview );
			if ( view != null )
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt( STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
			}
		}

		savedInstanceState.putString( STATE_TRACK_INFO_TITLE, trackInfoTitle );
		savedInstanceState.putString( STATE_TRACK_INFO_ALBUM, trackInfoAlbum );
		savedInstanceState.putString( STATE_TRACK_INFO_ARTIST, trackInfoArtist );
		savedInstanceState.putString( STATE_TRACK_INFO_YEAR, trackInfoYear );
		savedInstanceState.putString( STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
		savedInstanceState.putString( STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription );

		savedInstanceState.putBoolean( STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady );
		savedInstanceState.putBoolean( STATE_NEEDS_REFRESH_ACTION, needsRefreshAction );
		savedInstanceState.putBoolean( STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable );

		savedInstanceState.putString( STATE_STATUS_TEXT, statusText );
		// The pending ringtone request survives recreation while a permission dialog or the
		// settings screen is open.
		savedInstanceState.putInt( "PendingRingtoneType", pendingRingtoneType );
		savedInstanceState.putInt( "PendingTrackIndex", pendingTrackIndex );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// determine the player type
		playerType = PodcastPreferences.getPlayMode( this );

		// if the audioService is not already bound, bind it
		if ( serviceBound != true && serviceStarted != true )
		{
			// Binding with BIND_AUTO_CREATE creates the service if needed; serviceStarted blocks a
			// second bind before the connection callback.
			serviceStarted = true;
			Intent intent = new Intent( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, Audio163050.this,
				AudioService.class );
			intent.putExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		// wire up the receivers
		if ( audioReceiver == null )
		{
			// Listens for state, now-playing text, position, track and error broadcasts from the
			// playback service.
			IntentFilter intentFilter = new IntentFilter( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
			{
				// Receivers are registered once per start and unregistered in onStop.
				registerAppReceiver( audioReceiver, intentFilter );
			}
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				registerAppReceiver( ringtoneReceiver, intentFilter );
			}
		}

		// Playlist manager results (loaded, not loaded, saved, expanded, error) reach
		// PlaylistManagerReceiver.
		if ( playlistReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				registerAppReceiver( playlistReceiver, intentFilter );
			}
		}

		// Before the connection arrives this usually just disables the seek bar;
		// onServiceConnected updates it again.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// save playlist
		if ( playlistExpandable )
		{
			// don't re-save it if in the process
			if ( Audio163050_PlaylistManager.isSavingOrExpanding( this ) != true )
			{
				// The playlist is saved unless the manager is already saving or expanding.
				savePlaylist();
			}
		}

		// cancel any background tasks going on
		if ( cacheTask != null )
		{
			// The task is cancelled with interruption allowed and dropped.
			cacheTask.cancel( true );
			cacheTask = null;
		}


		// stop blinking the track time
		if ( blinkTimer != null )
		{
			// Blinking stops and the label is left visible, so it does not reappear hidden.
			blinkTimer.stop();
			if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
		}

		// unbind/stop the music service
		if ( serviceBound || serviceStarted )
		{
			// A bind still pending also needs unbinding, so both flags are checked.
			unbindService( audioConnection );
			serviceBound = false;
			serviceStarted = false;
		}

		// unregister receivers
		if ( audioReceiver != null )
		{
			// Each receiver is unregistered and nulled so the next onStart registers a new one.
			unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}


		// clear views
		titleView = null;
		// Cleared so the next start looks the views up again.
		seekBar = null;


		// stop refresh fun
		stopRefreshAnimation();

	}

	@Override
	protected void onToolbarSwatchReady( int swatchColor, int textColor )
	{

		// A real swatch colors the controls background; -1 leaves it unchanged.
		if ( swatchColor != - 1 )
		{
			toolbarColor = swatchColor;

			LinearLayout controlsLayout = ( LinearLayout ) findViewById( R.id.music_controls );
			if ( controlsLayout != null )
			{
				controlsLayout.setBackgroundColor( toolbarColor );
			}

		}

		// The text color tints the controls; -1 falls back to theme colors.
		applyThemeColors( textColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The screen uses the audio_main layout.
		setContentView( R.layout.audio_main );
	}








	// public utility classes
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{

			// see if the current playlist is the one we were playing
			final AudioService audioService = Audio163050.this.audioService;
			// Broadcasts are ignored unless the service holds this playlist, so another screen's
			// playback does not change this UI.
			if ( isPlayingCurrentPlaylist() )
			{

				// get intent and actions
				String action = intent.getAction();

				if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals( action ) )
				{
					// The state extra must be a PlaybackState name; valueOf throws on missing or
					// unknown text.
					String stateName = intent.getStringExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE" );
					intent.getIntExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0 );

					// update UI on state changed
					AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf( stateName );

					// adjust UI based on state
					switch ( state )
					{
						// Preparing shows the now-playing title, the pause button and a steady
						// label reset to 0:00.
						case Preparing:
							if ( audioService != null )
							{
								// parse and set status
								String title = audioService.getNowPlayingText();
								setTrackTitle( title );
							}


							// The pause button appears while preparing, before audio starts.
							updatePlayPauseButtons( true );
							if ( blinkTimer != null && currentTimeView != null )
							{
								// stop blinking the track time
								blinkTimer.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}

							if ( seekBar != null )
							{
								seekBar.setProgress( 0 );
							}

							setCurrentTimeText( "0:00" );

							break;

						case Stopped:
							// UI reflects what is BEING PLAYED
							if ( seekBar == null )
							{
								// The seek bar may have been cleared by onStop, so it is looked up
								// again.
								seekBar = ( SeekBar ) findViewById( R.id.seekbar );
							}

							if ( seekBar != null )
							{
								seekBar.setProgress( 0 );
							}

							setCurrentTimeText( "0:00" );

							updatePlayPauseButtons( false );
							if ( blinkTimer != null && currentTimeView != null )
							{
								// stop blinking the track time
								blinkTimer.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}

							// clear the title unless it shows "no track"
							if ( statusText != null &&
								statusText.equals( getString( R.string.no_track ) ) != true )
							{
								// The title is cleared on stop unless it already shows the
								// no-track text.
								setTrackTitle( "" );
							}

							break;

						case Playing:
							// updateSeekBar restarts the once-a-second progress chain that ended
							// on pause.
							updateSeekBar();


							updatePlayPauseButtons( true );
							if ( blinkTimer != null && currentTimeView != null )
							{
								// stop blinking the track time
								blinkTimer.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}

							break;

						// Paused shows the play button and starts the blinking time label.
						case Paused:
							updatePlayPauseButtons( false );
							if ( blinkTimer != null )
							{
								// start blinking the track time
								blinkTimer.start();
							}

							break;

						default:
							break;
					}


					// make sure adapter syncs up
					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					// The list is redrawn after every state change so row indicators follow the
					// service.
					if ( playlistAdapter != null )
					{
						playlistAdapter.notifyDataSetChanged();
					}


				}
				else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals( action ) )
				{
					// The service's seek position moves the bar and label, even while paused.
					if ( seekBar != null )
					{
						int seekPosition = intent.getIntExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0 );

						// update progress and time label
						seekBar.setProgress( seekPosition );
						String label = TimeFormatter
							.format( seekPosition );
						setCurrentTimeText( label );
					}


				}
				else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
				{
					// grab the track text
					String text = intent.getStringExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT" );
					// Empty text becomes the no-track string.
					if ( text == null || text.length() == 0 )
					{
						text = getString( R.string.no_track );
					}
					else if ( audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
					{
						// if UI is not showing track name, forget about it
						if ( statusText != null &&
							statusText.equals( getString( R.string.no_track ) ) != true )
						{
							// While stopped, new text is dropped unless the title shows the
							// no-track string.
							text = "";
						}
					}

					setTrackTitle( text );
				}
				else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals( action ) )
				{
					// show the error message
					String errorMessage = intent.getStringExtra( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE" );
					// Errors replace the title text.
					if ( errorMessage != null )
					{
						setTrackTitle( errorMessage );
					}

				}
			}

		}


	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// get intent and actions
			String action = intent.getAction();

			if ( !"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals( action );
			}
		}


	}


	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// get intent and actions
			String action = intent.getAction();

			// Handles each playlist manager result; an unrecognised action does nothing.
			if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the playlist field is replaced, so it compares the service with
				// the old local playlist; a service with no playlist also counts as the same.
				boolean hasSamePlaylist = false;
				if ( audioService != null &&
					( audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches( playlist ) == true ) )
				{
					hasSamePlaylist = true;
				}

				// get new playlist from PlaylistManager
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager's static current playlist carries the result; null leaves everything
				// unchanged.
				Playlist loadedPlaylist = Audio163050_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;

					// set my playlist modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// set to audio service
					setServicePlaylist( playlist );

					// update recycler adapter
					setupRecyclerAdapter();

					// set our own UI
					updateShuffleIcon( getSavedShuffleMode() );
					updateRepeatIcon( getSavedRepeatMode() );

					// make it so!
					savePlaylist();


					// replace audio service's playlist if we had the same
					if ( hasSamePlaylist )
					{
						// A service on the same or no playlist takes the new object; the list was
						// also saved above so its file stays current.
						audioService.setPlaylist( playlist );

						// start playing this index
						audioService.startIndex = 0;
					}


					updateSeekBar();
					// A paused service holding this playlist starts the blinking label, as in
					// onServiceConnected.
					if ( audioService != null && isPlayingCurrentPlaylist() )
					{
						if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
						{
							if ( blinkTimer != null )
							{
								// start blinking the track time
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// expand and save playlist
				expandPlaylist();

			}
			else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// get new playlist from PlaylistManager
				boolean hasSamePlaylist = false;
				// Same order as for a load: the comparison uses the old playlist before it is
				// replaced.
				if ( audioService != null &&
					( audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches( playlist ) == true ) )
				{
					hasSamePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist expandedPlaylist = Audio163050_PlaylistManager.getCurrentPlaylist();
				if ( expandedPlaylist != null )
				{
					playlist = expandedPlaylist;

					// set my playlist modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// set to audio service
					setServicePlaylist( playlist );

					// update recycler adapter
					setupRecyclerAdapter();

					// set our own UI
					updateShuffleIcon( getSavedShuffleMode() );
					updateRepeatIcon( getSavedRepeatMode() );

					// replace audio service's playlist if we had the same
					if ( hasSamePlaylist )
					{
						audioService.setPlaylist( playlist );

						// start playing this index
						audioService.startIndex = 0;
					}

				}

				// The refresh animation stops even when no expanded playlist came back.
				stopRefreshAnimation();

			}
			else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{

			}
			else if ( "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163050.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// get status
				String statusName = intent.getStringExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS" );

				if ( statusName != null )
				{
					// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
					// handling, to stop the animation.
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch ( status )
					{
						case ERROR_EXPANDING:
							// stop progress from showing on refresh action
							stopRefreshAnimation();
							break;

						default:
							break;
					}

				}
			}
		}
	}





	// static internal classes
	final static class TrackInfoCallback implements MetadataFetchTask.DownloadListener
	{
		/**
		 * Holds the activity and item so a finished stream fetch can show the info dialog.
		 */
		Audio163050 activity;
		AudioItem item;

		TrackInfoCallback(
			Audio163050 activity,
			AudioItem item )
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded( final TrackMetadata metadata )
		{
			if ( activity != null )
			{
				// showTrackInfo posts to the activity's handler, so this callback may run off the
				// UI thread.
				activity.showTrackInfo( item, metadata );
			}
		}

		@Override
		public final void onError( final String url, final int code )
		{
			if ( activity != null )
			{
				// A failed fetch counts as no metadata, which records the stream URL so it is not
				// fetched again.
				activity.showTrackInfo( item, TrackMetadata.empty() );
			}
		}
	}

	final static class AssetInfoCallback implements TrackInfoListener
	{

		/**
		 * Like TrackInfoCallback, for asset and remote metadata: unreadable tags (no info) show
		 * the same dialog.
		 */
		Audio163050 activity;
		AudioItem item;

		AssetInfoCallback(
			Audio163050 activity,
			AudioItem item )
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo( final TrackInfo info )
		{
			if ( activity != null )
			{
				// The file's tags are not shown: the dialog gets no stream metadata.
				activity.showTrackInfo( item, TrackMetadata.empty() );
			}
		}

	}

	final static class NoItemRunnable implements Runnable
	{
		Audio163050 activity;

		NoItemRunnable(
			Audio163050 activity )
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			if ( activity != null )
			{
				// removeDialog also drops the cached dialog, so the next track-info request builds
				// and prepares it again.
				activity.removeDialog( DIALOG_TRACK_INFO_PROGRESS );
			}
		}
	}

	final static class AssetFailedRunnable implements Runnable
	{
		Audio163050 activity;
		AudioItem item;

		AssetFailedRunnable(
			Audio163050 activity,
			AudioItem item )
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			if ( activity != null )
			{
				// Closes the progress dialog after the asset could not be opened; no info dialog
				// follows.
				activity.removeDialog( DIALOG_TRACK_INFO_PROGRESS );
			}

		}
	}




	// internal classes
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * Reads the activity's playlist and services; this field must be set before execute.
		 */
		Audio163050 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{

			// Set whenever a cache record changes, so the list is redrawn only when needed.
			boolean needsNotifyDataSetChanged = false;

			// Needs both a playlist and a cache service; otherwise the result is false.
			if ( activity.playlist != null && activity.cacheService != null )
			{
				// The two cache settings are read once per run.
				boolean isAutoDelete = CacheSettings.isCacheEnabled();
				boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

				if ( activity.audioService != null )
				{
					boolean isSamePlaylist = activity.playlist.matches(
						activity.audioService.getPlaylist()
					);

					// When another playlist plays, the empty item stands in, so isCurrent compares
					// against it.
					AudioItem currentItem = isSamePlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					int position = 0;
					// Cancellation is checked before each item so a cancelled task stops early.
					while ( position < size && isCancelled() != true )
					{
						AudioItem item = activity.playlist.getItem( position++ );

						if ( item != null )
						{
							String uri = item.url;
							// Marks the item the service is playing, for the status updates below.
							boolean isCurrent = item.matches( currentItem );

							if ( activity.cacheService.contains( uri ) )
							{
								// get item from cache
								CacheItem cacheItem = activity.cacheService.getItem( uri );

								// mark as not downloaded unless the file is still there
								if ( cacheItem.downloaded )
								{
									// A downloaded record is marked not downloaded unless the
									// cache setting is on and the file still exists.
									boolean shouldDelete = false;

									if ( isAutoDelete )
									{
										// only delete if it exists now
										shouldDelete = activity.cacheService != null &&
											uri != null && uri.length() > 0 &&
											new File( activity.cacheService.getFilePath(
												uri
											) ).exists();
									}

									// Example: setting off gives shouldDelete false, so the record
									// is marked not downloaded and a redraw is requested.
									if ( shouldDelete != true )
									{
										// set it to not downloaded
										activity.cacheService.setDownloaded( uri, false );
										needsNotifyDataSetChanged = true;
									}

								}

								// if in queue and auto-download just enabled, download it
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded once auto-download is on, if
								// cacheable and not live.
								if ( isAutoDownload && cacheState == CacheItem.CacheState.QUEUED )
								{
									if ( item.isCacheable() && ( item.type.isLiveStream() != true ) )
									{
										activity.cacheService.download( item.url, false, false );
									}

								}
								else if ( cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING )
								{

									// A record still marked playing or streaming is reset to
									// stopped unless it is the service's current item on this
									// playlist.
									if ( isSamePlaylist != true || isCurrent != true )
									{
										activity.cacheService.setStatus(
											uri, CacheItem.CacheState.STOPPED );

										needsNotifyDataSetChanged = true;
									}

								}

							}

							// update current item if it is the one
							if ( isSamePlaylist &&
								isCurrent )
							{
								// what is playing?
								if ( activity.audioService.isPlaying() )
								{
									// The current item's record follows the service: streaming,
									// playing or paused.
									if ( activity.audioService.isStreaming() )
									{
										activity.cacheService.setStatus(
											uri,
											CacheItem.CacheState.STREAMING
										);

										needsNotifyDataSetChanged = true;

									}
									else
									{
										activity.cacheService.setStatus(
											uri,
											CacheItem.CacheState.PLAYING
										);

										needsNotifyDataSetChanged = true;
									}

								}
								else if ( activity.audioService.isPaused() )
								{
									// Paused is recorded only when not playing, so at most one
									// status is set per item.
									activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );

									needsNotifyDataSetChanged = true;
								}

							}

						}

					}

				}
				else
				{
					// only do what can be done without a running service
					int size = activity.playlist.size();
					// Without a service only the downloaded flags are checked, using the same rule
					// as above.
					int position = 0;
					while ( position < size &&
						isCancelled() != true )
					{
						AudioItem item = activity.playlist.getItem( position++ );

						if ( item != null )
						{
							String uri = item.url;

							if ( activity.cacheService.contains( uri ) )
							{
								// get item from cache
								CacheItem cacheItem = activity.cacheService.getItem( uri );

								// mark as not downloaded unless the file is still there
								if ( cacheItem.downloaded )
								{
									// Same rule without a service: marked not downloaded unless
									// the setting is on and the file exists.
									boolean shouldDelete = false;

									if ( isAutoDelete )
									{
										// only delete if it exists now
										shouldDelete = activity.cacheService != null &&
											uri != null && uri.length() > 0 &&
											new File( activity.cacheService.getFilePath(
												uri
											) ).exists();
									}

									if ( shouldDelete != true )
									{
										// set it to not downloaded
										activity.cacheService.setDownloaded( uri, false );

										needsNotifyDataSetChanged = true;
									}

								}

							}

						}

					}

				}

			}


			// return result
			Boolean result = new Boolean( needsNotifyDataSetChanged );

			// The Boolean reaches onPostExecute to decide on a redraw.
			return result;
		}

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final void onPostExecute( Object o )
		{
			Boolean result = ( Boolean ) o;

			// The list redraws on the UI thread only when the run changed a record and was not
			// cancelled.
			if ( isCancelled() != true &&
				result == true && activity.recyclerView != null )
			{
				RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
				if ( playlistAdapter != null )
				{
					playlistAdapter.notifyDataSetChanged();
				}

			}

		}
	}

}
