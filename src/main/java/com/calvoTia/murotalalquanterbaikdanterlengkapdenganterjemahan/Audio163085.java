/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle, repeat and a seek
 * bar. The playlist is either built straight from resource arrays in onCreate, or loaded and
 * expanded by Audio163085_PlaylistManager, which reports back through broadcasts that
 * PlaylistManagerReceiver handles; each new playlist is then synced into the service. onStart
 * binds the service and registers three receivers, and onStop unbinds and unregisters them, so
 * most service-driven UI updates happen only between those two calls. Row context menus set
 * ringtones after storage and write-settings permission steps, share a track, open a two-stage
 * track-info dialog, and send cache commands. Shuffle and repeat modes are written to shared
 * preferences and read back whenever they are needed.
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
 * Screen for one audio playlist. setupAdapter passes the activity to PlaylistAdapter in all three
 * listener positions, so row taps arrive in onItemClick and long presses arrive in
 * onCreateContextMenu with the row index.
 */
public class Audio163085 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Preferences file that holds only the shuffle and repeat mode names. The list scroll position
	 * and player state are stored separately, through getPreferences in savePreferences and
	 * setupAdapter.
	 */
	private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";

	private static final String TAG = "Audio";
	/**
	 * Request code for the system write-settings screen started by requestWriteSettingsAndSetTone;
	 * onActivityResult matches on it. It is kept apart from the codes 1 to 3 that the storage
	 * permission flow uses.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int AUDIO_CONTEXT_GROUP_RINGTONE = 1;
	/**
	 * Every context menu item uses one of these group ids, and its item id carries the playlist
	 * row index, so onContextItemSelected switches on the group and reads the index from
	 * getItemId.
	 */
	private static final int AUDIO_CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int AUDIO_CONTEXT_GROUP_ALARM = 3;
	private static final int AUDIO_CONTEXT_GROUP_SHARE = 4;
	private static final int AUDIO_CONTEXT_GROUP_TRACK_INFO = 6;
	/**
	 * onCreateContextMenu in this class adds none of the groups from here down.
	 * onContextItemSelected still dispatches them, either to the cache service or to playTrackAt.
	 */
	private static final int AUDIO_CONTEXT_GROUP_PRELOAD = 11;
	private static final int AUDIO_CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_GROUP_CANCEL = 13;
	private static final int AUDIO_CONTEXT_GROUP_PLAY = 14;
	private static final int AUDIO_CONTEXT_GROUP_CACHE = 15;
	private static final int AUDIO_CONTEXT_GROUP_PAUSE = 16;
	private static final int AUDIO_CONTEXT_GROUP_STOP = 17;
	private static final int AUDIO_CONTEXT_GROUP_RESET = 18;
	private static final int AUDIO_CONTEXT_GROUP_DELETE = 19;

	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance; isParentReachable queries it with the string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Ids for the managed dialogs. showDialog(DIALOG_GETTING_TRACK_INFO) shows a progress dialog
	 * whose onPrepareDialog starts the metadata fetch, and the fetch result then opens
	 * DIALOG_TRACK_INFO.
	 */
	private final int DIALOG_TRACK_INFO = 2;
	private final int DIALOG_GETTING_TRACK_INFO = 3;
	private int swatchColor;
	/**
	 * -1 means not yet resolved; onCreate replaces it with ThemeHelper.getThemeId. The share
	 * actions use it to get a fallback text when a track has no usable title.
	 */
	int themeColor = -1;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can outlive an unbind in
	 * onStop. That is why most uses check it for null and many also check isPlayingPlaylist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Text shown by the track-info dialog. showTrackInfo writes it, onPrepareDialog reads it, and
	 * onSaveInstanceState and onCreate carry it across activity recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown
	 * and cleared when the fetch ends, fails or is cancelled, and it is saved as a Parcelable
	 * while pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Kept so that cancelling the progress dialog, or destroying the activity, can cancel the
	 * running fetch with interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata fetch failed. isDifferentFromLastError compares
	 * against it, so asking again about the same failing stream skips the network and shows only
	 * title and description. It is volatile because it is also written from fetch callbacks.
	 */
	volatile String lastErrorHtml;
	/**
	 * True when the track resource arrays call for expansion. In that case the playlist goes
	 * through the playlist manager, is saved in onStop, and is refreshed in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter setup starts track 0 and then clears the
	 * flag. onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	/**
	 * Pending permission work. pendingRequestCode is 1 for ringtone, 2 for notification and 3 for
	 * alarm. Despite its name, pendingRingtoneType holds the playlist row index of the item, not a
	 * RingtoneManager type. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Refresh action from the options menu, or null when the menu has not been built or the action
	 * was removed. refreshSpinnerPending remembers a showRefreshAction call made before the menu
	 * existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinnerPending;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open. Its OK and cancel handlers clear it, and
	 * onSaveInstanceState saves it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. onServiceConnected may replace it with the service's matching
	 * instance, and the playlist manager broadcasts replace it with loaded or expanded playlists.
	 */
	private Playlist playlist;
	private CacheHandle cacheSession;
	/**
	 * View references looked up lazily with findViewById. onStop clears seekBar and
	 * trackTitleView, so they are looked up again and the title is refreshed after the activity
	 * returns.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast is reused, so a quick run of shuffle or repeat messages replaces the text on
	 * screen instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting tint colours; applyThemeColors overwrites both from the toolbar theme or the swatch
	 * callback.
	 */
	private int defaultIconColor = 0xdfffffff;
	private int activeIconColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection callbacks. serviceStarted is set as soon as bindService
	 * is requested, so onStop also releases a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private String statusText;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Toggled by each progressBlinker tick; it decides whether the next tick shows or hides the
	 * current-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity object is constructed. Fetch callbacks post to it so that dialog
	 * and toast work runs on that thread's looper.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Connection for AudioService. On connect it stores the service, updates the controls,
	 * reconciles the playlists between activity and service, and then sets the shuffle and repeat
	 * indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Cast and assign background service
			audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Update the UI if the service is already playing a playlist
			updateSeekBar();

			// Start blinking the progress time if the player is paused
			if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
					progressBlinker.start();
			}

			// If the playlist has already been loaded, hand it to the service or take the service's one.
			if ((playlist != null) && (audioService != null))
			{
				// Reconciliation rules: a service playlist that is non-empty and matches ours is
				// adopted, keeping its current index and item state; an empty or absent one is
				// replaced with ours; a non-empty one that does not match is left alone, so the
				// service keeps playing something else.
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.matches(servicePlaylist))
					{
						// Use the playlist from the service, which has the updated playlist item properties
						playlist = servicePlaylist;
						// Reset the start index and turn auto-play off on every handover here, the
						// same pair that playTrackAt sets before it sends an explicit play
						// command.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// The adapter still holds the activity's old playlist object, so it is
						// switched to the adopted one that the service updates.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh that waited for the service starts playback from the first track once,
				// now that both playlist and service exist.
				if (pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Set shuffle and repeat button indicators
			updateShuffleIndicator(getShuffleMode());
			// The modes come from preferences, so the indicators are correct even before any
			// playlist is loaded.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps the old reference until onDestroy, so
			// later code still null-checks it.
			serviceBound = false;
		}
	};
	/**
	 * Connection for the cache service. Connecting loads the cache state file named below, and
	 * disconnecting forgets the service flag and the session.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("Audio163085_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};


	/**
	 * Saves the track-info state and any pending permission work, so onCreate can reopen the
	 * dialog content and finish a ringtone request after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save state in case the activity is restarted
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		// The bundle key stays exactly as written here, because onCreate reads the same key.
		outState.putString("LastBad7Html", lastErrorHtml);

		// Save track info, so the dialog can be filled again when it is prepared.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is left out, and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		// The request code and row index survive recreation, so a permission or settings result
		// that arrives after a configuration change still knows which item and which tone type to
		// set.
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingTrackIndex", pendingRingtoneType);
	}


	/**
	 * Builds the share text. It starts with the title, then adds the non-empty artist, album and
	 * year in parentheses, then the URL for remote items, and puts the result into listening_to.
	 * Example: title T, artist A, year Y on a local item gives "T (A, Y)". Without a title, the
	 * URL alone is used. With neither, an empty string is returned.
	 */
	private String formatTrackTitle(AudioItem item)
	{
		String text = "";
		// The assignment inside the condition copies the title into text, so the rest of the
		// branch appends to the title.
		if ((item != null) && ((text = item.title) != null) && (text.length() > 0))
		{
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));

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
				else if (hasAlbum)
				{
					text += album;
					if (hasYear)
						text += ", " + year;
				}
				else if (hasYear)
				{
					text += year;
				}
				text += ")";
			}

			// Only remote items get their URL appended, after a separating space. Local items keep
			// the title and the bracketed details alone.
			if (item.isRemote())
			{
				if (text.length() > 0)
					text += " ";
				text += item.url;
			}
		}
		else if ((item != null) && ((text = item.url) != null) && (text.length() > 0))
		{
			text = item.url;
		}
		else
		{
			text = "";
		}

		// Returning "" when nothing is known lets callers supply their own fallback; both share
		// paths use the theme name in that case.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}


	/**
	 * Final step of every track-info fetch, and it may be called from a fetch callback. It clears
	 * the task and the pending item at once, then posts the UI work to handler: drop the progress
	 * dialog, build the title and stream text, and show DIALOG_TRACK_INFO.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The empty marker is compared by identity, so only null or the exact
					// TrackMetadata.empty() instance counts as no metadata.
					if ((metadata == null) || (metadata == TrackMetadata.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// Example: item title "Station" and song "Song" give "Station", a blank
						// line, then "Song", joined with the platform line separator.
						String sep = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						// The stream block starts with online or offline, chosen by whether
						// metadata.online is non-zero, followed by lines for listener counts and
						// bitrate, each separated by a line separator.
						trackInfoShoutcast = (((metadata.online != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + sep);

						String line = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast += line + sep;

						line = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast += line + sep;

						line = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast += line + sep;

						line = getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast += line;
					}
					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// those rows. The scroll offset is reset so a freshly shown dialog opens at
					// the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastError(item.url);
				}
			});
		}
	}


	/**
	 * SHUFFLE tints the button with defaultIconColor. SEQUENTIAL, and any other value through the
	 * default label, resets the drawable and tints it with activeIconColor, which applyThemeColors
	 * derives from getInactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * OFF, and any unknown value, shows the repeat icon in activeIconColor. ONE_TRACK switches to
	 * the repeat-one icon and ALL_TRACKS to the repeat icon, both in defaultIconColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				default:
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * button, persists the mode and shows the optional message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Reassemble playlist according to the selected shuffle mode
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist pl;
		if (audioService != null)
			pl = audioService.getPlaylist();
		else
			pl = null;
		if (pl != null)
		{
			pl.shuffleMode = shuffleMode;
			// The service's copy is shuffled again only when it does not match the activity's
			// playlist, or when there is no activity playlist. That avoids shuffling a second time
			// when both fields hold the same adopted instance.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist != null) ? !pl.matches(playlist) : true))
				pl.shuffle();
		}

		// Update UI
		updateShuffleIndicator(shuffleMode);

		// Save setting in case app is restarted
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The enum name is stored. getShuffleMode reads it back with valueOf, so renaming
				// a constant makes old saved values throw IllegalArgumentException when read.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the value is on disk before the toast shows.
				editor.commit();
			}
		}

		// Options-menu callers pass null, so switching from the overflow menu shows no toast; the
		// indicator button passes a message.
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}


	/**
	 * Sets the repeat mode on the service and on the playlist, updates the indicator, persists the
	 * mode name and shows the optional message; it mirrors setPlaylistMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update UI
		updateRepeatIndicator(repeatMode);

		// Save setting in case app is restarted
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}


	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
					   DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener gets both button presses and tells them apart through its which
		// argument. The cancel listener covers the back key and outside taps, which press no
		// button.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * Called each time a managed dialog is about to be shown. For track info it fills the reused
	 * view from the fields; for the progress dialog, preparing it is what starts the metadata
	 * fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO: {
				// trackInfoView exists only after onCreateDialog has inflated it; without it
				// nothing is filled.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView tv;
					View v;
					boolean show;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// A missing or empty title falls back to the track_has_no_title string
						// instead of leaving the line blank.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							tv.setText(trackInfoTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));
					}

					// Each optional field controls three views together: heading, divider line and
					// text. All three are hidden when the field is null or empty, and the same
					// pattern repeats for album, year, stream and description.
					show = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
					v = trackInfoView.findViewById(R.id.artist_heading);
					if (v != null)
						v.setVisibility(show ? View.VISIBLE : View.GONE);
					v = trackInfoView.findViewById(R.id.artist_line);
					if (v != null)
						v.setVisibility(show ? View.VISIBLE : View.GONE);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (tv != null)
					{
						if (show)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
						else
						{
							tv.setVisibility(View.GONE);
						}
					}

					show = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
					v = trackInfoView.findViewById(R.id.album_heading);
					if (v != null)
						v.setVisibility(show ? View.VISIBLE : View.GONE);
					v = trackInfoView.findViewById(R.id.album_line);
					if (v != null)
						v.setVisibility(show ? View.VISIBLE : View.GONE);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (tv != null)
					{
						if (show)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
						else
						{
							tv.setVisibility(View.GONE);
						}
					}

					show = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
					v = trackInfoView.findViewById(R.id.year_heading);
					if (v != null)
						v.setVisibility(show ? View.VISIBLE : View.GONE);
					v = trackInfoView.findViewById(R.id.year_line);
					if (v != null)
						v.setVisibility(show ? View.VISIBLE : View.GONE);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (tv != null)
					{
						if (show)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
						else
						{
							tv.setVisibility(View.GONE);
						}
					}

					// Only live-stream metadata fills this text, so file tracks never show the
					// stream block.
					show = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
					v = trackInfoView.findViewById(R.id.shoutcast_heading);
					if (v != null)
						v.setVisibility(show ? View.VISIBLE : View.GONE);
					v = trackInfoView.findViewById(R.id.shoutcast_line);
					if (v != null)
						v.setVisibility(show ? View.VISIBLE : View.GONE);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (tv != null)
					{
						if (show)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
						else
						{
							tv.setVisibility(View.GONE);
						}
					}

					show = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
					v = trackInfoView.findViewById(R.id.description_heading);
					if (v != null)
						v.setVisibility(show ? View.VISIBLE : View.GONE);
					v = trackInfoView.findViewById(R.id.description_line);
					if (v != null)
						v.setVisibility(show ? View.VISIBLE : View.GONE);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (tv != null)
					{
						if (show)
						{
							// The scroll position is restored in a posted runnable, after the text has been laid out.
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								sv.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
						else
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Three paths: live streams fetch stream metadata, assets are opened from the APK, and
			// other items are fetched by URL. Every path ends in showTrackInfo or in a posted
			// toast that removes this dialog.
			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A stream whose last fetch failed is not fetched again; it goes straight
						// to showTrackInfo with empty metadata.
						if (isDifferentFromLastError(item.url))
						{
							pendingTrackInfoItem = item;
							MetadataFetchTask.DownloadListener cb = new MetadataFetchTask.DownloadListener() {
								@Override
								public void onMetadataLoaded(TrackMetadata metadata)
								{
									// Any non-empty result clears the remembered failure, so a
									// stream that failed earlier is fetched normally the next
									// time.
									if (metadata != TrackMetadata.empty())
										lastErrorHtml = null;
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(String url, int code)
								{
									// The failing URL is remembered, and the task and pending item
									// are cleared at once, so a save during the error toast does
									// not record a pending fetch.
									if (isDifferentFromLastError(item.url))
										lastErrorHtml = item.url;
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												String msg = getString(R.string.error_getting_track_info);
												Toast.makeText(Audio163085.this, msg, Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							};

							MetadataFetchTask fetchTask = new MetadataFetchTask(cb);
							// The task is stored before execute, so cancelling the progress dialog
							// can reach it even while it is starting.
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{item.url});
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else // Not a live stream; getting info from file.
					{
						pendingTrackInfoItem = item;
						TrackInfoListener cb = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// The file's tags are not shown: the dialog gets no stream metadata.
								showTrackInfo(item, TrackMetadata.empty());
							}
						};

						// Asset paths are relative to the playlist folder when one is set.
						// Example: folder "audio" and URL "a.mp3" open "audio/a.mp3"; an empty or
						// null folder opens "a.mp3".
						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(cb);
							trackInfoTask = assetTask;
							try
							{
								String filePath = item.url;
								String folder = playlist != null ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder))
									filePath = folder + "/" + filePath;
								// openFd throws IOException when the asset cannot be opened as a
								// file descriptor, which leads to the catch below.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// The same cleanup as the stream error path: forget the task and
								// item, then on the handler's thread remove the progress dialog
								// and name the asset that failed.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									final AudioItem itm = item;
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Audio163085.this, getString(R.string.error_could_not_get_asset, itm.url), Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
						else
						{
							// Items that are neither live streams nor assets are fetched by their
							// URL.
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(cb);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.url});
						}
					}
				}
				else if (handler != null)
				{
					// Nothing was pending, for example after recreation without a saved item; the
					// progress dialog is removed and the user is told there is no current track.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio163085.this, getString(R.string.no_current_track), Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
			}
		}
	}


	/**
	 * Managed dialogs are created once per id and reused until removeDialog. That is why the
	 * progress dialog is removed after every fetch: the next request then gets a fresh dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState look up its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both ways of closing, OK and cancel, clear the flag, so
						// onSaveInstanceState stops saving the dialog as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlg)
					{
						// Cancelling interrupts the running fetch and removes the dialog. When no
						// task is stored, the dialog is dismissed by the cancel itself but stays
						// registered.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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


	/**
	 * Records the pending request code and row index first, because the permission result arrives
	 * later with only the code. It then shows a rationale dialog, asks for permission directly,
	 * or, if permission is already granted, sets the tone at once.
	 */
	private void requestStorageAndSetTone(int requestCode, final int itemIndex)
	{
		// Request WRITE_EXTERNAL_STORAGE permission if necessary
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The field still holds the code stored above, since nothing in
								// this flow changes it before the user answers.
								ActivityCompat.requestPermissions(Audio163085.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining, or any button other than positive, forgets the
								// pending request so a later result cannot act on it.
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				// The tone code doubles as the permission request code, so
				// onRequestPermissionsResult can map it back to a tone type.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else // Permission already granted
		{
			// Codes 1, 2 and 3 map to ringtone, notification and alarm, the same as in
			// onRequestPermissionsResult and onContextItemSelected. Example: "ringtone" on row 4
			// becomes setRingtoneFromItem(4, TYPE_RINGTONE).
			switch (requestCode)
			{
				case 1:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}


	/**
	 * Finishes a storage permission request using the saved row index. An empty grantResults, as
	 * when the request is interrupted, does nothing. Pending state is cleared on every path,
	 * including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Note: Only written for requesting one permission at a time
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}


	/**
	 * Return from the system write-settings screen. resultCode is not used: the permission is read
	 * again, and if it is now granted the saved code and row index go on to the storage permission
	 * step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// Return from Manage System Settings in request to WRITE_SETTINGS
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
					requestStorageAndSetTone(pendingRequestCode, pendingRingtoneType);
			}
			else // Permission still not granted
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Empty override, so whatever the superclass does on this hook is not run for this activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Dispatches clicks from the control bar buttons registered in onCreate.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				// Hands the playlist to the service and sends the play action through
				// startService, which also keeps the service running beyond the binding. The track
				// index is the playlist's current index, or 0 without a playlist.
				case R.id.play: {
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

						int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
						startService(intent);

						getAudioEventKey();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause: {
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.stop: {
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				// While the service plays this playlist, previous goes to the service. Otherwise
				// only the local current index moves back, and the rows are redrawn to show it.
				case R.id.prev: {
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.next: {
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						// The same local fallback as previous, advancing with the MANUAL reason.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}

				case R.id.indicator_shuffle: {
					// The current mode is read from preferences, so the toggle agrees with the
					// saved setting even before a playlist exists.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) // Turn shuffle mode on
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else // Turn shuffle mode off
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat: {
					// Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
					// back to OFF, with a matching toast for each.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}

					break;
				}
			}
		}
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio163085_activity_title);
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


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


	/**
	 * A swatch of -1 means none, which leaves the control bar background unchanged. The icon
	 * colour is always applied, and -1 there makes applyThemeColors use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int iconColor)
	{
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(swatchColor);
		}
		applyThemeColors(iconColor);
	}


	/**
	 * Gives the user-facing name for a RingtoneManager type. It throws for any other value; every
	 * caller in this class passes one of the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;

		switch (ringtoneType)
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}


	/**
	 * A missing TelephonyManager counts as having telephony, so the ringtone option stays
	 * available. PHONE_TYPE_NONE returns false, which hides the ringtone menu item and refuses
	 * ringtone requests.
	 */
	private boolean hasTelephony()
	{
		boolean result;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
		{
			result = true;
		}
		else
		{
			int type = tm.getPhoneType();
			result = (type != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}


	/**
	 * Before API 23 there is no runtime write-settings check, so this returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)// Phones running Android "M" and up need to request "write settings" permission
			result = Settings.System.canWrite(this);

		return result;
	}


	/**
	 * Stores the pending request and asks the user whether to open the write-settings screen. Its
	 * result comes back through onActivityResult with REQUEST_WRITE_SETTINGS, which continues with
	 * requestStorageAndSetTone.
	 */
	private void requestWriteSettingsAndSetTone(int requestCode, final int itemIndex)
	{
		// Ask the user to grant "write settings" permission in the system settings
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent();
						String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
						intent.setAction(action);
						// The package URI makes the system screen open on this application's own
						// toggle.
						intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}

					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}


	/**
	 * Ignores null or empty messages and reuses one Toast, setting only its text each time.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * The pause button shows only when the caller reports playing and the service is playing this
	 * playlist; exactly one of the two buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = (isPlaying && isPlayingPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}


	/**
	 * Looks up the seek bar again on each call, then enables it only while the service plays this
	 * playlist. It sets the maximum from the duration, shows position and total time (0:00 for
	 * -1), and starts the once-per-second poll if audio is playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService == null) || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					int dur = audioService.getDuration();
					seekBar.setMax(dur);
					// The title is set only when no title view is cached, which happens after
					// onStop or playTrackAt has cleared it.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					dur = audioService.getDuration();
					if (dur != -1)
						setTotalTime(TimeFormatter.format(dur));
					else
						setTotalTime("0:00");

					// progressUpdater posts itself again only while the service is playing, so the
					// poll loop ends by itself after a pause or stop.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is installed again on every call; each installation replaces the
				// previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek. Programmatic setProgress calls from the poll loop
						// and from broadcasts report fromUser false and do not seek back. The time
						// label follows the drag even when the service plays another playlist.
						if (fromUser && (audioService != null))
						{
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}


					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}


	/**
	 * Picks defaultIconColor from the argument or from the toolbar theme's primary colour, derives
	 * activeIconColor through getInactiveColor, and tints every control. Because -1 is the unset
	 * marker, an argument equal to 0xFFFFFFFF, which is -1 as an int, is also treated as unset.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		// Take the icon color from the toolbar theme unless one is given, and blend
		// the indicator color with the toolbar style.
		if (toolbarColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				Context toolbarStyleResId = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				defaultIconColor = ThemeUtils.getPrimaryColor(toolbarStyleResId);
			}
		}
		else
		{
			defaultIconColor = toolbarColor;
		}
		activeIconColor = defaultIconColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			Context toolbarStyleResId = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			activeIconColor = ThemeUtils.getInactiveColor(toolbarStyleResId, defaultIconColor);
		}

		ImageView iv;

		iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(defaultIconColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(defaultIconColor);
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(defaultIconColor);
	}


	/**
	 * The checks run in this order, and the first failure picks the message: storage mounted,
	 * playlist present, valid row, not a live stream, telephony when the type is ringtone. Only
	 * when all pass does SetRingtoneService start, with the item, the playlist folder and the
	 * type.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType)
	{
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					// If item is a live stream, inform the user that live streams cannot be saved
					if (item.type.isLiveStream())
					{
						Toast.makeText(Audio163085.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(Audio163085.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else // Item OK
					{
						Intent intent = new Intent(Audio163085.this, SetRingtoneService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Audio163085.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio163085.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio163085.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}


	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}


	/**
	 * Sets the current index, checks through the adapter that the row exists, hands the playlist
	 * to the service and sends a play command for the index. When the service is not bound, the
	 * same intent is used to bind; otherwise the controls are refreshed at once.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = ((adapter != null) ? adapter.getItem(index) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached title view makes updateSeekBar fetch the new track's title.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}


	/**
	 * Polls the service position about once a second. It stops once the service is no longer
	 * playing, and does nothing after onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


	/**
	 * Each tick flips the current-time label between visible and invisible; starting from false,
	 * the first tick hides it. It is started when playback pauses, stopped with the label forced
	 * visible on Stopped, Preparing and Playing, and stopped in onDestroy.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});


	@Override
	public final void onItemClick(int index)
	{
		// Negative indices are ignored, so an invalid row position never reaches playTrackAt.
		if (index >= 0)
		{
			playTrackAt(index);

			getAudioEventKey();
			getActivityTitleForAnalytics();
		}
	}


	/**
	 * Lower-cases TAG and adds a suffix: "Audio" gives "audio_event".
	 */
	private static String getAudioEventKey()
	{
		return TAG.toLowerCase() + "_event";
	}


	/**
	 * Returns false for a null URL. While no failure is remembered, lastErrorHtml is null and any
	 * non-null URL counts as different.
	 */
	private boolean isDifferentFromLastError(String url)
	{
		boolean result = ((url != null) && !url.equals(lastErrorHtml));
		return result;
	}


	/**
	 * True only when the cache service is bound, the URL is non-empty and the file at the
	 * service's path for it exists on disk.
	 */
	private boolean cachedFileExists(String url)
	{
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
	}


	private void setTrackTitle(String text)
	{
		// The text is kept even when the view is missing, so onSaveInstanceState can still save
		// it.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}


	/**
	 * groupId carries the row index here. Every item added uses that index as its item id, which
	 * onContextItemSelected reads back. Track info is offered only for an existing item, and the
	 * ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, final int groupId)
	{
		if ((playlist != null) && playlist.isValidIndex(groupId))
		{
			AudioItem item = playlist.getItem(groupId);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_GROUP_TRACK_INFO, groupId, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(AUDIO_CONTEXT_GROUP_RINGTONE, groupId, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(AUDIO_CONTEXT_GROUP_NOTIFICATION, groupId, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(AUDIO_CONTEXT_GROUP_ALARM, groupId, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(AUDIO_CONTEXT_GROUP_SHARE, groupId, 0, R.string.audio_context_menu_share);
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		boolean handled;
		// An item id of -1 carries no row and goes straight to the superclass.
		if (index != -1)
		{
			handled = true;

			switch (item.getGroupId())
			{
				case AUDIO_CONTEXT_GROUP_RINGTONE: {
					if (ringtoneMenuEnabled)
					{
						// Write-settings permission is settled first, through the system screen if
						// needed, and the storage permission second. Codes 1, 2 and 3 pick
						// ringtone, notification and alarm.
						if (canWriteSettings())
							requestStorageAndSetTone(1, index);
						else
							requestWriteSettingsAndSetTone(1, index);
					}
					break;
				}

				case AUDIO_CONTEXT_GROUP_NOTIFICATION: {
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestStorageAndSetTone(2, index);
						else
							requestWriteSettingsAndSetTone(2, index);
					}
					break;
				}

				case AUDIO_CONTEXT_GROUP_ALARM: {
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestStorageAndSetTone(3, index);
						else
							requestWriteSettingsAndSetTone(3, index);
					}
					break;
				}

				case AUDIO_CONTEXT_GROUP_SHARE: {
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem pitem = playlist.getItem(index);
							if (pitem != null)
							{
								String title = formatTrackTitle(pitem);
								// A track with no usable title or URL is shared as "listening to"
								// the theme name instead.
								if (title.length() == 0)
									title = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else
							{
								Toast.makeText(Audio163085.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio163085.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				}

				case AUDIO_CONTEXT_GROUP_TRACK_INFO: {
					if (playlist != null)
					{
						AudioItem pitem = playlist.getItem(index);
						if (pitem != null)
						{
							pitem.type.isLiveStream();
							// Showing the progress dialog is what starts the fetch:
							// onPrepareDialog reads this item.
							pendingTrackInfoItem = pitem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case AUDIO_CONTEXT_GROUP_PRELOAD: {
					if (playlist != null)
					{
						AudioItem pitem = playlist.getItem(index);
						if ((pitem != null) && pitem.isCacheable() && !pitem.type.isLiveStream())
						{
							// A bound cache service downloads directly; otherwise a DOWNLOAD
							// intent starts the service. Preload differs from download only in the
							// third argument and the AUTOPLAY extra, true here and false in the
							// next group.
							if (cacheService != null)
							{
								cacheService.download(pitem.url, false, true);
							}
							else
							{
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", pitem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
								startService(intent);
							}

							getAudioEventKey();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case AUDIO_CONTEXT_GROUP_DOWNLOAD: {
					if (playlist != null)
					{
						AudioItem pitem = playlist.getItem(index);
						if ((pitem != null) && pitem.isCacheable() && !pitem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(pitem.url, false, false);
							}
							else
							{
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", pitem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case AUDIO_CONTEXT_GROUP_CANCEL: {
					// Cancelling needs a bound cache service; unlike download and delete there is
					// no intent fallback.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem pitem = playlist.getItem(index);
						if (pitem != null)
							cacheService.cancelDownload(pitem.url);
					}
					break;
				}

				case AUDIO_CONTEXT_GROUP_DELETE: {
					if (playlist != null)
					{
						AudioItem pitem = playlist.getItem(index);
						if (pitem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(pitem.url);
							}
							else
							{
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", pitem.url);
								startService(intent);
							}
						}
					}
					break;
				}

				// Both play and cache groups simply play the row.
				case AUDIO_CONTEXT_GROUP_PLAY:
				case AUDIO_CONTEXT_GROUP_CACHE: {
					playTrackAt(index);

					getAudioEventKey();
					getActivityTitleForAnalytics();

					break;
				}
				case AUDIO_CONTEXT_GROUP_PAUSE: {
					// Pause the player if it is playing this item of this playlist
					if ((audioService != null) && (playlist != null) &&
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case AUDIO_CONTEXT_GROUP_STOP: {
					// Stop the player if it is playing this item of this playlist
					if ((audioService != null) && (playlist != null) &&
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				// For the current row the service seeks to 0 and the stored progress is reset. For
				// any other row only the stored progress is reset, which needs the cache service.
				// The rows are redrawn whenever something was reset.
				case AUDIO_CONTEXT_GROUP_RESET: {
					if ((audioService != null) && (playlist != null))
					{
						boolean reset;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							// Update the item's position
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(index), 0);
							reset = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							reset = true;
						}
						else
						{
							reset = false;
						}

						if (reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				default:
					// Unknown groups return the superclass result directly, without the handled
					// flag.
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}


	/**
	 * Order: toolbar title, control bar inflation, click listeners, list setup, state restore,
	 * playlist load or build, volume stream, ads, display rotation, then colours. Buttons must
	 * exist before listeners, and the recycler before the playlist is attached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio163085_activity_title);

		// Setup music controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated control bar keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View v = viewStub.inflate();
			if (v == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = ThemeHelper.getThemeId(this);

		// Restore saved state
		boolean restoreScrollPosition = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog that was open or still loading counts as reason to restore, and then the
			// playlist load below passes a maximum age of 0 instead of a day.
			restoreScrollPosition = (pendingTrackInfoItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRingtoneType = savedInstanceState.getInt("PendingTrackIndex", -1);
		}

		pendingRefresh = false;

		// If the playlist manager is already loading or expanding the playlist, its broadcast
		// delivers the playlist; otherwise load or build it here.
		if (!Audio163085_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists are loaded through the playlist manager, and PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED arrives later. Fixed playlists are built here from the resource
			// arrays and attached at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio163085_track_types, R.array.Audio163085_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours; it is the MAX_AGE_MILLISECS extra passed to the
				// manager.
				loadPlaylist((!showingTrackInfo && !restoreScrollPosition) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This id must equal the one in expandPlaylist so both paths build the same
				// playlist identity.
				expander.id = "Audio163085/playlist_593566_417767_163085";

				Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Audio163085_track_files, R.array.Audio163085_track_titles, R.array.Audio163085_track_descriptions, R.array.Audio163085_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.className = getClass().getName();
				playlist = resources.build();

				setupAdapter();
			}
		}
		else // Playlist is being loaded or expanded by the playlist manager.
		{
			// On a fresh start expandability is computed again; after recreation it was restored
			// from the bundle above. If the manager is expanding, the refresh spinner is shown or
			// deferred until the menu exists.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio163085_track_types, R.array.Audio163085_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio163085_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad layout
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Store display rotation
		Display dpy = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (dpy != null)
			displayRotation = dpy.getRotation();

		applyThemeColors(-1);
	}


	/**
	 * @return Returns the saved repeat mode, or if none, the playlist's or the service's.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// Get saved repeat mode
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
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
	 * Returns the saved shuffle mode, or if none, the playlist's or the service's.
	 * @return The shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// Get saved shuffle mode
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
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
	 * Asks the playlist manager to load the saved JSON playlist. The max age goes along as an
	 * extra, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.action.LOAD", null, this, Audio163085_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163085_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}


	/**
	 * The first call creates the adapter with the activity as all three listeners; later calls
	 * swap in the new playlist. The list then scrolls back to the row saved by savePreferences, or
	 * row 0.
	 */
	private void setupAdapter()
	{
		// Create the adapter, or give the existing one the current playlist, then
		// restore the scroll position.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163085));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore position of item at top of the list
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int itemIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(itemIndex);
			}

			if (pendingRefresh && (playlist != null) && (audioService != null))
			{
				boolean sameTrack = playlist.matches(audioService.getPlaylist());

				// A pending refresh starts track 0 only when the service is stopped, or paused on
				// a different playlist, so it does not cut off playback of this list.
				if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
					playTrackAt(0);

				pendingRefresh = false;
			}
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	@Override
	protected void onPause()
	{
		// Scroll position and player state are saved on each pause.
		super.onPause();

		savePreferences();
		retainingInstance = false;
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed when the activity comes back. EXPANDED status
		// triggers another expansion and SAVED status triggers a load with a 24-hour maximum age;
		// other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio163085_PlaylistManager.readStatus(this);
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
	protected void onStart()
	{
		super.onStart();

		// Start and bind to the AudioService service
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receiver to get player updates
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
				registerAppReceiver(audioServiceReceiver, intentFilter);
		}

		// Register broadcast receiver to get ringtone set results
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerAppReceiver(ringtoneReceiver, intentFilter);
		}

		// Register a broadcast receiver to get playlist status
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerAppReceiver(playlistReceiver, intentFilter);
		}

		// Update the UI if the service is already playing a playlist
		updateSeekBar();
	}


	@Override
	protected void onStop()
	{
		super.onStop();

		// Save playlist in case the activity is being restarted and not destroyed
		if (playlistExpandable && !Audio163085_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the playback service
		if (serviceBound || serviceStarted)
		{
			// Either flag means bindService was called, so the connection is released. When both
			// are false this is skipped, since unbinding a connection that was never bound throws
			// IllegalArgumentException.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		// Unregister audio state receiver
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone set receiver
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the playlist receiver
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these view references makes the next updateSeekBar look them up again and
		// refresh the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}


	private void savePlaylist()
	{
		// Hands the current playlist to the playlist manager, then starts it to save the playlist.
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.action.SAVE", null, this, Audio163085_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163085_playlist.json");
		// The playlist is handed over through the manager's static slot before the service starts,
		// so the SAVE action finds it.
		Audio163085_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch, drops the service reference and stops the blinker, so no
		// callback or tick keeps working on a destroyed screen.
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
		progressBlinker.stop();
	}


	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; -1, meaning no row is fully visible, is stored
			// as 0. With a playlist, its playback state name and current index are saved as well.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			itemIndex = (itemIndex == -1) ? 0 : itemIndex;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", itemIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());

						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}
	}


	/**
	 * Hands the manager an empty playlist with this screen's id and the current modes, plus the
	 * resource array ids to fill it. SAVE_AFTER_EXPANDING makes the manager save the result. The
	 * spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163085_PlaylistManager.class);

		// Hand the playlist manager an empty playlist with the current settings to expand into
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio163085/playlist_593566_417767_163085";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio163085_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163085_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163085_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163085_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163085_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163085_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the action bar when enabled and removed otherwise.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner request that came
		// before the menu existed is applied now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Ticks the submenu entries that match the saved modes every time the menu opens.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null)
		{
			SubMenu sm = mi.getSubMenu();
			if (sm != null)
			{
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				mi = sm.findItem(id);
				if (mi != null)
					mi.setChecked(true);
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null)
		{
			SubMenu sm = mi.getSubMenu();
			if (sm != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id;
				switch (repeatMode)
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

					default:
						id = R.id.repeat_mode_off;
						break;
				}
				mi = sm.findItem(id);
				if (mi != null)
					mi.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			// This item always reports that there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(Audio163085.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expansion, so setupAdapter can restore it
				// once the new playlist arrives.
				savePreferences();
				expandPlaylist();

				getAudioEventKey();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				// The shuffle items return false, so the superclass still gets the event through
				// the final expression.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off: {
				// Repeat items change the mode only when a playlist exists; otherwise the
				// superclass handles the event.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.share: {
				String title = "";
				// The share text prefers the service's now-playing text unless it is the no_track
				// placeholder, and adds the URL of a remote current item. Without a loaded track
				// it formats the playlist's current item, and with nothing at all it names the
				// theme.
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, trackTitle);

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (title.length() > 0)
							title += " ";
						title += currentItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					title = formatTrackTitle(playlist.getCurrentItem());
				}
				if (title.length() == 0)
					title = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags that this instance is being kept across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Expands the refresh item as a spinner, or defers the request when the menu has not been
	 * built yet.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerPending = false;
		}
		else // Wait until onCreateOptionsMenu is called
		{
			refreshSpinnerPending = true;
		}
	}


	private void hideRefreshAction()
	{
		// The pending request is cleared even without a menu, so a later onCreateOptionsMenu does
		// not start a stale spinner.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinnerPending = false;
	}


	/**
	 * True only when both the service and a playlist exist and the playlist matches the service's
	 * playlist; most controls use this to decide whether to command the service.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean result = false;

		if ((audioService != null) && (playlist != null))
			result = playlist.matches(audioService.getPlaylist());

		return result;
	}


	/**
	 * Before handing newPlaylist to the service, carries over the service's current track and
	 * playback state. A service playing a playlist that does not match newPlaylist is left alone,
	 * and this returns early.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Carry the service's current track and playback state over to the new playlist, then hand it to the service
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{

				// When the service already holds an equal playlist, the index is kept and only the
				// playback state is copied.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when its item is the one the service
					// is playing. Otherwise the playing item is searched in newPlaylist, first as
					// an item and then by URL; for example, a URL found at row 5 makes 5 the
					// current index.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.url);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	/**
	 * Reacts to the playlist manager. Loaded and expanded playlists replace the current one, a
	 * load that failed triggers expansion, and an expansion error hides the spinner.
	 * PLAYLIST_SAVED is in the filter but has no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or its playlist matches the old one, and in that case the service is
				// given the new playlist below even if syncServicePlaylist returned early.
				boolean wasPlaying = ((audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio163085_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Apply saved shuffle and repeat modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is saved again right away.
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the UI
					updateSeekBar();

					if ((audioService != null) && isPlayingPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			}

			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}

			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = ((audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio163085_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupAdapter();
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

			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163085.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errStatusStr = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (errStatusStr != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING has a branch; other errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(errStatusStr);
					switch (status)
					{
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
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
	 * Updates the controls from player broadcasts. Every broadcast is ignored unless the service
	 * is playing this playlist.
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
					// Get the state and player type
					String stateStr = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

					// Get the playback state
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

					// Handle playback state
					switch (state)
					{
						// Stopped resets the seek bar and time to zero, shows play, stops blinking
						// with the label visible, and blanks the title unless it already reads
						// no_track.
						case Stopped: {
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTime("0:00");
							updatePlayPauseButtons(false);

							if (progressBlinker != null)
							{
								if (currentTimeView != null)
								{
									progressBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");

							break;
						}

						// Preparing shows the new title and the pause button and resets progress
						// before the track starts.
						case Preparing: {
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (progressBlinker != null)
							{
								if (currentTimeView != null)
								{
									progressBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTime("0:00");

							break;
						}

						case Playing: {
							// updateSeekBar restarts the position poll and sets the new maximum.
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (progressBlinker != null)
							{
								if (currentTimeView != null)
								{
									progressBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							break;
						}

						case Paused: {
							// Paused shows play and starts the blinking time label.
							updatePlayPauseButtons(false);

							if (progressBlinker != null)
								progressBlinker.start();

							break;
						}
					}

					// Rows are redrawn after each state change so item states follow the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
				{
					// Only a seek bar that is already cached is moved; the lookup happens in
					// updateSeekBar or in the Stopped branch.
					if (seekBar != null)
					{
						int newPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.format(newPosition));
					}
				}

				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. While stopped, a real title is replaced by blank
					// text so the bar does not keep naming a track that is not playing.
					if ((text == null) || (text.length() == 0))
						text = getString(R.string.no_track);
					else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							((statusText != null) && !statusText.equals(getString(R.string.no_track))))
						text = "";
					setTrackTitle(text);
				}

				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					// Player errors replace the title line.
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}


	/**
	 * Background pass that brings each playlist item's cache record in line with the cache
	 * settings and the player. It returns whether anything changed, and onPostExecute redraws the
	 * list in that case. It reads the fields of the activity stored in activity.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio163085 activity;


		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean modified = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean isAutoDeleteAll = CacheSettings.isCacheEnabled();
				boolean isAutoDownloadAll = CacheSettings.isAutoDownloadEnabled();

				// Bring the cache state of every playlist item in line with the settings and the player
				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, the empty item is the comparison
					// target for isCurrentItem.
					AudioItem serviceItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();

					// isCancelled is checked before each item, so onStop's cancel(true) stops the
					// pass between items.
					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUri = item.url;
							boolean isCurrentItem = item.matches(serviceItem);

							if (activity.cacheService.contains(itemUri))
							{
								CacheItem citem = activity.cacheService.getItem(itemUri);

								// Clear the flag unless auto-delete is on and the cached file still exists
								if (citem.downloaded && !(isAutoDeleteAll && activity.cachedFileExists(itemUri)))
								{
									activity.cacheService.setDownloaded(itemUri, false);
									modified = true;
								}

								// Queue item for download if item marked queued and auto download active
								CacheItem.CacheState status = citem.state;
								// Queued items start the same kind of download as the DOWNLOAD
								// menu, but only when they are cacheable and not live streams.
								if (isAutoDownloadAll && (status == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.cacheService.download(item.url, false, false);
								}
								else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
										(!isPlayingPlaylist || !isCurrentItem))
								{
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// Update item if the current item
							if (isPlayingPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
										modified = true;
									}
									else
									{
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the downloaded flags are brought in line.
					int size = activity.playlist.size();
					// Without the service, only the downloaded flags are checked, under the same
					// condition as above.
					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUri = item.url;

							if (activity.cacheService.contains(itemUri) && activity.cacheService.getItem(itemUri).downloaded
									&& !(isAutoDeleteAll && activity.cachedFileExists(itemUri)))
							{
								activity.cacheService.setDownloaded(itemUri, false);
								modified = true;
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
				modified = false;
			}

			// Boxed so the raw AsyncTask can pass it as Object to onPostExecute.
			return (new Boolean(modified));
		}


		@Override
		protected final void onCancelled()
		{
		}


		@Override
		protected final void onPostExecute(Object boolResult)
		{
			boolean updated = (Boolean)boolResult;

			// Rows are redrawn only when at least one record changed and the task was not
			// cancelled.
			if (!isCancelled() && updated)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
