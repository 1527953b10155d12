/*
 * Shows one playlist of audio tracks in a list with a mini player, and drives a bound AudioService
 * by sending it start-service intents for play, pause, stop, previous and next. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio162555_PlaylistManager,
 * whose results arrive as broadcasts. The service reports playback state, position and now-playing
 * text through broadcasts; those update the seek bar, time labels and play/pause buttons only
 * while the service plays this same list. onStart binds the service and registers the receivers,
 * and onStop saves the playlist, unbinds and unregisters them. Shuffle and repeat modes are stored
 * in shared preferences and copied onto both this screen's playlist and the service's.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.Manifest;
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
import android.graphics.drawable.Drawable;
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

@SuppressWarnings("deprecation")
public class Audio162555 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * A negative index is ignored; any other index goes to playTrack, which moves the playlist's
	 * current index and asks the service to play it.
	 */
	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString (R.string.Audio162555_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Every broadcast is dropped unless the service's playlist matches this screen's playlist, so
	 * playback of another list never moves this seek bar or status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException when the extra is not a
					// PlaybackState constant name, and NullPointerException when the extra is
					// missing.
					AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(stateStr);

					switch (playState) {
						case Stopped:
							// onStop nulls seekBar, so it is looked up again here before being
							// reset to zero.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The no_track message is kept; any other status text is blanked when
							// playback stops.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setStatusText("");
								}
							}
							break;
						case Preparing:
							if (audioService != null) {
								setStatusText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused leaves the time label visible state to the blinker, which flashes
						// it; every other state stops the blinker and forces the label visible
						// again.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}
					// The list is redrawn after each state change so rows can reflect the new
					// playback state; recyclerView is set in onCreate and is expected to be
					// non-null here.
					final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}

				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
					// While seekBar is null (after onStop, before updateSeekBar runs again)
					// position broadcasts are dropped.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}

				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string; a non-empty text received while
					// the service is stopped is blanked, unless the status line already shows
					// no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							AudioService.PlaybackState playState = audioService.getPlaybackState();
							if (playState == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										text = "";
									}
								}
							}
						}
					}
					setStatusText(text);

				} else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
						&& "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	/**
	 * Both outcomes of SetRingtoneService are received, and neither changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver extends  BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded list replaces the field
	 * playlist, is synced with the service and shown; a missing saved list starts an expansion; an
	 * expansion error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced, so it compares the service's list
				// with the old one; a bound service with no playlist counts as a match so it
				// receives the new list.
				boolean playingCurrentPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() != null) {
						playingCurrentPlaylist = audioService.getPlaylist().matches(playlist);
					} else {
						playingCurrentPlaylist = true;
					}
				}

				// Modes come from preferences and overwrite whatever the loaded list carried, so
				// the user's last choice wins.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedList = Audio162555_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded list, now holding the stored modes, is written back through the
					// manager.
					savePlaylist();

					// playingCurrentPlaylist can only be true when audioService was non-null
					// above, so this call has a service to work on.
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was usable, so the list is expanded from its sources; that result
				// comes back as PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() != null) {
						playingCurrentPlaylist = audioService.getPlaylist().matches(playlist);
					} else {
						playingCurrentPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedList = Audio162555_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws when the status extra is not a PlaylistStatus constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						// Only an expansion error ends the refresh indicator; other statuses leave
						// the screen as it is.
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

	private static boolean enabled
			= true;
	/**
	 * One ParentChecker is shared by every instance of this class and is used by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker helper
			= new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * State of the track info dialog; onSaveInstanceState stores these fields and onCreate reads
	 * them back, so the dialog can be rebuilt after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * URL of the last live stream whose metadata request produced nothing; isDifferentBadHtml
	 * compares against it so the same stream is not fetched again. It is volatile because it is
	 * also written from a posted runnable.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * True while dialog 2 (track info) is up; the dialog's OK and cancel listeners reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose information is being fetched while progress dialog 3 is shown;
	 * onSaveInstanceState stores it so the fetch can restart after recreation.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask metadataTask;

	/**
	 * For example, title "T", artist "A" and year "Y" give "T (A, Y)", and album "B" alone gives
	 * "T (B)". A web uri is appended after a space. With no title the uri alone is used. A
	 * non-empty result goes through the listening_to string; "" is returned as is.
	 */
	private String buildTitleText(AudioItem item) {
		// Starts empty, so a null item or an item with no title and no URL yields "" and the
		// method returns "" rather than a listening_to string.
		String trackText = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				trackText = trackTitle;
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackText += " (";
					if (hasArtist) {
						trackText += trackArtist;
						if (hasAlbum) {
							trackText += ", " + trackAlbum;
						}
						if (hasYear) {
							trackText += ", " + trackYear;
						}
					} else {
						if (hasAlbum) {
							trackText += trackAlbum;
							if (hasYear) {
								trackText += ", " + trackYear;
							}
						} else {
							if (hasYear) {
								trackText += trackYear;
							}
						}
					}
					trackText += ")";
				}
				if (item.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.url;
				}
			} else {
				String segmentUri = item.url;
				if (segmentUri != null && segmentUri.length() > 0) {
					trackText = item.url;
				}
			}
		}
		String listeningToText =  trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
		return listeningToText;
	}

	/**
	 * Called from the fetch listeners, possibly off the main thread; the task fields are cleared
	 * first, and all view and dialog work is posted to handler so it runs on the thread that
	 * created it.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// clear information about the task
		metadataTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			// show the track information from main UI thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is the progress dialog; removing it rather than dismissing it means
					// onCreateDialog builds a fresh one next time.
					removeDialog(3);

					// TrackMetadata.empty() is compared by reference, so only the exact value it
					// returns counts as no metadata.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						// no dynamic metadata
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";

					} else {

						// dynamic metadata fetched
						String br = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							// For example item title "Station" and song title "Song" give
							// "Station", two line separators, then "Song".
							trackInfoTitle = item.title + br + br + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						// online is treated as a flag: any non-zero value selects the online
						// status string.
						sb.append((metadata.online != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)).append(br).append(
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)).append(br).append(
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)).append(br).append(
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners)).append(br).append(
								getString(R.string.metadata_bitrate,
										metadata.bitrate));
						trackInfoShoutcast = sb.toString();
					}

					// set other track info to empty
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// scroll to the top of the dialog
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) creates the dialog once and then calls onPrepareDialog, which
					// copies these fields into the views.
					showDialog(2);

					// A live stream that gave no metadata is remembered, so the next info request
					// for the same URL skips the network and shows the dialog straight away.
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
						lastBadHtml = item.url;
					}
				}
			});
		}
	}

	/**
	 * position reaches setAsRingtone as the playlist position, while permRequest 1, 2 or 3 picks
	 * ringtone, notification or alarm. Both are stored first so that the later answer in
	 * onRequestPermissionsResult or onActivityResult can finish the job.
	 */
	private void requestStoragePermission(int permRequest, int position) {
		pendingPermRequest = permRequest;
		pendingTrackIndex = position;
		// When permission is missing, the request is made with permRequest as its request code, so
		// onRequestPermissionsResult can map 1, 2 or 3 back to the ringtone type; the rationale
		// dialog only adds a confirmation step first.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermRequest is read here, when the user taps OK,
										// and still holds the value stored on entry.
										ActivityCompat.requestPermissions(
												Audio162555.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermRequest);
										break;

									default: // cancel
										pendingPermRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permRequest);
			}
		} else {
			// Permission already held: the ringtone is set at once and the pending values are
			// cleared, since no callback will follow.
			switch(permRequest) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same click listener serves both buttons, so it must tell them apart by the which
	 * argument; back or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * -1 means nothing is pending. Both values are stored in the saved state (the index under
	 * "PendingPermType") so a permission answer that arrives after recreation still knows the
	 * track.
	 */
	int pendingPermRequest = -1;
	int pendingTrackIndex = -1;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private CacheHandle pendingCacheTask;

	private Playlist playlist;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;

	/**
	 * Set in audioConnection when the bind completes and nulled in onDestroy; most callers check
	 * for null because clicks and broadcasts can arrive before the bind.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private CacheSyncTask cacheTask;

	/**
	 * Set only when cacheConnection connects; while it is null, the cache actions in
	 * onContextItemSelected fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	int themeRes = -1;
	private int toolbarColor;
	private int accentColor = 0xDFFFFFFF;
	private int defaultColor = 0xDFFFFFFF;
	private String statusText;
	private boolean blinkVisible = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding; such lists
	 * are loaded, expanded and saved through the playlist manager instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable lists
	 * and saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgress;
	private MenuItem refreshMenuItem;
	
	private boolean retainedInstance;

	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds if either is set, which
	 * avoids a second bind or an unbind without a bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * For example, with lastBadHtml null and url "x" the result is true; with lastBadHtml "x" it
	 * is false; a null url is always false.
	 */
	private boolean isDifferentBadHtml(String url) {
		boolean hasDifferentHtml;
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				hasDifferentHtml = true;
			} else {
				hasDifferentHtml = false;
			}
		} else {
			hasDifferentHtml = false;
		}
		return hasDifferentHtml;
	}

	/**
	 * A URI counts as cached only when the cache service is bound and the file at its cache path
	 * exists on disk.
	 */
	private boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views on that
	 * thread.
	 */
	final private Handler handler = new Handler();
	
    private int lastRotation = -1;

	/**
	 * True only when the service is bound, this screen has a playlist, and that playlist matches
	 * the one the service holds.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrentPlaylist;
		if (audioService != null) {
			if (playlist != null ) {
				if (playlist.matches(audioService.getPlaylist())) {
					playingCurrentPlaylist = true;
				} else {
					playingCurrentPlaylist = false;
				}
			} else {
				playingCurrentPlaylist = false;
			}
		} else {
			playingCurrentPlaylist = false;
		}
		return playingCurrentPlaylist;
	}

	/**
	 * swatchColor -1 means take the toolbar theme's primary color as the accent; any other value
	 * is the accent itself. defaultColor is the theme's inactive variant of that accent, used for
	 * the shuffle and repeat icons while they are off.
	 */
	private void applyThemeColors(int swatchColor) {
		Context accent;
		if (swatchColor == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				accent = ThemeUtils.getThemedContext(this, themeRes);
				accentColor = ThemeUtils.getPrimaryColor(accent);
			}
		} else {
			accentColor = swatchColor;
		}

		defaultColor = accentColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			Context secondaryColor = ThemeUtils.getThemedContext(this, themeRes);
			defaultColor = ThemeUtils.getInactiveColor(secondaryColor, accentColor);
		}

		ImageView playIconView = (ImageView) findViewById(R.id.play);
		if (playIconView != null) {
			playIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIconView = (ImageView) findViewById(R.id.pause);
		if (pauseIconView != null) {
			pauseIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(accentColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * A -1 swatch leaves the controls background unchanged; the text color is passed on, so a -1
	 * text color also falls back to theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio162555_activity_title);

		// With View.NO_ID the inflated controls keep the id from their own layout instead of
		// taking the stub's id.
		ViewStub miniControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (miniControlsStub != null) {
			miniControlsStub.setLayoutResource(R.layout.music_controls);
			miniControlsStub.setInflatedId(View.NO_ID);
			View inflated = miniControlsStub.inflate();
			if (inflated == null) {
				miniControlsStub.setVisibility(View.GONE);
			}
		}

		// All transport buttons report to onClick, which dispatches on the view id.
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

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; it is used without a null check here and in
		// several other methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeRes == -1) {
			themeRes = ThemeHelper.getThemeId(this);
		}

		boolean needTrack = false;

		// Keys must match those written in onSaveInstanceState, including "LastBad7Html" and
		// "PendingPermType", which holds the track index.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored fetch or open dialog means the saved playlist only has to be available,
			// not fresh.
			needTrack = gettingTrackInfo != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermRequest = savedInstanceState.getInt("PendingPermRequest", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermType", -1);
		}

		pendingRefresh = false;

		boolean listWasLoaded = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the list. Expandability is only recomputed on a fresh start.
		if (Audio162555_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio162555_track_types, R.array.Audio162555_track_files);
				needRefresh = playlistExpandable;
			}

			// the playlist manager is busy
			if (Audio162555_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio162555_track_types, R.array.Audio162555_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				long maxAge;

				if (!showingTrackInfo) {
					if (!needTrack) {
						// new starts check for a file up to one day old
						maxAge = 24 * 60 * 60 * 1000;
					} else {
						// stale files okay -- just fetching the track info
						maxAge = 0;
					}
				} else {
					// stale files okay -- metadata dialog just being restored
					maxAge = 0;
				}

				// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver is
				// registered in onStart, which runs after onCreate.
				loadPlaylist(maxAge);

			} else {
				// A list that needs no expansion is built here from the resource arrays, so it can
				// be shown at once through refreshList.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio162555/playlist_593566_417767_162555";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio162555_track_files, R.array.Audio162555_track_titles,
						R.array.Audio162555_track_descriptions, R.array.Audio162555_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				listWasLoaded = true;
			}
		}

		if (listWasLoaded) {
			refreshList();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colors are applied now; onToolbarSwatchReady may later replace them.
		applyThemeColors(-1);
	}

	/**
	 * The same playlist file name is passed to the manager by load, expand and save.
	 */
	final static private String cFilename = "Audio162555_playlist.json";
	final static private String cCacheFilename = "Audio162555_cache.dat";

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.action.LOAD",
				null, this, Audio162555_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", cFilename);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Always returns "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String getEventName() {
		String fragmentName = "Audio".toLowerCase();
		String eventTemplate = "_event";
		return fragmentName + eventTemplate;
	}

	/**
	 * Before the service starts, the manager's current playlist is set to one built from the
	 * expander with id and modes but without track resources; the resource ids travel in the
	 * intent. SAVE_AFTER_EXPANDING makes the manager save the result, and the refresh indicator
	 * runs until an EXPANDED or ERROR_EXPANDING broadcast or onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio162555_PlaylistManager.class);

		// set parameters for the playlist expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio162555/playlist_593566_417767_162555";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio162555_PlaylistManager.setCurrentPlaylist(expander.build());

		// now pass the parameters resources through the intent for the service
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162555_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162555_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162555_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162555_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", cFilename);

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Keys in the shared "AudioActivity" preferences; the stored values are enum constant names.
	 */
	private static final String cPlaylistModePrefsKey = "PLAYLIST_MODE";
	private static final String cRepeatModePrefsKey = "REPEAT_MODE";

	/**
	 * Because the preference lookup defaults to SEQUENTIAL, mode is non-null whenever settings
	 * exist; the playlist and service fallbacks only apply when no preferences object is returned.
	 * A stored name that is not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences settings = getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			String modeName = settings.getString(cPlaylistModePrefsKey, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return(mode);
	}

	/**
	 * Same scheme as loadShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences settings = getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			String modeName = settings.getString(cRepeatModePrefsKey, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return(mode);
	}

	/**
	 * Choosing SHUFFLE reshuffles the local list each time. The service's list is reshuffled only
	 * when its order differs from the local list, so it is not shuffled a second time when both
	 * share one order. The mode is committed synchronously; a null or empty message shows no
	 * toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			boolean setShuffleIndex;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					setShuffleIndex = !servicePlaylist.hasSameOrder(playlist);
				} else {
					setShuffleIndex = true;
				}
			} else {
				setShuffleIndex = false;
			}
			if (setShuffleIndex) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(cPlaylistModePrefsKey, mode.name());
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		// The service is told first so playback that is running follows the new mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(cRepeatModePrefsKey, mode.name());
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * SHUFFLE only recolors the button with the accent and keeps the current icon; every other
	 * mode restores the shuffle icon in the inactive color. A null mode would throw at the switch.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		Drawable shuffleDrawable;
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(shuffleDrawable);
					button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(shuffleDrawable);
					button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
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
	 * Repeat-one gets its own icon; OFF and the default use the inactive color, ONE_TRACK and
	 * ALL_TRACKS the accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		Drawable repeatDrawable;
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case OFF:
					repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(repeatDrawable);
					button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					button.setImageDrawable(repeatDrawable);
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(repeatDrawable);
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(repeatDrawable);
					button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The adapter is created once, with this activity as item and context menu listener; later
	 * calls only swap its playlist. The scroll position comes from "listIndex", written by
	 * savePosition.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// create the list adapter and associate it with the recycler view
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162555));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int mListIndex = settings.getInt("listIndex", 0);

				// restore the scroll position
				if (layoutManager != null) {
					layoutManager.scrollToPosition(mListIndex);
				}
			}

			// A pending refresh starts the first track when the service is stopped, or paused on
			// another list, and is cleared once a service and playlist are both present.
			if (pendingRefresh) {
				if (playlist != null && audioService != null) {
					boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() &&
								!playingCurrentPlaylist)) {
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}
		}
	}

	/**
	 * Cancelling the metadata task keeps its callback from showing a dialog on a destroyed
	 * activity; unbinding the service already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;

		if (blinker != null) {
			blinker.stop();
		}

		audioService = null;
	}

	/**
	 * An expanded list is expanded again and a saved one reloaded with a one-day limit (86,400,000
	 * ms); other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio162555_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The submenu items are checked from the stored modes, so the menu matches preferences even
	 * before the service connects.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// prepare shuffle mode indicator/submenu

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleModeItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		// prepare repeat mode indicator/submenu

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int itemId;
				switch (repeatMode) {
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
				MenuItem repeatModeItem = repeatMenu.findItem(itemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, hiding the heading, line and text of each
	 * empty field; dialog 3 starts the fetch whose result later opens dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the description text has
								// been laid out; scrolling earlier could be clamped to the old
								// content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}

		} else if (id == 3) {

			// A local copy is captured by the listeners below, so a later change to the field
			// cannot redirect a running fetch.
			final AudioItem gettingTrackInfo = this.gettingTrackInfo;
			if (gettingTrackInfo != null) {
				if (gettingTrackInfo.type.isLiveStream()) {
					// A live stream whose metadata failed last time goes straight to the dialog
					// with empty metadata.
					if (isDifferentBadHtml(gettingTrackInfo.url)) {
						this.gettingTrackInfo = gettingTrackInfo;
						MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								showTrackInfo(gettingTrackInfo, metadata);
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						metadataTask = fetchTask;
						fetchTask.execute(new String[]{gettingTrackInfo.url});

					} else {
						showTrackInfo(gettingTrackInfo, TrackMetadata.empty());
					}
				} else {
					this.gettingTrackInfo = gettingTrackInfo;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// The file's tags are not shown: the dialog gets no stream metadata.
							showTrackInfo(gettingTrackInfo, TrackMetadata.empty());
						}
					};
					// Assets are read from the playlist folder when it is set: folder "audio" and
					// url "a.mp3" give "audio/a.mp3".
					if (gettingTrackInfo.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						metadataTask = assetTask;
						try {
							String segmentUrl = gettingTrackInfo.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								segmentUrl = folder + "/" + segmentUrl;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(segmentUrl)});
						} catch (IOException e) {
							// When the asset cannot be opened the fetch state is cleared and the
							// progress dialog is replaced by a toast.
							e.printStackTrace();
							metadataTask = null;
							this.gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable(){
									@Override
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.unable_to_get_track_information));
									}
								});
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
						metadataTask = remoteTask;
						// get metadata from the internet
						remoteTask.execute(new String[]{gettingTrackInfo.url});
					}
				}
			} else {
				// Without an item there is nothing to fetch, so the progress dialog is removed and
				// a toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							showToast(getString(R.string.unable_to_get_track_information));
						}
					});
				}
			}
		}
	}

	/**
	 * Dialog 3 is a cancellable progress dialog; dialog 2 inflates the info layout once and keeps
	 * it in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3:
				final ProgressDialog metadataDialog = new ProgressDialog(this);
				dialog = metadataDialog;
				metadataDialog.setMessage(getString(R.string.getting_track_info));
				metadataDialog.setIndeterminate(true);
				metadataDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch so its callback never opens the info dialog;
						// the dialog is removed only when a task was running.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;

			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Clearing the flag keeps the dialog from being restored after
									// recreation once the user has closed it.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialogInterface) {
									showingTrackInfo = false;
								}
							})
					.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return(dialog);
	}

	/**
	 * The group id carries the action and the item id carries the playlist position;
	 * onContextItemSelected decodes both. The ringtone entry is offered only on devices with
	 * telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item;
				item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled) {
					if (isPhoneCapable()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}	

    /**
     * The refresh item stays only when needRefresh is set, and a start request saved in
     * startProgress is applied as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The shuffle cases leave handled false, so the superclass also sees those items; the repeat
     * cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's now-playing text plus a remote URL; without a track it uses
            // the playlist's current item, and with nothing at all it names the theme. For example
            // now-playing "T" on a remote item with URL "u" gives the listening_to text for "T", a
            // space, then "u".
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.url;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildTitleText(audioItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * The service is bound with a START intent and BIND_AUTO_CREATE; each receiver is registered
	 * only when its field is null, since onStop unregisters them and nulls the fields.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			// bind to and start the audio service
			serviceBinding = true;
			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * The seek bar is looked up again on each call and is enabled only while the service plays
	 * this list. Its maximum is the track duration, a position or duration of -1 shows 0:00, and
	 * progressUpdater is posted every 1000 ms while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					String title;
					if (titleView == null) {
						title = audioService.getNowPlayingText();
						setStatusText(title);
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int currentDuration = audioService.getDuration();
					if (currentDuration != -1) {
						setTotalTime(TimeFormatter.format(currentDuration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// User drags seek the service only while it plays this list; the time
						// label follows the thumb in either case.
						if (fromUser && audioService != null) {
							boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

							if (playingCurrentPlaylist) {
								audioService.seekTo(progress);
							}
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

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The argument is combined with isPlayingCurrentPlaylist, so playback of another list shows
	 * the play button; exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playingCurrentPlaylist) {
		playingCurrentPlaylist = playingCurrentPlaylist && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Brings the given playlist in line with the service's playlist and hands it to the service. */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcList = audioService.getPlaylist();
			// A service with no playlist skips the index matching but still receives newPlaylist
			// below.
			if (svcList != null) {
				// were playlists identical?
				if (!svcList.equals(playlist)) {
					// When the service holds a different list, the method returns before
					// setPlaylist, leaving the service's list in place.
					if (!svcList.matches(newPlaylist)) {
						return;
					}
					// When the service list's current index does not point at the playing item,
					// the item is looked up in the new list by item first, then by URI; for
					// example a track at index 4 of the new list gives 4.
					int index = svcList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.url);
							}
						} else {
							index = -1;
						}
					}

					// set the current list item to that of the service's list item
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// save the playback state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// update the service with the playlist
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Connection to the cache service; on disconnect the bound flag and pending cache task are
	 * cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds the service through serviceReference, and the saved cache file is
			// loaded as soon as it connects.
			cacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestLoad(cCacheFilename);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCacheTask = null;
		}
	};
	
	/**
	 * On connect, a service list that matches this screen's list replaces it, so the current index
	 * and state come from the service; a service without tracks receives this screen's list; when
	 * the lists differ neither is changed. Auto-play is turned off in both cases.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// update the playlist if it matches the service's one
						if (playlist.matches(servicePlaylist)) {
							// this sets the playlist to the latest version
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							// refresh the playlist view when the list changes
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// set the audio service playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					if (pendingRefresh) {
						playTrack(0);
						pendingRefresh = false;
					}
				}
			}

			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			updateShuffleIndicator(shuffleMode);

			Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	// toggles the current time view while playback is paused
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

	private void setTotalTime(String formattedTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}

	private void setCurrentTime(String formattedTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	/**
	 * Reschedules itself every 1000 ms only while the service is playing; once playback stops the
	 * chain ends until updateSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The text is stored even when the view is missing, so it can be saved in onSaveInstanceState
	 * and shown later.
	 */
	private void setStatusText(String title) {

		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Play hands the service this list and its current index. Prev and next go through the service
	 * only while it plays this list; otherwise they move the local current index and redraw
	 * without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);

				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString((R.string.repeating_current_song)));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString((R.string.repeating_all_songs)));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString((R.string.repeat_is_off)));
						break;
					default:
						break;
				}
			}
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String toastMsg;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				toastMsg = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				toastMsg = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				toastMsg = getString(R.string.alarm_sound);
				break;
			default:
				// Only these three types are valid, and the shown callers pass nothing else.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return toastMsg;
	}

	@TargetApi(23)
	private boolean canWriteSettings() {
		boolean canWrite;
		// Before API 23 there is no separate write-settings grant, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return(canWrite);
	}

	/**
	 * Opens the system page for granting this package write-settings access with request code 50;
	 * the answer arrives in onActivityResult, and the stored request and index carry the job
	 * across.
	 */
	@TargetApi(23)
	private void requestWriteSettingsPermission(int permRequest, int position) {
		pendingPermRequest = permRequest;
		pendingTrackIndex = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
								startActivityForResult(intent, 50);
								break;

							default: // cancel
								pendingPermRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Granted: the storage permission step follows with the stored values. Denied: the pending
		// job is dropped.
		if (requestCode == 50) {
			boolean hasWriteSettingsPermission = canWriteSettings();
			if (hasWriteSettingsPermission) {
				if (pendingPermRequest != -1) {
					if (pendingTrackIndex != -1) {
						requestStoragePermission(pendingPermRequest, pendingTrackIndex);
					}
				}
			} else {
				pendingPermRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item id is the playlist position and -1 goes to the superclass. Ringtone, notification
	 * and alarm run through the write-settings step, then storage permission, then setAsRingtone;
	 * 11 and 12 download with and without autoplay; 16 to 18 act only on the track the service is
	 * currently playing from this list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					String text;
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							text = buildTitleText(item);

							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeRes));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						// Dialog 3's onPrepareDialog reads this field and starts the metadata
						// fetch for it.
						gettingTrackInfo = item;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					// Only cacheable files that are not live streams are downloaded, through the
					// bound cache service when present and otherwise through an intent.
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.url, false, true);
						} else {
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.url, false, false);
						} else {
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.url);
					}
				}
				break;

			case 14:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					boolean currentSet = playingCurrentPlaylist && playlist.isCurrentIndex(position);
					if (currentSet) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					boolean currentSet = playingCurrentPlaylist && playlist.isCurrentIndex(position);
					if (currentSet) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean needListRefresh;
					boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					boolean currentSet = playingCurrentPlaylist && playlist.isCurrentIndex(position);
					// Restarting the current track seeks it to the start; in both branches the
					// cached progress for that URI is reset to 0 when the cache service is bound.
					if (currentSet) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						needListRefresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						needListRefresh = true;
					} else {
						needListRefresh = false;
					}
					if (needListRefresh) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item.url);
						} else {
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group returns true, even when its checks led to no action.
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The dialog scroll position is read only while the info dialog is shown; otherwise the key is
	 * left out and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermRequest", pendingPermRequest);
		outState.putInt("PendingPermType", pendingTrackIndex);
	}

	/**
	 * The list position is saved whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainedInstance = false;
	}

	/**
	 * Saves the first fully visible row, or 0 when there is none, plus the playlist's playback
	 * state name and current index.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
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
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable list is saved now unless the manager is already saving or expanding, so a
		// later start can load it.
		if (playlistExpandable) {
			if (!Audio162555_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache task is cancelled so it does not touch the list after the screen stops.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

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

		// The views are dropped so the next lookups find them again, and the receivers skip
		// position updates while seekBar is null.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean isPhoneCapable() {
		boolean hasPhone;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = true;
			} else {
				hasPhone = false;
			}
		} else {
			hasPhone = true;
		}
		return(hasPhone);
	}

	/**
	 * Request codes 1 to 3 are those set by requestStoragePermission; the track comes from
	 * pendingTrackIndex, and the pending values are cleared for every code, including those passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * position must be a valid index in playlist, and external storage must be mounted. Live
	 * streams are refused, and so is a ringtone on a device without telephony.
	 */
	private void setAsRingtone(final int position, final int ringtoneType) {
		// Make sure the SDCard exists
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// segment is a radio station
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// phone cannot be called so cannot be set as ringtone
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder and the type; its
						// outcome comes back as a broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Collapses the refresh action view and also drops any deferred start request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}

	/**
	 * Without a menu item yet, the start is only remembered in startProgress for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	/**
	 * The local current index moves first; the item comes from the adapter, so without an adapter,
	 * or without a bound service, nothing is played. titleView is cleared so the next status
	 * update finds the view again, and an unbound service is bound with the same play intent.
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
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
				startService(intent);
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the file on disk and
	 * with current playback, then returns true as a Boolean when any record changed. The activity
	 * field must be set before execute, because doInBackground dereferences it; onPostExecute
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio162555 activity;

        @Override
		protected final Object doInBackground(Object[] params) {
			boolean isDirty;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem audioItem = playingCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					isDirty = false;
					for (int position = 0; position < size && !isCancelled(); ++position) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String uri = item.url;
							boolean isCurrent = item.matches(audioItem);

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// a downloaded item only stays downloaded while caching is on and its file exists
								if (cacheItem.downloaded && !(cacheEnabled && activity.isCached(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									isDirty = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto download on, queued items are downloaded again, but
								// only when they are cacheable and not live streams.
								if (resumeQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}

								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!playingCurrentPlaylist || !isCurrent) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										isDirty = true;
									}
								}
							}

							// The service's current item is marked STREAMING or PLAYING while it
							// plays and PAUSED while paused.
							if (playingCurrentPlaylist) {
								if (isCurrent) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
											isDirty = true;
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
											isDirty = true;
										}

									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										isDirty = true;
									}
								}
							}
						}
					}
				} else {
					// With no service bound, only the downloaded flags are checked against the
					// files.
					int size = activity.playlist.size();
					isDirty = false;
					for (int position = 0; position < size && !isCancelled(); ++position) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String uri = item.url;
							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(cacheEnabled && activity.isCached(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								isDirty = true;
							}
						}
					}
				}

			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService2 = activity.cacheService;
				}
				isDirty = false;
			}

			return(new Boolean(isDirty));
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the pass finished uncancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean isDirty = (Boolean) result;
			if (!isCancelled() && isDirty && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager's current playlist is set before the service starts, so the SAVE action writes
	 * this list to the shared file; the PLAYLIST_SAVED answer is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162555.PlaylistManager.action.SAVE",
				null, this, Audio162555_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", cFilename);
		Audio162555_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
