/*
 * Shows one bundled audio playlist, lets the user play, pause, seek, skip, shuffle and repeat its
 * tracks, and shows track info or sets a track as ringtone, notification or alarm sound. Playback
 * runs in AudioService: onStart binds it, and the connection callback reconciles the service's
 * playlist with the activity's playlist field. Broadcasts from that service, from the playlist
 * manager service and from the ringtone service arrive through receivers that onStart registers
 * and onStop unregisters. The playlist is either built from resource arrays in onCreate or, when
 * expandable, loaded or expanded by Audio163063_PlaylistManager, which returns it through a static
 * current-playlist slot and a broadcast. Shuffle and repeat modes live in shared preferences and
 * are reread on each toggle, while pendingPermissionType and pendingItemIndex carry a ringtone
 * request across the settings and permission round trips.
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

/**
 * Receives clicks on the transport buttons through onClick, and row clicks and row context menus
 * from PlaylistAdapter through onItemClick and onCreateContextMenu.
 */
public class Audio163063 extends AndromoActivity
						  implements View.OnClickListener,
						  PlaylistAdapter.PlaylistItemListener,
						  PlaylistAdapter.ContextMenuListener
{

	/**
	 * Managed dialog ids, passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes for the storage permission. They double as pendingPermissionType values, and
	 * each maps to one RingtoneManager type in handleRingtoneRequest and
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * -1 means no request is pending. The two fields are set together and cleared together, and
	 * both survive recreation through the saved instance state.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * target.
	 */
	private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		// The candidate parent class names come from the activity_000_classes string array.
		String[] parents = resources.getStringArray(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.activity_000_classes);
		return parents;
	}

	private static boolean enabled = true;

	// Track info
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the info dialog. onSaveInstanceState captures it while the dialog shows,
	 * onPrepareDialog restores it with a post, and each new info result resets it to 0.
	 */
	int infoScrollY;
	private View trackInfoView;

	// Track load/cache
	AudioItem pendingTrackItem;
	/**
	 * Running fetch task; cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * URL of the last live stream whose metadata came back null or empty. hasChangedLastHtml
	 * checks it to skip a repeat fetch for that URL; it is volatile and is written from the
	 * metadata listener.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager instead of straight from resources.
	 * It decides whether onStop saves the list file and whether onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first point that has both a list and a service starts track 0 and then clears
	 * the flag; onCreate resets it to false.
	 */
	private boolean pendingExpand;
	/**
	 * Set while the activity hands over a non-configuration instance; onPause clears it.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu then starts the animation and clears it.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh menu item in the options menu; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Audio163063.CacheStateTask cacheStateTask;

	/**
	 * -1 until onCreate asks ThemeHelper. The share actions use it for the theme name in their
	 * fallback text.
	 */
	int themeColorId = -1;

	/**
	 * Last text given to setTrackTitle, even when no title view was found. It is saved across
	 * recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set by cacheServiceConnection. The cache context menu actions call the service directly when
	 * it is present and otherwise send an intent to AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * serviceStarting covers the gap between bindService and onServiceConnected, so onStart does
	 * not bind twice and onStop still unbinds a connection that is not yet up.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHandle trackCache;
	private Playlist playlist;
	/**
	 * Reread from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Gates for the context menu entries; the share flag below also controls whether the share
	 * item appears in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareIconEnabled = true;

	/**
	 * Which visibility the next blink tick applies to the current time label; each tick flips it.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Blinks the current time label while playback is paused. It starts on Paused and is stopped
	 * on Preparing, Playing, Stopped and in onStop; each stop is followed by forcing the label
	 * visible, so it is not left hidden mid-blink.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Before the first setCurrentTime the label has not been looked up yet, so there is
			// nothing to blink.
			if (currentTimeView != null)
			{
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
	/**
	 * Polls the service position once a second and writes it to the seek bar and time label. It
	 * reposts itself only while the service reports playing, and onStop removes it.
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
					int seconds = audioService.getPosition();
					// -1 means the service has no position. The bar then gets -1, which
					// ProgressBar clamps to its minimum of 0, and the label reads 0:00.
					if (seconds != -1)
					{
						seekBar.setProgress(seconds);
						String formattedTime = TimeFormatter.format(seconds);
						setCurrentTime(formattedTime);
					}
					else
					{
						seekBar.setProgress(seconds);
						String formattedTime = "0:00";
						setCurrentTime(formattedTime);
					}
					// Rescheduling only while playing ends the loop on pause or stop;
					// updateSeekBar posts it again when playback resumes.
					if (audioService.isPlaying())
					{
						final int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. For example, title "T", artist "A", year "Y" and no album
	 * give "T (A, Y)". A remote item then gets a space and its URL appended. With no title, the
	 * URL alone is used; a null item, or one with neither, gives an empty label. A non-empty result
	 * passes through the listening_to format string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String listening = "";

		if (item != null)
		{
			listening = item.title;
			if (listening != null && listening.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parenthesis lists the non-empty fields among artist, album and year, joined
				// by ", ". For example, with no artist, album "B" and year "Y", title "T" becomes
				// "T (B, Y)".
				if (haveArtist || haveAlbum || haveYear)
				{
					listening += " (";
					if (haveArtist)
					{
						listening += artist;
						if (haveAlbum)
						{
							listening += ", " + album;
						}
						if (haveYear)
						{
							listening += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						listening += album;
						if (haveYear)
						{
							listening += ", " + year;
						}
					}
					else if (haveYear)
					{
						listening += year;
					}
					listening += ")";
				}
				// The URL is added only when the title part is non-empty, so this check always
				// finds text to separate from the URL.
				if (item.isRemote())
				{
					if (listening.length() > 0)
					{
						listening += " ";
					}
					listening += item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					listening = item.url;
				}
				else
				{
					listening = "";
				}
			}
		}
		listening = listening.length() > 0 ? getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.listening_to, listening) : "";

		return listening;
	}

	/**
	 * Stores the request first, because the rationale dialog and the permission callback only see
	 * the fields. Without storage permission it either shows the rationale dialog or asks
	 * directly, using the request type as the request code. With the permission it maps the type
	 * to a RingtoneManager constant, calls setAsRingtone and clears the pending request.
	 */
	private void handleRingtoneRequest(int requestType, int itemIndex)
	{
		pendingPermissionType = requestType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.file_save_permission_request);
				showPermissionDialog(
					message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermissionType still holds requestType here, so
									// onRequestPermissionsResult can map the result back to a
									// ringtone type.
									ActivityCompat.requestPermissions(Audio163063.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;
								// Cancel and any other button drop the pending request, the same
								// as dismissing the dialog.
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingItemIndex = -1;
									break;
								default:
									pendingPermissionType = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				// With no rationale to show, the system prompt appears at once and its answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else
		{
			// A type other than the three request codes does nothing here, but the pending request
			// is still cleared below.
			switch (requestType)
			{
				case PERMISSIONS_REQUEST_RINGTONE:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_NOTIFICATION:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_ALARM:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist file, passing maxAgeMillis
	 * as the max-age extra; onCreate and onRestart pass 86400000 (24 hours) or 0. The answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.action.LOAD", null, this, Audio163063_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163063_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from the live-stream metadata listener. It clears the pending fetch at once, then
	 * posts the dialog work to the handler, which was created with the activity and runs it on the
	 * looper of the thread that built the activity.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		pendingInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// TrackMetadata.empty() is compared by identity, so the empty result is
						// treated like null and shows only the item's own title.
						if (metadata != null && metadata != TrackMetadata.empty())
						{
							String lineSeparator = System.getProperty("line.separator");
							// A non-empty song title goes below the item title after a blank line.
							// For example, item "Radio" and song "Song" give "Radio", an empty
							// line, then "Song".
							if (metadata.getSongTitle().length() > 0)
							{
								trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
							}
							else
							{
								trackTitle = item.title;
							}
							String status;
							// A non-zero online value is shown as online.
							if (metadata.online != 0)
							{
								status = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_status_online);
							}
							else
							{
								status = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_status_offline);
							}
							// The Shoutcast section has five lines: online status, current and
							// unique listeners, peak listeners, max listeners and bitrate.
							trackShoutcast = status + lineSeparator +
								getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
								getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_bitrate, metadata.bitrate);
						}
						else
						{
							trackTitle = item.title;
							trackShoutcast = "";
						}
						// Live streams carry no artist, album or year, so these are cleared and a
						// previous track's values do not show in the dialog.
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = item.description;
						infoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						hasChangedLastHtml(item.url);
					}
				});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with activeColor; any other mode resets the
	 * plain shuffle drawable and tints it with inactiveColor.
	 */
	private void updateShuffleIcon(ShuffleMode newMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (newMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's list, shuffling it for SHUFFLE, then to the service's
	 * list. The service list is reshuffled only when there is no activity list, or when
	 * hasSameOrder says its order differs from the activity list's. Finally it updates the icon,
	 * persists the mode and shows the message.
	 */
	private void setShuffleMode(ShuffleMode newMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (playlist != null && newMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist p = (audioService != null ? audioService.getPlaylist() : null);
		if (p != null)
		{
			p.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true))
			{
				p.shuffle();
			}
		}
		updateShuffleIcon(newMode);

		// Stored under PLAYLIST_MODE in the shared AudioActivity preferences file, where
		// loadShuffleMode reads it back; commit writes the value before returning.
		SharedPreferences sharedPreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("PLAYLIST_MODE", newMode.name());
				preferencesEditor.commit();
			}
		}
		// The options menu passes null, so changes made there show no toast.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK uses the repeat-one drawable.
	 * The icon shows whether repeat is on by its tint.
	 */
	private void updateRepeatIcon(RepeatMode newMode)
	{
		ImageView repeatButton = (ImageView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (newMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.getAttrColor(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.attr.colorPrimary);
					// The SRC_IN filter set next replaces this one, so ALL_TRACKS ends up tinted
					// with activeColor like ONE_TRACK.
					repeatButton.setColorFilter(primaryColor);
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode through the service's setter and onto the activity's list, updates the icon,
	 * and persists the mode name under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(RepeatMode newMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);

		SharedPreferences sharedPreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("REPEAT_MODE", newMode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; back or
	 * an outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller allows it and the
	 * service holds a list matching this activity's. The two views are looked up on first use and
	 * kept.
	 */
	private void updatePlayPauseButtons(boolean allowPauseButton)
	{
		boolean playing = allowPauseButton && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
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
	 * True when url is non-null and differs from lastBadHtml. A null url gives false, so an item
	 * without a URL never triggers a stream metadata fetch.
	 */
	private boolean hasChangedLastHtml(String url)
	{
		boolean getInfo = false;
		if (url != null && !url.equals(lastBadHtml))
		{
			getInfo = true;
		}
		return getInfo;
	}

	/**
	 * Stores the request and explains the write-settings need. OK opens the system write-settings
	 * screen for this package; onActivityResult then resumes through handleRingtoneRequest once
	 * canWriteSettings is true. Every other outcome drops the request.
	 */
	private void requestWriteSettings(int ringtoneType, int itemIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingItemIndex = itemIndex;
		String message = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.write_settings_permission_request);
		showPermissionDialog(
			message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingItemIndex = -1;
							break;
						default:
							pendingPermissionType = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingItemIndex = -1;
				}
			});

	}

	// Matches the service's playlist to a newly loaded one and hands the new one to the service
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When equals reports the service list and the activity's previous list as
				// the same, the index lookup is skipped and only the playback state is carried
				// over.
				if (!servicePlaylist.equals(playlist))
				{
					// When the service's list does not match the new one, the service keeps
					// playing its own list and is not handed the new one.
					if (!servicePlaylist.matches(newList))
					{
						return;
					}
					// The saved index is kept when it still points at the service's current item.
					// Otherwise the active item is looked up in the new list, first as an item and
					// then by URL. For example, if the track moved from index 5 to 3, the new
					// list's index becomes 3.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						// track index in saved list might not match loaded list; look up the active track
						AudioItem activeTrack = audioService.getCurrentItem();
						if (activeTrack != null)
						{
							currentTrack = newList.indexOf(activeTrack);
							if (currentTrack == -1)
							{
								currentTrack = newList.indexOfUri(activeTrack.url);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					// A failed lookup (-1) leaves the new list's own current index unchanged.
					if (newList.isValidIndex(currentTrack))
					{
						newList.setCurrentIndex(currentTrack);
					}
				}
				// Carrying the service's playback state over lets isPlayingPlaylist and the
				// controls go on treating the new list as the one playing.
				newList.playbackState = audioService.getPlaybackState();
			}
			// When the service had no list, the new list is handed over as built. Every handover
			// in this activity resets startIndex to 0.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast object is reused, so each call replaces the text of that toast and does not create
	 * another.
	 */
	private Toast toast = null;
	private void showToast(String message)
	{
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
	 * Both tints start at the same default and are recomputed in applyColorTheme; the icon update
	 * methods read them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * color -1 takes the active tint from the primary color of the toolbar_theme attribute, if one
	 * is set; any other value is used as is. The inactive tint is derived from the active one
	 * through the toolbar theme, falling back to the same color. Both are then applied to every
	 * control found.
	 */
	private void applyColorTheme(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid index, a non-live item, and
	 * telephony when the type is TYPE_RINGTONE. It then hands the item, the list folder and the
	 * type to SetRingtoneService, and each failed check shows its own toast.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}
				if (item != null)
				{
					// A live stream has no file to copy, so the toast names the type the user
					// picked.
					if (item.type.isLiveStream())
					{
						String ringtoneTypeName = ringtoneTypeName(ringtoneType);
						String message = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneTypeName = ringtoneTypeName(ringtoneType);
			String message = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time labels and title view are looked up on first use and kept until onStop clears them.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText is stored before the view check, so the saved state keeps the text even when
		// the controls have no title view.
		statusText = trackTitle;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Moves the list's current index, takes the item from the adapter, hands the whole list to the
	 * service and sends a play intent with TRACK_INDEX. If the service is not bound yet, the same
	 * intent is bound and serviceStarting is set; otherwise the seek bar is refreshed. With no
	 * item or no service, only the index moves.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		// recyclerView is set in onCreate, so this must not run before it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			trackIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
			startService(trackIntent);
			// Clearing titleView makes the next updateSeekBar look the view up again and fill it
			// with the service's now-playing text.
			titleView = null;
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(trackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String analyticsEventName()
	{
		String theClass = "Audio";
		String name = theClass.toLowerCase() + "_event";
		return name;
	}

	/**
	 * Resolves the user-facing name of a RingtoneManager type for error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = Audio163063.this.getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = Audio163063.this.getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = Audio163063.this.getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service, which get() resolves.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// Reconnecting while this list is paused restarts the blinking that onStop stopped.
			if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}
			Playlist theList = playlist;
			if (theList != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes the activity's list. A service list that matches is
				// adopted instead, so activity, adapter and service share one Playlist object.
				// When the lists differ, each side keeps its own.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Set service list from active list
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (theList.matches(servicePlaylist))
				{
					// Set active list from service list
					theList = servicePlaylist;
					playlist = theList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					// Update adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(theList);
					}
				}

				// pendingExpand waits for both a list and a service; whichever arrives last, this
				// callback or refreshList, starts track 0.
				if (pendingExpand)
				{
					playTrackAt(0);
					pendingExpand = false;
				}
			}
			// Icons follow the stored preferences, not either list, because the service's list may
			// have been adopted above.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Loads the cache index from the named file as soon as the service is available.
			cacheService.loadCache("Audio163063_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			trackCache = null;
		}
	};

	/**
	 * Builds an empty list carrying the id, modes and class name, publishes it through the
	 * manager's static slot, and sends EXPAND with the resource ids of the track files, titles,
	 * descriptions and types, asking for a save afterwards. The refresh animation runs until the
	 * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.action.EXPAND", null, Audio163063.this.getApplicationContext(), Audio163063_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.id = "Audio163063/playlist_593566_417767_163063";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.className = Audio163063.this.getClass().getName();
		Playlist newList = playlistBuilder.build();
		Audio163063_PlaylistManager.setCurrentPlaylist(newList);

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163063_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163063_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163063_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163063_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163063_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and only swaps its list afterwards, then scrolls to the
	 * listIndex row that savePlaylistState stored.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163063));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is the activity's own preferences file, not the AudioActivity file
			// that holds the modes.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Start playback of bundled playlist if requested
			if (pendingExpand && playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.matches(servicePlaylist);
				// Track 0 starts only when the service is stopped, or is paused on a different
				// list. A paused session of this same list is left to resume, and the flag clears
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrackAt(0);
				}
				pendingExpand = false;
			}
		}
	}

	/**
	 * Reads the stored mode, defaulting to SEQUENTIAL. valueOf never returns null and throws on an
	 * unknown name, so the fallbacks below run only when getSharedPreferences gives null.
	 */
	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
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
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same scheme as loadShuffleMode, with OFF as the default name.
	 */
	private RepeatMode loadRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
	 * playback state and current index. Nothing is written when the layout manager is missing.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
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
	 * True whenever the service holds a list matching this activity's, whether it is playing,
	 * paused or stopped. Every control and broadcast handler checks it before acting for this
	 * list.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean playing = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
		return playing;
	}

	/**
	 * Before Android M there is no runtime write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
	 * lacking telephony.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * The menu item may not exist yet in onCreate. The request is then kept in progressPending,
	 * and onCreateOptionsMenu starts the animation once the item is found.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Looks up the seek bar again on each call. The bar is enabled only while the service holds
	 * this list. With a track it sets max, position, both time labels and, when titleView is
	 * unset, the title, and it starts progressUpdater while playing. Without a track the bar rests
	 * at 0.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (titleView == null)
					{
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					int seconds = audioService.getPosition();
					if (seconds != -1)
					{
						seekBar.setProgress(seconds);
						String formattedTime = TimeFormatter.format(seconds);
						setCurrentTime(formattedTime);
					}
					else
					{
						seekBar.setProgress(0);
						String formattedTime = "0:00";
						setCurrentTime(formattedTime);
					}
					// A duration of -1 means unknown and shows 0:00.
					int total = audioService.getDuration();
					if (total != -1)
					{
						String formattedTime = TimeFormatter.format(total);
						setTotalTime(formattedTime);
					}
					else
					{
						String formattedTime = "0:00";
						setTotalTime(formattedTime);
					}
					if (audioService.isPlaying())
					{
						final int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only drags by the user seek. When the service has moved to another
							// list, the label still follows the thumb but playback is not moved.
							if (fromUser && audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}
								String formattedTime = TimeFormatter.format(progress);
								setCurrentTime(formattedTime);
							}
						}
					});
			// Runs only while the service holds this list; the buttons keep their state otherwise.
			boolean allowPauseButton = audioService != null && audioService.isPlaying();
			updatePlayPauseButtons(allowPauseButton);
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the current list through the manager's static slot before SAVE, and the manager
	 * writes it to the JSON file that loadPlaylist reads.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.action.SAVE", null, Audio163063.this, Audio163063_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163063_playlist.json");
		Audio163063_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.Audio163063_activity_title);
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

	@Override
	protected boolean isParentReachable()
	{
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		final int layoutResId = R.layout.audio_main;
		setContentView(layoutResId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen resumes the stored request only if the grant
		// was given, and handleRingtoneRequest may still ask for storage permission. A refused
		// grant drops the request.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingItemIndex != -1)
				{
					handleRingtoneRequest(pendingPermissionType, pendingItemIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		boolean handle = false;
		return handle;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantRgb, int swatchIndex)
	{
		boolean setControls = false;
		// -1 means no vibrant color; otherwise it becomes the controls bar background.
		// applyColorTheme then receives swatchIndex, and a -1 there takes the tints from the
		// toolbar theme.
		if (vibrantRgb != -1)
		{
			toolbarColor = vibrantRgb;
			setControls = true;
		}
		if (setControls)
		{
			LinearLayout controls = (LinearLayout) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(swatchIndex);
	}

	private int toolbarColor;

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.play)
			{
				// Hands this list to the service and plays its current index, or index 0 without a
				// list, with player type 0.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio163063.this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, Audio163063.this, audioService.getClass()));
				}
			} else if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio163063.this, audioService.getClass()));
				}
			}
			else if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.prev)
			{
				// While the service holds this list, previous and next go to the service.
				// Otherwise only the local index moves and the rows are redrawn.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, Audio163063.this, audioService.getClass()));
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
					Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, Audio163063.this, audioService.getClass()));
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
					Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored preference.
				ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
				// preference.
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								// Closing the dialog either way clears showingTrackInfo, so
								// onSaveInstanceState no longer records it as open.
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
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				dialog = gettingInfoDialog;
				String message = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.getting_track_info);
				gettingInfoDialog.setMessage(message);
				gettingInfoDialog.setIndeterminate(true);
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog, so the next request
						// builds a fresh one and onPrepareDialog starts a new fetch.
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null)
			{
				ShuffleMode shuffleMode = loadShuffleMode();
				// Checks the submenu entry that matches the stored modes; any other repeat mode
				// falls through to repeat_mode_off.
				MenuItem item = shuffleModeMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shuffle_mode_off : com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				RepeatMode repeatMode = loadRepeatMode();
				int repeatModeId;
				switch (repeatMode)
				{
					default:
					case OFF:
						repeatModeId = com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatModeMenu.findItem(repeatModeId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Fills each section from the track fields. A section with a null or empty value
				// has its heading, divider and text set to GONE.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.title_text);
					if (titleText != null)
					{
					    if (trackTitle != null && trackTitle.length() > 0)
					    {
						    titleText.setText(trackTitle);
						}
						else
						{
							String noTitle = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.track_has_no_title);
							titleText.setText(noTitle);
						}
					}

					View artistHeading = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
						if (artistText != null)
						{
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
						if (artistLine != null) { artistLine.setVisibility(View.GONE); }
						if (artistText != null) { artistText.setVisibility(View.GONE); }
					}

					View albumHeading = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.album_heading);
					View albumLine = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
						if (albumText != null)
						{
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
						if (albumText != null) { albumText.setVisibility(View.GONE); }
					}

					View yearHeading = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.year_heading);
					View yearLine = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
						if (yearText != null)
						{
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
						if (yearText != null) { yearText.setVisibility(View.GONE); }
					}

					View shoutcastHeading = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
						if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
					}

					View descriptionHeading = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
						if (descriptionText != null)
						{
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// restore scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted because the ScrollView has no content
								// height until the text is laid out; scrolling earlier would be
								// clamped.
								scrollView.post(
									new Runnable() {
										@Override
										public void run()
										{
											scrollView.scrollTo(0, infoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
						if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
					}
				}
				break;
			// Preparing the progress dialog is what starts a fetch, so each showDialog call for it
			// begins one lookup for pendingTrackItem.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem infoItem = pendingTrackItem;
				if (infoItem != null)
				{
					if (infoItem.type.isLiveStream())
					{
						// skip the lookup if this stream's info page failed last time
						if (hasChangedLastHtml(infoItem.url))
						{
							pendingTrackItem = infoItem;

							MetadataFetchTask.DownloadListener mtl = new MetadataFetchTask.DownloadListener()
							{
								@Override
								public final void onMetadataLoaded(TrackMetadata metadata)
								{
									// A null or empty result records the URL as bad, so the next
									// request for the same stream skips the network and shows the
									// empty info.
									if (metadata == null || metadata == TrackMetadata.empty())
									{
										lastBadHtml = infoItem.url;
									}
									showTrackInfo(infoItem, metadata);
								}
							};

							MetadataFetchTask recreatedTask = new MetadataFetchTask(mtl);
							pendingInfoTask = recreatedTask;
							recreatedTask.execute(infoItem.url);
						}
						else
						{
							showTrackInfo(infoItem, TrackMetadata.empty());
						}
					}
					else
					{
						pendingTrackItem = infoItem;

						// Handles both asset and remote results. A null TrackInfo gives the
						// track_info_unavailable toast instead of the dialog.
						TrackInfoListener tctl = new TrackInfoListener()
						{
							@Override
							public final void onTrackInfo(final TrackInfo metadata)
							{
								pendingInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(
										new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												if (metadata != null)
												{
													// Tag values win when non-empty; the title falls
													// back to the playlist item's own text. Tags hold
													// no description: the item's is shown.
													trackTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : infoItem.title;
													trackArtist = metadata.artist;
													trackAlbum = metadata.album;
													trackYear = metadata.year;
													trackShoutcast = "";
													trackDescription = infoItem.description;
													infoScrollY = 0;
													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
												}
												else
												{
													String message = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.track_info_unavailable);
													Toast.makeText(Audio163063.this, message, Toast.LENGTH_LONG).show();
												}
											}
										});
								}
							}
						};

						if (infoItem.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(tctl);
							pendingInfoTask = assetTask;
							try
							{
								AssetFileDescriptor afd = null;
								String filename = infoItem.url;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the list's folder. For example,
								// folder "audio" and url "a.mp3" open "audio/a.mp3". A null or
								// empty folder, or a null playlist, uses the url as is.
								if (folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}
								// Opens the asset as a file descriptor for the task to read; a
								// missing asset throws IOException and is reported below.
								afd = getAssets().openFd(filename);
								assetTask.execute(afd);
							}
							catch (IOException e)
							{
								// The failure clears the pending fetch and, on the handler, closes
								// the progress dialog and names the URL in a toast.
								e.printStackTrace();
								pendingInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(
										new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												String message2 = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.track_not_available, infoItem.url);
												Toast.makeText(Audio163063.this, message2, Toast.LENGTH_LONG).show();
											}
										});
								}
							}
						}
						else
						{
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(tctl);
							pendingInfoTask = remoteTask;
							remoteTask.execute(infoItem.url);
						}
					}
				}
				else
				{
					// With no item to fetch, the progress dialog is closed on the handler and an
					// error toast is shown.
					if (handler != null)
					{
						handler.post(
							new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Audio163063.this,com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
					}
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes equal the stored pendingPermissionType, and pendingItemIndex chooses the
		// row. A denial or empty result does nothing, and the pending request is cleared in every
		// case.
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list position and playback state each time the activity leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Activity was stopped but not destroyed
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio163063_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the configuration change; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Rotation of the default display, read in onCreate.
	 */
	private int displayRotation = -1;

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// The key names pair with the reads in onCreate; changing one side alone loses that value
		// on recreation.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putInt("PendingPermissionType", pendingPermissionType);
		outState.putInt("PendingItemIndex", pendingItemIndex);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows, so a closed
		// dialog saves no TrackInfoScrollY.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		// Binds once per start. The intent carries a START action and player type 0, and
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so each start registers it once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerAppReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerAppReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerAppReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes the controls at once; the binding completes later and calls updateSeekBar
		// again.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the list unless the manager is already saving it.
		if (playlistExpandable && !Audio163063_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
		}
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// Unbinds even while still connecting; both flags reset so the next onStart binds again.
		if (serviceBound || serviceStarting)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		// onServiceConnected starts the blinking again when paused.
		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}
		// Forced visible because the blinker may have stopped while the label was hidden.
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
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
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Ends the polling loop; the views are then forgotten so the next start looks them up
		// again and refreshes the title from the service.
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels a running info fetch so its callback does not try to show dialogs after the
		// activity is gone.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.Audio163063_activity_title);

		// Inflates the controls layout in place of the stub. NO_ID keeps the stub's own id, which
		// onToolbarSwatchReady later looks up on the inflated bar.
		ViewStub controlsStub = (ViewStub) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.music_controls);
		if (controlsStub != null)
		{
			int layoutId = com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.layout.music_controls;
			controlsStub.setLayoutResource(layoutId);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColorId == -1)
		{
			themeColorId = ThemeHelper.getThemeId(this);
		}

		boolean getLastBadHtml = false;

		// Restores the dialog text, the pending permission request, a pending info fetch and the
		// menu flags. getLastBadHtml records whether a fetch was interrupted.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			getLastBadHtml = pendingTrackItem != null;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingExpand = false;

		// When the manager is already loading, for example after recreation, no second load
		// starts; its broadcast will deliver the list.
		if (!Audio163063_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(
									 this,
									 com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163063_track_types,
									 com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163063_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;	// show expand action
				// A reload normally accepts a saved file up to 24 hours old (86400000 ms);
				// restoring an open info dialog or an interrupted fetch passes 0 instead.
				long maxAgeMillis = !showingTrackInfo && !getLastBadHtml ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A list that cannot be expanded is built straight from the four resource arrays,
				// with the stored modes, and shown at once.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.id = "Audio163063/playlist_593566_417767_163063";
				Playlist.PlaylistExpander trackBuilder = playlistBuilder.fromResources(
					this,
					com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163063_track_files,
					com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163063_track_titles,
					com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163063_track_descriptions,
					com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163063_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.className = Audio163063.this.getClass().getName();
				playlist = trackBuilder.build();

				refreshList();			// populate list
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// A fresh create recomputes expandability; after recreation the saved value is
				// kept. A running expansion also resumes the refresh animation.
				playlistExpandable = Playlist.isExpandable(
										 this,
										 com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163063_track_types,
										 com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163063_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio163063_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = manager.getDefaultDisplay();
		if (d != null)
		{
			displayRotation = d.getRotation();
		}

		// -1 makes applyColorTheme take its tints from the toolbar theme.
		int color = -1;
		applyColorTheme(color);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.menu.audio_list_options_menu, menu);
		// The share item always shows as an action icon; with shareIconEnabled false it is
		// removed.
		if (shareIconEnabled)
		{
			MenuItem shareItem = menu.findItem(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists, and a deferred animation request
		// starts as soon as the item is known.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.refresh);
			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;

		int itemId = item.getItemId();
		switch (itemId)
		{
			case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.refresh:
				// Saves the scroll position first, because the expanded list rebuilds the adapter
				// and refreshList scrolls back to it.
				savePlaylistState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.repeat_mode_single:
				// Repeat changes from the menu need a loaded playlist; without one nothing
				// changes.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.goto_current_track:
				handled = true;
				// This item always shows the no_current_track toast.
				Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.share:
				{
					String listening = "";
					// Prefers the service's now-playing text unless it equals the no_track string,
					// appending the URL for a remote item. Without a service track it uses the
					// label of the list's current item, and with neither it uses the theme name.
					if (audioService != null && audioService.hasTrack())
					{
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_track)))
						{
							listening = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.listening_to, trackTitle);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote())
						{
							if (listening.length() > 0)
							{
								listening += " ";
							}
							listening += currentItem.url;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						listening = buildTrackLabel(currentItem);
					}
					if (listening.length() == 0)
					{
						listening = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.listening_to, ThemeHelper.getThemeName(this, themeColorId));
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, listening);
					startActivity(intent);
					handled = true;
				}
				break;
			case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio163063.this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		handled = handled || super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
		// the item id is the row position, which onContextItemSelected reads back. An invalid
		// position adds no entries.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report telephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled;
		int itemId = item.getItemId();
		// The item id is the row position, so -1 means no row and goes to the base class.
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			Intent intent = null;
			switch (groupId)
			{
				// Ringtone, notification and alarm share one path: without the write-settings
				// grant the user is sent to the settings screen first; with it the storage
				// permission step follows.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							handleRingtoneRequest(PERMISSIONS_REQUEST_RINGTONE, itemId);
						}
						else
						{
							requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, itemId);
						}
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							handleRingtoneRequest(PERMISSIONS_REQUEST_NOTIFICATION, itemId);
						}
						else
						{
							requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION, itemId);
						}
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							handleRingtoneRequest(PERMISSIONS_REQUEST_ALARM, itemId);
						}
						else
						{
							requestWriteSettings(PERMISSIONS_REQUEST_ALARM, itemId);
						}
					}
					break;
				// Shares one row's label, falling back to the theme name when the row has neither
				// title nor URL.
				case 4:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String listening = buildTrackLabel(audioItem);
								if (listening.length() == 0)
								{
									listening = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.listening_to, ThemeHelper.getThemeName(this, themeColorId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listening);
							}
							else
							{
								Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				// Stores the row and shows the progress dialog; onPrepareDialog starts the fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// 11 and 12 download a cacheable, non-live track, 11 with autoplay and 12 without.
				// The bound cache service is called directly, or a DOWNLOAD intent is sent when it
				// is missing.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, true);
							}
							else
							{
								intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, Audio163063.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, false);
							}
							else
							{
								intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, Audio163063.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				// 14 and 15 both play the row.
				case 14:
					{
						playTrackAt(itemId);
						analyticsEventName();
						getActivityTitleForAnalytics();
						break;
					}
				case 15:
					{
						playTrackAt(itemId);
						analyticsEventName();
						getActivityTitleForAnalytics();
						break;
					}
				// 16 and 17 pause or stop only when the row is the current item of the list the
				// service holds; other rows change nothing.
				case 16:
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							// playing this item of playlist
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, Audio163063.this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							// playing this item of playlist
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, Audio163063.this, audioService.getClass()));
						}
					}
					break;
				// Rewinds: a row playing in the service seeks to 0, and any row with a cache
				// service also gets its stored progress reset to 0. Rows redraw only when
				// something changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean changed = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (changed)
						{
							// playing this item of playlist
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
						}
						else if (cacheService != null)
						{
							changed = true;
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}

						if (changed)
						{
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.url);
							}
							else
							{
								intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, Audio163063.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				// Unknown groups return the base class result directly and are not marked handled.
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's list, so another
			// list's playback does not move these controls.
			boolean isPlayingPlaylist = isPlayingPlaylist();
			if (isPlayingPlaylist)
			{
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					// The state name from the extra is turned back into the enum; a name the enum
					// lacks throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state)
					{
						// Preparing shows the new title and the pause button and resets progress
						// to 0:00 before the track has a position.
						case Preparing:
							if (audioService != null)
							{
								String trackTitle = audioService.getNowPlayingText();
								setTrackTitle(trackTitle);
							}
							updatePlayPauseButtons(true);
							if (progressBlinker != null && currentTimeView != null)
							{
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							// updateSeekBar reads the new duration and starts progressUpdater
							// again.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (progressBlinker != null && currentTimeView != null)
							{
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
							break;
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (progressBlinker != null && currentTimeView != null)
							{
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is cleared unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
					}
					// Rows redraw after every state change so their per-row state matches the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// Empty text is shown as the no_track string.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_track);
					}
					else
					{
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							String noTrack = getString(R.string.no_track);
							if (statusText != null && !statusText.equals(noTrack))
							{
								nowPlayingText = "";	// don't replace MediaPlayer errors if playback stopped
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
				{
					// update seek bar and display progress
					if (seekBar != null)
					{
						// The position comes from the broadcast, defaulting to 0, and skips the
						// polling delay.
						int seconds = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seconds);
						String formattedTime = TimeFormatter.format(seconds);
						setCurrentTime(formattedTime);
					}
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
				{
					// nothing
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
				{
					// Error text is shown in the title area in place of the track name.
					String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// has service list been loaded?
				boolean resetPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newList = Audio163063_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					// The loaded list takes the stored modes, because the preferences, not the
					// file, hold the user's choice.
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// Saving right after loading publishes the reconciled list and writes it back
					// through the manager.
					savePlaylistFile();

					if (resetPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same flow as PLAYLIST_LOADED without the save and the seek bar refresh, and it
				// ends the refresh animation.
				boolean resetPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newList = Audio163063_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (resetPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163063.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only ERROR_EXPANDING changes anything here, ending the refresh animation;
					// other statuses are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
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

	/**
	 * Reconciles each cached track with the files and with playback on a worker thread, and
	 * returns whether any cache entry changed so onPostExecute can redraw rows.
	 */
	final class CacheStateTask extends AsyncTask<Void,Void,Boolean>
	{
		/**
		 * Every access in the task goes through this field, so it must be set before execute.
		 */
		Audio163063 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Void ... params)
		{
			boolean changedState = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// With caching disabled the file check is skipped, so fileExists stays false and
				// each downloaded entry is marked not downloaded.
				boolean cleanup = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another list, the empty item stands for the current
					// track, so no row counts as current.
					AudioItem currentTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on each row, so the cancel in onStop ends the
					// scan early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String url = track.url;
							boolean isCurrent = track.matches(currentTrack);
							if (activity.cacheService.contains(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								boolean downloaded = cacheItem.downloaded;
								if (downloaded)
								{
									boolean fileExists = false;
									if (cleanup && activity.cacheService != null && url != null && url.length() > 0)
									{
										String filename = activity.cacheService.getFilePath(url);
										File file = new File(filename);
										if (file.exists())
										{
											fileExists = true;
										}
									}
									if (!fileExists)
									{
										activity.cacheService.setDownloaded(url, false);
										changedState = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when auto download is on;
								// entries marked playing or streaming that are not the current
								// track of this list drop to STOPPED.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (track.isCacheable() && !track.type.isLiveStream())
									{
										activity.cacheService.download(track.url, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent))
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changedState = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playing && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changedState = true;
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changedState = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changedState = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded-file check runs.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String url = track.url;
							if (activity.cacheService.contains(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									boolean fileExists = false;
									if (cleanup && activity.cacheService != null && url != null && url.length() > 0)
									{
										String filename = activity.cacheService.getFilePath(url);
										File file = new File(filename);
										if (file.exists())
										{
											fileExists = true;
										}
									}
									if (!fileExists)
									{
										activity.cacheService.setDownloaded(url, false);
										changedState = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
			}
			return new Boolean(changedState);
		}

		@Override
		protected final void onPostExecute(Boolean changedState)
		{
			// A cancelled task leaves the rows alone, since the activity may have stopped.
			if (!isCancelled())
			{
				if (changedState && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}
}
