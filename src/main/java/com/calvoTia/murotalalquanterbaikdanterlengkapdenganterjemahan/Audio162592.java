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
import android.content.res.Resources;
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

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.RepeatMode;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio162592 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable hands it this activity together with the string
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not yet resolved; onCreate fills it once from ThemeHelper, and share texts use it
	 * to name the theme when there is no track text to send.
	 */
	int themeIndex = -1;

	/**
	 * Ids for the two managed dialogs. Preparing the waiting dialog starts a metadata lookup, and
	 * the lookup's result later removes it and shows the track-info dialog.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and the track index, held across
	 * the write-settings screen and the storage permission prompt. -1 in either field means
	 * nothing is pending. Both are saved in the instance state so the flow survives recreation.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the control panel. Both start as the same translucent white and are recomputed by
	 * applyToolbarColor, which derives inactiveColor from activeColor.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
	 * runs. onStart binds only when both are false, so a bind already in progress is not repeated,
	 * and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareMenu = true;
	/**
	 * Flipped on each BlinkTimer tick. The tick shows the current-time label when this is true and
	 * hides it otherwise, so the label flashes while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built on the thread that creates the activity. Metadata callbacks post their dialog work
	 * through it, so that work runs on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Turns AudioService broadcasts into UI updates. Every action is ignored unless
	 * isPlayingPlaylist holds, so a service playing another playlist does not move this screen's
	 * seek bar, buttons or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
					// The state extra carries a PlaybackState constant name. valueOf throws
					// NullPointerException if the extra is missing and IllegalArgumentException if
					// it names no constant.
					String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					@SuppressWarnings("unused")
					int playerType = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is being prepared: the title comes from the service, the pause
					// button is shown, and the position and time label return to the start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						// stop blinking text
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before it is reset.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayControls(false);
						// stop blinking text
						stopBlinking();
						// clear title (so it doesn't say "Ready to start")
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateSeekBar sets the max from the new duration and restarts the
						// one-second progress loop.
						updateSeekBar();
						updatePlayControls(true);
						// stop blinking text
						stopBlinking();
						break;
					case Paused:
						updatePlayControls(false);
						// start blinking text
						startBlinking();
						break;
					default:
						break;
					}
					// Each state change redraws the whole list so that rows can show the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same units as the seek bar's max, which
						// updateSeekBar sets from getDuration. A missing extra gives 0. Nothing
						// happens while seekBar is not looked up.
						int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// Example: the service is Stopped, statusText is a track title and the new
					// text is non-empty, so the title becomes "". If statusText already equals
					// no_track, the new text is shown instead. A null or empty text always shows
					// no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						// clear title (so it doesn't say "Ready to start")
						// except if previous message was "No ..."
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
					// An error message replaces the title. A broadcast without a message leaves
					// the title unchanged.
					String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Receives the results of load and expand requests sent to Audio162592_PlaylistManager. The
	 * new playlist is not carried in the intent; it is read from
	 * Audio162592_PlaylistManager.getCurrentPlaylist, and a null result leaves the current list in
	 * place.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced. It is true when the service has no
				// playlist or holds one matching the list shown until now, which means the service
				// should follow the newly loaded list.
				boolean playingSavedTracks = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Shuffle and repeat come from preferences, not from the loaded playlist, so the
				// user's last choice stays in force after a load.
				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio162592_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					// playlist is already the new list here, so syncPlaylist's equals check
					// compares the service's list with the loaded one before the service receives
					// it.
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list, now carrying the current modes, goes back to the manager
					// through its SAVE action.
					savePlaylistToFile();
					if (playingSavedTracks) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist file could be used, so the list is expanded from the resource
				// arrays. That ends in PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, except that nothing is saved here (the expand
				// request already asks the manager to save afterwards) and the refresh action is
				// collapsed.
				boolean playingSavedTracks = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio162592_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingSavedTracks) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Collapsed even when no playlist came back, so the refresh action does not stay
				// expanded after the expansion has finished.
				hideRefreshAction();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// STATUS carries a PlaylistStatus constant name. Only ERROR_EXPANDING
					// collapses the refresh action; other statuses change nothing.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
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
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service object is taken from the binder's serviceReference and cast to
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// Reconnecting to a paused service that is on this playlist restarts the blinking time
			// label.
			if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// start blinking text
				startBlinking();
			}
			// A service with no tracks takes this playlist without autoplay. If the service holds
			// a playlist that matches this one, the activity switches to the service's own
			// instance so that shuffling and index changes made here affect what is played. A
			// different non-empty service playlist is left as it is.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// switch the reference to playlist displayed/edited by AudioService
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					// Update recyclerview adapter with same playlist
					RecyclerView rv = recyclerView;
					PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A play request deferred until the service connects starts the first track and is
				// then cleared.
				if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}
			// Icons are redrawn from preferences, which hold the authoritative shuffle and repeat
			// modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Once the cache service connects it is asked to load "Audio162592_cache.dat". On
			// disconnect the bound flag and cacheHandle are cleared.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestLoad("Audio162592_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};
	/**
	 * Reposts itself every 1000 ms through seekBar for as long as the service reports that it is
	 * playing, so the loop ends by itself on pause or stop. A position of -1 is passed to
	 * setProgress unchanged but shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		final public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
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
	 * "Audio".toLowerCase() is "audio", so the result is "audio_event".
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
		return getString(R.string.Audio162592_activity_title);
	}
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from the activity_000_classes string array.
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	/**
	 * Looks the seek bar up again on every call, because onStop nulls it. The bar is enabled only
	 * when the service is on this playlist. With a track loaded, its max is the duration and the
	 * time labels are filled, and -1 from getPosition or getDuration is shown as 0:00. Without a
	 * service or a matching playlist the bar is disabled and nothing else changes.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is filled here only when the view has not yet been looked up;
					// onStop and playTrack null trackTitleView to force this.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starts one progressUpdater loop, which keeps running while the service
					// plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
						// Only user drags seek. The setProgress calls from the updater and the
						// receiver also fire this callback, with fromUser false, and are ignored.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar sb) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				// The play/pause buttons follow the service's playing state.
				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * Contents of the track-info dialog. They are kept as fields so that onSaveInstanceState can
	 * store them and onPrepareDialog can redraw the dialog after recreation; a null or empty value
	 * hides its row.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated each time onCreateDialog builds the track-info dialog. onPrepareDialog and
	 * onSaveInstanceState look up the dialog's views through it.
	 */
	private View trackInfoView;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int button) {
							// Closing by OK or by cancel clears showingTrackInfo, so
							// onPrepareDialog and onSaveInstanceState stop treating the dialog as
							// open.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_WAITING_FOR_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait stops the metadata task and clears gettingTrackInfo, so a late
			// callback finds no item and does nothing. removeDialog drops the dialog so the next
			// lookup gets a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each optional field drives three views (heading, line and text), shown together when
			// the value is non-empty and hidden together otherwise. Example: an empty
			// trackInfoArtist sets artist_heading, artist_line and artist_text to GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty or null title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				View line;
				TextView tv;
				line = trackInfoView.findViewById(R.id.artist_heading);
				View line2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (line2 != null) line2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (line2 != null) line2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				line = trackInfoView.findViewById(R.id.album_heading);
				line2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (line2 != null) line2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (line2 != null) line2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				line = trackInfoView.findViewById(R.id.year_heading);
				line2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (line2 != null) line2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (line2 != null) line2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				line = trackInfoView.findViewById(R.id.shoutcast_heading);
				line2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (line2 != null) line2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (line2 != null) line2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				line = trackInfoView.findViewById(R.id.description_heading);
				line2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (line != null) line.setVisibility(View.VISIBLE);
					if (line2 != null) line2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the description text has been
						// laid out. trackInfoScrollY is 0 for a newly fetched dialog or the value
						// saved in onSaveInstanceState.
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (line != null) line.setVisibility(View.GONE);
					if (line2 != null) line2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
			// Preparing the waiting dialog starts the metadata lookup for gettingTrackInfo. With
			// no item, for example after the lookup was cancelled, the dialog is removed on the
			// next pass of the message loop instead.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				// Live streams are queried with MetadataFetchTask on the item URL, unless that URL
				// equals lastBad7Html; in that case empty metadata is shown at once without
				// another fetch.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.url)) {
						gettingTrackInfo = item;
						MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata info) {
								AudioItem trackItem = gettingTrackInfo;
								// A null result is ignored here, while the asset and remote path
								// below always shows empty metadata.
								if (trackItem != null && info != null) {
									try {
										showTrackInfo(trackItem, info);
									} catch (Exception e) {
									}
								}
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						// Kept in trackInfoTask so that cancelling the wait and onDestroy can stop
						// it.
						trackInfoTask = fetchTask;
						fetchTask.execute(item.url);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					// Asset and remote items both report through this listener, which posts
					// showTrackInfo through handler rather than calling it on the callback's
					// thread.
					gettingTrackInfo = item;
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo tags) {
							final AudioItem trackItem = gettingTrackInfo;
							if (trackItem != null && handler != null) {
								// The file's tags are not shown: the dialog gets no stream metadata.
								final TrackMetadata info = TrackMetadata.empty();
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, info);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;
						try {
							// An asset URL is relative to playlist.folder when that is non-empty:
							// folder "audio" and URL "a.mp3" open "audio/a.mp3".
							String filename = item.url;
							String path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path)) {
								filename = path + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						// Any item that is neither a live stream nor an asset is fetched by URL
						// through RemoteMetadataTask.
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.url);
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					}
				});
			}
		}
	}
	TrackInfoTask trackInfoTask;
	AudioItem gettingTrackInfo;
	/**
	 * URL of the last live stream whose lookup produced empty metadata. It is set by showTrackInfo
	 * and kept in the instance state so that the same URL is not fetched again. volatile makes
	 * each write visible to other threads.
	 */
	volatile String lastBad7Html;
	/**
	 * True for any non-null URL other than lastBad7Html. A null URL gives false, so a live item
	 * without a URL goes straight to empty metadata.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBad7Html);
	}
	/**
	 * Clears the task and item at once, then, on the handler, removes the waiting dialog, fills
	 * the fields, resets the scroll to the top and shows the info dialog. If info is the very
	 * object returned by TrackMetadata.empty() for a live stream, the URL is recorded in
	 * lastBad7Html.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					if (item.type.isLiveStream() && info == TrackMetadata.empty()) {
						lastBad7Html = item.url;
					}
				}
			});
		}
	}
	/**
	 * With real metadata, the title is the item title, two line separators and the song title when
	 * there is one; otherwise it is the item title alone. The Shoutcast text has five lines:
	 * online or offline status, current and unique listeners, peak, max and bitrate. Null or empty
	 * metadata gives the item title and an empty Shoutcast text. Artist, album and year are
	 * blanked in every case, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata meta) {
		if (meta != null && meta != TrackMetadata.empty()) {
			String listSeparator = System.getProperty("line.separator");
			if (meta.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + listSeparator + listSeparator + meta.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any non-zero online value counts as online.
			String onlineStatus = (meta.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackInfoShoutcast =
				 onlineStatus + listSeparator
				+ getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + listSeparator
				+ getString(R.string.metadata_peak_listeners, meta.peakListeners) + listSeparator
				+ getString(R.string.metadata_max_listeners, meta.maxListeners) + listSeparator
				+ getString(R.string.metadata_bitrate, meta.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * SHUFFLE only changes the tint to activeColor and keeps the drawable already set. SEQUENTIAL
	 * and any other mode reset the shuffle drawable and apply inactiveColor.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Switching shuffle on reorders the displayed playlist. The service's playlist gets the mode
	 * too, but it is shuffled only when there is no displayed list or hasSameOrder reports that
	 * its order differs from the displayed one. When both references point to one instance, it is
	 * therefore not shuffled a second time.
	 */
	private void setShuffleMode(ShuffleMode mode, String displayMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// getShuffleMode and getRepeatMode read this same preference file. commit writes
		// synchronously, so a read straight after this one sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (displayMessage != null && displayMessage.length() > 0) {
			// Menu selections pass null and show no toast; the indicator button passes a message.
			showToast(displayMessage);
		}
	}
	/**
	 * ONE_TRACK shows the repeat-one drawable. OFF and ALL_TRACKS share the repeat drawable and
	 * differ only in tint, inactiveColor for OFF and activeColor for ALL_TRACKS.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * The service receives the mode through its own setter, while the displayed playlist's field
	 * is set directly. The mode is then stored under REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(RepeatMode mode, String displayMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}
	/**
	 * Both buttons go to one listener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog by back or by touching outside
	 * it runs onCancelAction instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onPermissionAction, DialogInterface.OnCancelListener onCancelAction) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onPermissionAction)
				.setNegativeButton(android.R.string.cancel, onPermissionAction)
				.setOnCancelListener(onCancelAction)
				.create().show();
	}
	/**
	 * Play and pause are never visible together. Pause is shown only when requested and when this
	 * screen's playlist is the service's playlist, so while another playlist plays, this screen
	 * still shows play.
	 */
	private void updatePlayControls(boolean showPauseButton) {
		showPauseButton = showPauseButton && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	/**
	 * The label is forced visible because the blink tick may have left it hidden. Nothing happens
	 * while currentTimeView has not been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Gate for most playback UI updates. It is false with no service, with no playlist, or when
	 * matches reports that the service holds a different playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	/**
	 * Used when writing system settings is not yet allowed. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult then resumes
	 * requestSetSound from the pending fields. Cancel or dismissal clears them.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	/**
	 * Request codes 1, 2 and 3 (ringtone, notification, alarm) map to the RingtoneManager types, so
	 * alarm request 3 becomes setSound(index, TYPE_ALARM). The code and index are kept in the pending
	 * fields until the permission flow ends. With the permission already granted they are cleared
	 * here; otherwise onRequestPermissionsResult clears them.
	 */
	private void requestSetSound(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case 1: setSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			// When the system asks for a rationale, the explanation dialog comes first. Its OK
			// requests the permission with pendingRequestCode, so the answer arrives in
			// onRequestPermissionsResult under the same code, 1 to 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio162592.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings screen opened by requestWriteSettings. If writing is now
		// allowed and both pending values are set, requestSetSound runs again and goes on to the
		// storage permission. Otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestSetSound. The track index is read from pendingTrackIndex,
		// which is why it has to survive until here. Both pending fields are cleared afterwards
		// for every code, including codes handed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Asks the manager to load the playlist JSON file, passing maxAgeMillis. Callers in this class
	 * pass 86400000 (24 hours) or 0.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.action.LOAD", null, this, Audio162592_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162592_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Hands newPlaylist to the service after copying position state into it. When the service's
	 * list is another object that still matches newPlaylist, the index is kept if the item at it
	 * is the service's current item; otherwise the current item is searched for in newPlaylist by
	 * item, then by URL. Example: the service plays X at index 3 and newPlaylist holds X at 5, so
	 * index 5 becomes current. A service list that does not match causes an early return, leaving
	 * the service unchanged.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// sync track index
						AudioItem currentItemInService = audioService.getCurrentItem();
						if (currentItemInService != null) {
							index = newPlaylist.indexOf(currentItemInService);
							if (index == -1) index = newPlaylist.indexOfUri(currentItemInService.url);
						} else {
							index = -1;
						}
					}
					// isValidIndex rejects the -1 left by a failed search, so the list's own index
					// stays.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Reached when the service's list equals the displayed one or matches the new one.
				// The new list takes the service's playback state, which saveListPosition later
				// stores.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * The view is looked up lazily, since onCreate does not cache it.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	/**
	 * statusText is updated even when the view is missing, so the Stopped and NOW_PLAYING checks
	 * and the saved state always see the latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, with its text replaced before each show.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * The checks run in this order: external storage mounted, a playlist, a valid index, not a
	 * live stream, and, for TYPE_RINGTONE only, isWifiOnly() returning true. Only then does
	 * SetRingtoneService receive the item, the playlist folder and the RingtoneManager type. Each
	 * failed check shows its own long toast.
	 */
	private void setSound(int index, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!isWifiOnly() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	private boolean canWriteSettings() {
		// Settings.System.canWrite is only available from API level 23 on
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	/**
	 * True when there is no TelephonyManager or when its phone type is anything other than
	 * PHONE_TYPE_NONE. A device that reports PHONE_TYPE_NONE gets false, which removes the
	 * ringtone menu entry and makes setSound refuse ringtones.
	 */
	private boolean isWifiOnly() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Accepts only the three RingtoneManager types that setSound uses; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	/**
	 * For title "T", artist "A", no album and year "2000", the result is "T (A, 2000)". A stream
	 * URL is appended after a space. Without a title the URL is used alone. A non-empty text is
	 * wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			String artist;
			String album;
			String year;
			if (title != null && title.length() > 0) {
				result = title;
				artist = item.artist;
				album = item.album;
				year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parts are joined with ", " in the order artist, album, year, skipping missing
				// ones: album "B" with no artist or year gives " (B)".
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				// For a remote item the URL follows the title part after a space.
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					result = item.url;
				}
			}
		} else {
			result = "";
		}
		// An empty result stays empty instead of becoming a bare listening_to sentence.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio162592_activity_title);
		ViewStub viewStub;
		// The stub is replaced by the music_controls layout. View.NO_ID lets the inflated root
		// keep the id from its own layout instead of taking one from the stub.
		viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) viewStub.setVisibility(View.GONE);
		}
		// Every transport and indicator button reports to onClick, which tells them apart by view
		// id.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = ThemeHelper.getThemeId(this);
		}
		pendingPlay = false;
		boolean expandList = false;
		// Restores the track-info dialog fields, the title, the refresh-action flags and any
		// pending ringtone request saved by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup still running at save time sets expandList, which later forces the playlist
			// load to ignore any saved file age.
			if (gettingTrackInfo != null) {
				expandList = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		} else {
			expandList = false;
		}
		// If the manager is idle, an expandable playlist is loaded from its file through the
		// manager, and any other playlist is built directly from the resource arrays and shown at
		// once.
		if (!Audio162592_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio162592_track_types, R.array.Audio162592_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 86400000;
				// 0 is passed instead of 86400000 when the track-info dialog was open or a lookup
				// was running.
				if (showingTrackInfo || expandList) maxAgeMillis = 0;
				requestPlaylistLoad(maxAgeMillis);
			} else {
				// A non-expandable playlist needs no manager: the expander reads files, titles,
				// descriptions and types from resources and takes the current preference modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio162592/playlist_593566_417767_162592";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio162592_track_files, R.array.Audio162592_track_titles,
						R.array.Audio162592_track_descriptions, R.array.Audio162592_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.className = getClass().getName();
				playlist = tracksExpander.build();
				refreshList();
			}
		} else {
			// The manager is busy, so its result will arrive by broadcast. On a fresh start only
			// the flags are worked out, and the refresh action is expanded while an expansion is
			// in progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio162592_track_types, R.array.Audio162592_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio162592_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyToolbarColor to take its colors from the toolbar theme.
		applyToolbarColor(-1);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is shown in the toolbar with its icon when showShareMenu is set;
		// otherwise it is removed.
		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for playlists that use the manager. A refresh request made
		// before the menu existed, recorded in startProgressWhenReady, is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the shuffle_mode_on entry.
				int id = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					default: id = R.id.repeat_mode_off; break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;
		int id = menuItem.getItemId();
		switch (id) {
			// Share text, in priority order: the service's now-playing text (unless it is
			// no_track) plus the URL of a remote current item; otherwise getNowPlayingText for the
			// playlist's current item; otherwise listening_to with the theme name.
			case R.id.share:
			{
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				result = true;
				break;
			}
			// result stays false for the shuffle entries, so the item is passed on to super as
			// well.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat entries are handled only while a playlist exists; without one the item goes
			// to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.refresh:
			{
				// re-expand the playlist
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// The stop intent targets the service's own class with its stop action.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}
	/**
	 * The REPEAT_MODE preference decides, with OFF used when it is unset. A stored name that
	 * matches no constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * The PLAYLIST_MODE preference decides, with SEQUENTIAL used when it is unset. A stored name
	 * that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * needRefreshAction keeps the refresh menu item; playlistExpandable marks a playlist that goes
	 * through the manager; startProgressWhenReady records a refresh-action request made while
	 * refreshMenuItem was null.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list bound to the RecyclerView. After onServiceConnected it can be the same instance the
	 * service plays, so changes made to it here also affect playback.
	 */
	private Playlist playlist;
	private CacheHandle cacheHandle;
	private boolean retainingInstance;
	private SeekBar seekBar;
	/**
	 * Each tick toggles the current-time label between visible and invisible. startBlinking and
	 * stopBlinking control it from the paused and playing states.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
	});
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean pendingPlay;
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
	}
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// save the index of the first completely visible item
		saveListPosition();
		retainingInstance = false;
	}
	/**
	 * Stores the first fully visible row (0 when none is fully visible) in this activity's own
	 * preferences, plus the playlist's playback state name and current index. refreshList scrolls
	 * back to listIndex.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the system retains state across a configuration change; cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The play mode is read again on every start.
		playerType = PodcastPreferences.getPlayMode(this);
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			// Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service
			// if it is not yet running.
			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, Audio162592.this, AudioService.class);
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created and registered only when onStop has nulled them, so one start
		// never registers the same receiver twice.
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}
		// On the first start audioService is still null, so the bar stays disabled until
		// onServiceConnected calls this again.
		updateSeekBar();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on every stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable == true && !Audio162592_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// serviceBinding is reset whenever a bind was made, so onStart can bind again. The receivers are
		// unregistered and set to null so onStart registers fresh ones.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are nulled so that the next updates look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio162592_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}
	/**
	 * Creates the adapter on first use, giving it this activity three times and the playlist.
	 * Later calls only swap in the playlist. It then scrolls to the saved listIndex and starts a
	 * pending play.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162592));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingPlay == true && playlist != null && audioService != null) {
				// Play the playlist if service is not playing something else
				boolean playingSavedTracks = playlist.matches(audioService.getPlaylist());
				// The first track starts only when the service is stopped, or paused on another
				// playlist. A paused session of this playlist is left for the user to resume.
				if (audioService.isStopped() || (audioService.isPaused() && !playingSavedTracks)) {
					playTrack(0);
				}
				pendingPlay = false;
			}
		}
	}
	/**
	 * The expander playlist, carrying the current modes, goes to the manager through
	 * setCurrentPlaylist before the EXPAND intent with the resource ids is sent. The intent asks
	 * the manager to save after expanding, and the refresh action is expanded until
	 * PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162592_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio162592/playlist_593566_417767_162592";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist expandedPlaylist = expander.build();
		Audio162592_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162592_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162592_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162592_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162592_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162592_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162592.PlaylistManager.action.SAVE", null, this, Audio162592_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162592_playlist.json");
		// The manager receives the list through the static setter rather than the intent, so it is
		// set before the service is started.
		Audio162592_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * Marks the index as current, gives the service this playlist without autoplay and sends the
	 * play action with TRACK_INDEX. The adapter item is fetched only to check that one exists. If
	 * the service is not yet bound, the same intent is used to bind; otherwise the seek bar is
	 * refreshed.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView rv = recyclerView;
		PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Nulling the view makes updateSeekBar refill the title from the service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	@Override
	protected void onToolbarSwatchReady(int color, int swatch) {
		// -1 keeps the current panel background; tints are recomputed in any case.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout panelLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (panelLayout != null) {
				panelLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatch);
	}
	/**
	 * A swatch of -1 takes activeColor from the primary color of the toolbar_theme attribute when
	 * one is set; any other swatch becomes activeColor. inactiveColor starts equal to it and is
	 * derived by ThemeUtils when a toolbar theme exists. The transport buttons, title and times
	 * get activeColor, and shuffle and repeat get inactiveColor until their update methods retint
	 * them.
	 */
	private void applyToolbarColor(int swatch) {
		if (swatch == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = swatch;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	/**
	 * True only with a connected cache service, a non-empty URL and an existing file at the path
	 * the service gives for that URL.
	 */
	private boolean isCachedFileAvailable(String url) {
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}
	private CacheSyncTask cacheSyncTask;
	/**
	 * Reconciles cache entries with the playlist on a background thread through the activity
	 * field, which is dereferenced without a check. Downloaded entries lose their flag unless
	 * caching is enabled and the file exists. Queued entries start downloading when auto-download
	 * is on, and PLAYING or STREAMING entries that are not the current item become STOPPED. It
	 * returns true if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio162592 activity;
		@Override
		final protected Boolean doInBackground(Object... params) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is used as the current
					// item for the comparisons.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled is checked before each item, so the cancel in onStop ends the
					// loop early.
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									// A downloaded flag survives only if caching is enabled and
									// the file is still present.
									boolean keepTrack = autoDelete && activity.isCachedFileAvailable(url);
									if (!keepTrack) {
										activity.audioCacheService.setDownloaded(url, false);
										result = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match the service. A stopped service leaves its status unchanged.
							if (playingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are reconciled.
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean keepTrack = autoDelete && activity.isCachedFileAvailable(url);
									if (!keepTrack) {
										activity.audioCacheService.setDownloaded(url, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(result);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && result) {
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
	public void onCreateContextMenu(ContextMenu menu, final int position) {
		// The track-info entry is added only for a real item. The ringtone entry needs
		// isWifiOnly() to be true, the same condition setSound requires for a ringtone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Each entry's item id is the track position and its group id selects the action
				// in onContextItemSelected.
				menu.add(AUDIO_ITEM_CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isWifiOnly()) {
				menu.add(AUDIO_ITEM_CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(AUDIO_ITEM_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(AUDIO_ITEM_CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(AUDIO_ITEM_CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result = false;
		// The item id carries the track index set in onCreateContextMenu; -1 skips all handling.
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1) {
			result = true;
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				case AUDIO_ITEM_CONTEXT_MENU_GROUP_RINGTONE:
				{
					// With writing already allowed, the storage step runs at once; otherwise the
					// settings screen comes first and onActivityResult resumes.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSetSound(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				}
				case AUDIO_ITEM_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				{
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSetSound(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				}
				case AUDIO_ITEM_CONTEXT_MENU_GROUP_ALARM_SOUND:
				{
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSetSound(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				}
				case AUDIO_ITEM_CONTEXT_MENU_GROUP_SHARE:
				{
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								String message = getNowPlayingText(item);
								// Falls back to listening_to with the theme name when the item
								// gives no text.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
				}
				case AUDIO_ITEM_CONTEXT_MENU_GROUP_TRACK_INFO:
				{
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							boolean isLive = item.type.isLiveStream();
							// gettingTrackInfo has to be set before showDialog, because
							// onPrepareDialog reads it to start the lookup.
							gettingTrackInfo = item;
							showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					}
					break;
				}
				// Enqueue and download differ only in the third argument to download or in the
				// AUTOPLAY extra. Without a connected cache service, a DOWNLOAD intent is sent to
				// AudioCacheService instead.
				case AUDIO_ITEM_CONTEXT_MENU_ENQUEUE:
				{
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.url, false, true);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case AUDIO_ITEM_CONTEXT_MENU_DOWNLOAD:
				{
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.url, false, false);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case AUDIO_ITEM_CONTEXT_MENU_DEQUEUE:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							audioCacheService.cancelDownload(item.url);
						}
					}
					break;
				case AUDIO_ITEM_CONTEXT_MENU_ENQUEUE_AND_PLAY:
				{
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case AUDIO_ITEM_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				{
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case AUDIO_ITEM_CONTEXT_MENU_GROUP_PAUSE:
				{
					if (audioService != null && playlist != null) {
						// Pause and stop act only when this track is the current one in the
						// playlist the service is playing.
						boolean isPlayingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isPlayingThis) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case AUDIO_ITEM_CONTEXT_MENU_GROUP_STOP:
				{
					if (audioService != null && playlist != null) {
						boolean isPlayingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isPlayingThis) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case AUDIO_ITEM_CONTEXT_MENU_GROUP_RESTART:
				{
					if (audioService != null && playlist != null) {
						boolean isPlayingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						// Restart seeks to 0 when this track is playing, and resets the saved
						// progress for the track's URI whenever the cache service is connected.
						// The list is redrawn if anything was reset.
						boolean didResetIndividualPosition = false;
						if (isPlayingThis) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							didResetIndividualPosition = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								didResetIndividualPosition = true;
							}
						}
						if (didResetIndividualPosition) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case AUDIO_ITEM_CONTEXT_MENU_GROUP_DELETE_LOCAL_FILE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.url);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups go straight to super and skip the result check below.
					return super.onContextItemSelected(menuItem);
			}
		}
		if (!result) {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// play audio service track from current position
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes the playlist's current index, or index 0 when there is no
					// playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// pause audio service
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// stop audio service
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// locate the previous track in the list
				boolean isPlayingPlaylist = isPlayingPlaylist();
				if (isPlayingPlaylist) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// locate the next track in the list
				boolean isPlayingPlaylist = isPlayingPlaylist();
				if (isPlayingPlaylist) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
				// preferences.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	/**
	 * Group ids 1 to 3 double as the ringtone request codes used by requestSetSound and
	 * onRequestPermissionsResult, so their values have to stay 1, 2 and 3.
	 */
	private final static int AUDIO_ITEM_CONTEXT_MENU_GROUP_RINGTONE = 1;
	private final static int AUDIO_ITEM_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private final static int AUDIO_ITEM_CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private final static int AUDIO_ITEM_CONTEXT_MENU_GROUP_SHARE = 4;
	private final static int AUDIO_ITEM_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private final static int AUDIO_ITEM_CONTEXT_MENU_ENQUEUE = 11;
	private final static int AUDIO_ITEM_CONTEXT_MENU_DOWNLOAD = 12;
	private final static int AUDIO_ITEM_CONTEXT_MENU_DEQUEUE = 13;
	private final static int AUDIO_ITEM_CONTEXT_MENU_ENQUEUE_AND_PLAY = 14;
	private final static int AUDIO_ITEM_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 15;
	private final static int AUDIO_ITEM_CONTEXT_MENU_GROUP_PAUSE = 16;
	private final static int AUDIO_ITEM_CONTEXT_MENU_GROUP_STOP = 17;
	private final static int AUDIO_ITEM_CONTEXT_MENU_GROUP_RESTART = 18;
	private final static int AUDIO_ITEM_CONTEXT_MENU_GROUP_DELETE_LOCAL_FILE = 19;

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise the request is
	 * recorded in startProgressWhenReady, and onCreateOptionsMenu applies it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	/**
	 * Also clears any recorded request, so a menu created later does not expand the refresh
	 * action.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
}
