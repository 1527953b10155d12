/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, previous and next to AudioService by
 * starting it with action intents. Loading, expanding and saving the playlist go through intents
 * to Audio163040_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Playback state, position and now-playing text come back to
 * AudioServiceReceiver, which acts only while this screen's playlist matches the service's queue.
 * onStart binds the service and registers the three receivers, and onStop unbinds and unregisters
 * them. Shuffle and repeat modes are kept in shared preferences and copied to the local playlist
 * and the service queue on every change.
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

public class Audio163040 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * parked ringtone request.
	 */
	protected static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" theme.
	 */
	private static ParentChecker themeChecker = new ParentChecker();
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a request to show refresh progress made before the options menu has created
	 * refreshItem; onCreateOptionsMenu replays it once the item exists, and it is saved across
	 * recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it from whether the
	 * playlist is expandable, and onCreateOptionsMenu removes the item when it is false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open. Both dialog buttons and cancel reset it, and
	 * onCreate uses it to load the cached playlist with an age limit of 0.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHandle cacheHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * bindingAudioService is set when bindService is called, and audioServiceBound is set once the
	 * connection arrives. onStart checks both so it does not bind twice, and onStop unbinds if
	 * either is set.
	 */
	private boolean audioServiceBound = false;
	private boolean bindingAudioService = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStateTask cacheStateTask;
	/**
	 * Vertical scroll offset of the track-info dialog. onSaveInstanceState stores it, and
	 * onPrepareDialog scrolls back to it after setting the description.
	 */
	int trackInfoScrollY;
	private PlayerType playMode = PlayerType.STREAM;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean playlistIsExpandable;
	/**
	 * When true, track 0 is started as soon as both the playlist and the service are ready.
	 * onServiceConnected and updateList each reset it after use.
	 */
	private boolean playOnLoad;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	private int controlsBackgroundColor;

	/**
	 * Default tints used until applyControlColor works them out from the toolbar theme.
	 * controlColor tints the active controls, and indicatorColor tints shuffle and repeat while
	 * they are off.
	 */
	private int controlColor = -0x20000001;
	private int indicatorColor = -0x20000001;
	/**
	 * Feature switches read both when the context menu is built and when an item is chosen; each
	 * starts as true.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private boolean timeVisible = false;
	/**
	 * A Handler built with no argument uses the looper of the thread that creates the activity, so
	 * the runnables posted to it run on that thread.
	 */
	private final Handler handler = new Handler();
	String trackInfoTitle;

	private String statusText;
	String trackInfoAlbum;
	String trackInfoArtist;
	/**
	 * -1 until onCreate reads it from ThemeHelper; the theme name feeds the fallback share text.
	 */
	int themeId = -1;
	String trackInfoYear;
	/**
	 * Parks a ringtone request while the user is on the write-settings screen or the permission
	 * prompt; -1 means nothing is pending. The type holds the request code 1, 2 or 3, not the
	 * ringtone type that setRingtone receives.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneIndex = -1;
	/**
	 * Inflated once in onCreateDialog(2) and filled by onPrepareDialog each time the dialog is
	 * shown.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched; it is non-null while the progress dialog is pending.
	 * It is saved as a parcelable, so a recreated activity starts the fetch again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata came back empty; isNewInfoUrl compares against it
	 * so that stream is not fetched again. It is volatile, so every thread reads the latest write.
	 */
	volatile String lastBad7Html;

	/**
	 * On connect, takes the service from the binder's serviceReference, refreshes the seek bar and
	 * the blink state, and reconciles the service queue with this playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			audioServiceBound = true;

			updateSeekBar();

			// A paused session of this same playlist makes the current time blink straight away.
			if(isCurrentQueue() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if(playlist != null && audioService != null)
			{
				Playlist queue = audioService.getPlaylist();
				// An empty service queue is filled with this playlist without autoplay. If the
				// queue already matches this playlist, the service's copy replaces the local one,
				// so both refer to one object and its current index, and the adapter is switched
				// to that object.
				if(queue == null || queue.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if(playlist.matches(queue))
					{
						playlist = queue;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(queue);
					}
				}

				// Covers the case where the playlist was ready before the service connected;
				// updateList covers the opposite order.
				if(playOnLoad)
				{
					playTrack(0);
					playOnLoad = false;
				}
			}

			updateModeButtons();
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy
		// nulls it.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			// On connect, asks the cache service to load its saved state from this data file;
			// cacheHandle is cleared again on disconnect.
			cacheService.requestLoad("Audio163040_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheHandle = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				// Each tick applies the current value and then flips it, so the view alternates
				// between visible and invisible; stopBlinking makes it visible again.
				if(timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String analyticsEventName()
	{
		return "Audio" .toLowerCase() + "_event";
	}

	/**
	 * Reads the shuffle mode name saved in the shared AudioActivity preferences, defaulting to
	 * SEQUENTIAL. The playlist and service fallbacks apply only when no preferences object comes
	 * back.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences appPrefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if(appPrefs != null)
		{
			String modeName = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name matches none of the
			// enum's constants.
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Same lookup as loadShuffleMode, for the REPEAT_MODE key, defaulting to OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences appPrefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if(appPrefs != null)
		{
			String modeName = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.repeatMode;
			else if(audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Builds the managed dialogs: id 2 is the track-info dialog and id 3 the spinner shown while
	 * info is fetched; other ids go to the superclass. A managed dialog is built once and reused
	 * until removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId)
	{
		Dialog dialog = null;

		switch(dialogId)
		{
			// track info
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill this view every time dialog 2 is
				// shown.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog by the button or by cancelling resets the
								// flag, so onSaveInstanceState stops recording it as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			// progress while getting the track info
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner cancels the fetch and forgets the item.
						// removeDialog drops the managed instance so it is not restored after
						// recreation.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	/**
	 * Inflates the menu, shows share as an always-visible action or removes it, and keeps or
	 * removes refresh depending on needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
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

		// refreshItem is captured here so startRefreshProgress can expand it; a progress request
		// made before the menu existed is replayed now.
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if(startProgressWhenActionReady)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio163040_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared static checker whether the parent is reachable for the "material" theme.
	 */
	@Override
	protected boolean isParentReachable() {
        return Audio163040.themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen. The grant is read with canWriteSettings rather than
	 * from resultCode; if it is granted, the parked request continues to the storage-permission
	 * step, and otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingRingtoneType != -1 && pendingRingtoneIndex != -1)
					setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneIndex);
			}
			else {
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the music control buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();

			if(id == R.id.play)
			{
				// Play hands this whole playlist to the service and starts it at the playlist's
				// current index, or 0 with no playlist. Nothing happens while audioService is
				// null.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex(): 0);
					startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					Audio163040.analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service plays this same playlist, the service steps back. Otherwise
				// only the local playlist's index moves and the list redraws, and no playback
				// starts. Next below works the same way.
				if(isCurrentQueue())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isCurrentQueue())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Toggles from the saved mode, not from the playlist field, so the icon, the toast
				// and the saved preference stay in agreement.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				switch(repeatMode)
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

					default:
						break;
				}
			}
		}
	}

	/**
	 * Context items carry the track position as their item id and the action as their group id: 1
	 * ringtone, 2 notification, 3 alarm, 4 share, 6 track info, and 11 to 19 cache and playback
	 * actions. Each handled group returns true even when its feature switch is off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		int index = item.getItemId();

		// An item id of -1 skips every group and goes to the superclass.
		if(index != -1)
		{
			int groupId = item.getGroupId();

			switch(groupId)
			{
				// set ringtone
				case 1:
					// Without WRITE_SETTINGS the request is parked and the user is asked to grant
					// it; onActivityResult resumes it. Groups 2 and 3 follow the same path with
					// their own code.
					if(canSetRingtone)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(1, index);
						}
						else
						{
							requestWriteSettings(1, index);
						}
					}
					result = true;
					break;

				// set notification sound
				case 2:
					if(canSetNotification)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(2, index);
						}
						else
						{
							requestWriteSettings(2, index);
						}
					}
					result = true;
					break;

				// set alarm sound
				case 3:
					if(canSetAlarm)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(3, index);
						}
						else
						{
							requestWriteSettings(3, index);
						}
					}
					result = true;
					break;

				// share
				case 4:
				{
					Intent sharingIntent = null;

					if(canShare)
					{
						if(playlist != null)
						{
							AudioItem currentItem = playlist.getItem(index);
							if(currentItem != null)
							{
								// getShareText returns an empty string when the item has neither
								// title nor url, so a generic message with the theme name is used
								// instead.
								String shareActivity = getShareText(currentItem);
								if(shareActivity.length() == 0)
									shareActivity = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));

								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, shareActivity);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(sharingIntent != null)
							startActivity(sharingIntent);
					}

					result = true;
					break;
				}

				// track info
				case 6:
				{
					if(playlist != null)
					{
						AudioItem currentItem = playlist.getItem(index);
						if(currentItem != null)
						{
							currentItem.type.isLiveStream();
							// Stores the item for onPrepareDialog(3), which starts the fetch when
							// the spinner is shown.
							trackInfoItem = currentItem;
							showDialog(3);
						}
					}
					result = true;
					break;
				}

				// download and play
				case 11:
				{
					if(playlist != null)
					{
						AudioItem currentItem = playlist.getItem(index);
						if(currentItem != null)
						{
							// Only cacheable items that are not live streams are downloaded. With
							// the cache service bound it is called directly; otherwise a DOWNLOAD
							// intent starts it, with an AUTOPLAY extra matching the last argument
							// of the direct call.
							if(currentItem.isCacheable() && !currentItem.type.isLiveStream())
							{
								if(cacheService != null)
								{
									cacheService.download(currentItem.url, false, true);
								}
								else
								{
									Intent cacheIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", currentItem.url);
									cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
									startService(cacheIntent);
								}
								Audio163040.analyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					result = true;
					break;
				}

				// download
				case 12:
				{
					if(playlist != null)
					{
						AudioItem currentItem = playlist.getItem(index);
						if(currentItem != null)
						{
							if(currentItem.isCacheable() && !currentItem.type.isLiveStream())
							{
								if(cacheService != null)
								{
									cacheService.download(currentItem.url, false, false);
								}
								else
								{
									Intent cacheIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", currentItem.url);
									cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					result = true;
					break;
				}

				// cancel download
				case 13:
				{
					// Cancelling needs the bound cache service; this group sends no intent.
					if(playlist != null && cacheService != null)
					{
						AudioItem currentItem = playlist.getItem(index);
						if(currentItem != null)
							cacheService.cancelDownload(currentItem.url);
					}

					result = true;
					break;
				}

				case 14:
				{
					playTrack(index);
					Audio163040.analyticsEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				}

				case 15:
				{
					playTrack(index);
					Audio163040.analyticsEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				}

				// pause
				case 16:
				{
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track; otherwise the tap does nothing.
					boolean sameQueue = false;

					if(audioService != null && playlist != null)
						sameQueue = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

					if(sameQueue)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
					}

					result = true;
					break;
				}

				// stop
				case 17:
				{
					boolean sameQueue = false;

					if(audioService != null && playlist != null)
						sameQueue = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

					if(sameQueue)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(playIntent);
					}

					result = true;
					break;
				}

				// reset position
				case 18:
				{
					// For the row now playing, the service seeks to 0 and any cached progress is
					// reset. For any other row, only the cached progress is reset, and that needs
					// the cache service. The list redraws only when something was reset.
					boolean needRefresh = false;

					if(audioService != null && playlist != null)
					{
						boolean sameQueue = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

						if(sameQueue)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(cacheService != null)
								cacheService.setProgress(playlist.getUri(index), 0);
							needRefresh = true;
						}
						else if(cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							needRefresh = true;
						}
					}

					if(needRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}

					result = true;
					break;
				}

				// delete
				case 19:
				{
					// Unlike download, delete does not check whether the item is cacheable or a
					// live stream.
					if(playlist != null)
					{
						AudioItem currentItem = playlist.getItem(index);
						if(currentItem != null)
						{
							if(cacheService != null)
							{
								cacheService.deleteItem(currentItem.url);
							}
							else
							{
								Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", currentItem.url);
								startService(deleteIntent);
							}
						}
					}

					result = true;
					break;
				}
			}
		}

		// Unhandled groups, and items with id -1, are passed to the superclass.
		return result || super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen: inflates the controls stub, wires the buttons, sets up the list and
	 * restores saved state. An expandable playlist is then requested from the playlist manager,
	 * and any other playlist is built at once from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio163040_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own id rather than taking the stub's.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if(controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}

		// These buttons are also looked up lazily by updatePlayPauseButtons, hence the null checks
		// before each lookup.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that the list's size does not depend on its contents, so changes to
		// items need no full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeId == -1)
			themeId = ThemeHelper.getThemeId(this);

		boolean gettingTrackInfo = false;

		if(savedInstanceState != null)
		{
			// An open dialog, or a saved trackInfoItem meaning a fetch was running, sets
			// gettingTrackInfo. The cached playlist is then loaded with an age limit of 0, and
			// onPrepareDialog can rebuild the dialog from the restored strings.
			gettingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setStatusText(statusText);

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingRingtoneIndex = savedInstanceState.getInt("PendingRingtoneIndex", -1);
		}

		playOnLoad = false;
		// When no load is running, an expandable playlist is loaded from the saved copy. Otherwise
		// a load is already under way, and its broadcast will deliver the playlist.
		if(Audio163040_PlaylistManager.isLoading(this) == false)
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio163040_track_types, R.array.Audio163040_track_files);
			if(playlistIsExpandable)
			{
				needRefreshAction = true;
				long maxPlaylistAge = 86400000L;  //24 hours
				// The age limit drops to 0 when the track-info dialog was open or its fetch was
				// running.
				if(showingTrackInfo || gettingTrackInfo)
					maxPlaylistAge = 0;
				loadPlaylist(maxPlaylistAge);
			}
			else
			{
				// Builds the playlist at once from the four parallel resource arrays, with the
				// saved modes and this class name, and shows it.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio163040/playlist_593566_417767_163040";
				Playlist.PlaylistExpander result = playlistExpander.fromResources(this, R.array.Audio163040_track_files, R.array.Audio163040_track_titles, R.array.Audio163040_track_descriptions, R.array.Audio163040_track_types);
				result.source = Playlist.PlaylistSource.AUTOMATIC;
				result.shuffleMode = loadShuffleMode();
				result.repeatMode = loadRepeatMode();
				result.className = getClass().getName();
				playlist = result.build();
				updateList();
			}
		}
		else
		{
			// With a load already running, refresh visibility is worked out again only on a fresh
			// start, since saved state restored it otherwise; the spinner resumes if the manager
			// is expanding.
			if(savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio163040_track_types, R.array.Audio163040_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if(Audio163040_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Rotation is recorded when a default display is available; otherwise it stays -1.
		if(display != null)
			displayRotation = display.getRotation();

		// -1 makes applyControlColor take its colors from the toolbar theme.
		applyControlColor(-1);
	}

	/**
	 * Stops blinking, cancels any metadata fetch and drops the service reference; unbinding itself
	 * happens in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}

		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Refresh saves the list position, then expands the playlist again. goto_current_track always
	 * answers with the no_current_track toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch(item.getItemId())
		{
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				Audio163040.analyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.repeat_mode_off:
				// Repeat items need a playlist before they count as handled. The shuffle items
				// below leave result false, so the superclass still receives them.
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.share:
			{
				// Prefers the service's now-playing text, followed by the url of a remote track.
				// Without a service track it uses the playlist's current item, and if the text is
				// still empty it uses the theme name. For example, text "A" with remote url "u"
				// gives listening_to("A") + " u".
				String shareActivity = "";

				if(audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false)
						shareActivity = getString(R.string.listening_to, trackTitle);

					AudioItem currentTrack = audioService.getCurrentItem();
					if(currentTrack != null && currentTrack.isRemote())
					{
						if(shareActivity.length() > 0)
							shareActivity += " ";
						shareActivity += currentTrack.url;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentTrack = playlist.getCurrentItem();
					shareActivity = getShareText(currentTrack);
				}

				if(shareActivity.length() == 0)
					shareActivity = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareActivity);
				startActivity(sharingIntent);
				result = true;
				break;
			}

			case R.id.stop:
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Writes the list position and playback state before the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs every time a managed dialog is shown. For 2 it copies the stored track-info strings
	 * into the view, hiding each heading, divider and text whose value is empty; for 3 it starts
	 * the fetch that fits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleTextView.setText(trackInfoTitle);
					else
						titleTextView.setText(getString(R.string.track_has_no_title));
				}

				View metadataLayout = trackInfoView.findViewById(R.id.artist_heading);
				View metadataLine = trackInfoView.findViewById(R.id.artist_line);
				TextView metadataTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(metadataLayout != null)
						metadataLayout.setVisibility(View.VISIBLE);
					if(metadataLine != null)
						metadataLine.setVisibility(View.VISIBLE);
					if(metadataTextView != null)
					{
						metadataTextView.setText(trackInfoArtist);
						metadataTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(metadataLayout != null)
						metadataLayout.setVisibility(View.GONE);
					if(metadataLine != null)
						metadataLine.setVisibility(View.GONE);
					if(metadataTextView != null)
						metadataTextView.setVisibility(View.GONE);
				}

				metadataLayout = trackInfoView.findViewById(R.id.album_heading);
				metadataLine = trackInfoView.findViewById(R.id.album_line);
				metadataTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(metadataLayout != null)
						metadataLayout.setVisibility(View.VISIBLE);
					if(metadataLine != null)
						metadataLine.setVisibility(View.VISIBLE);
					if(metadataTextView != null)
					{
						metadataTextView.setText(trackInfoAlbum);
						metadataTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(metadataLayout != null)
						metadataLayout.setVisibility(View.GONE);
					if(metadataLine != null)
						metadataLine.setVisibility(View.GONE);
					if(metadataTextView != null)
						metadataTextView.setVisibility(View.GONE);
				}

				metadataLayout = trackInfoView.findViewById(R.id.year_heading);
				metadataLine = trackInfoView.findViewById(R.id.year_line);
				metadataTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(metadataLayout != null)
						metadataLayout.setVisibility(View.VISIBLE);
					if(metadataLine != null)
						metadataLine.setVisibility(View.VISIBLE);
					if(metadataTextView != null)
					{
						metadataTextView.setText(trackInfoYear);
						metadataTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(metadataLayout != null)
						metadataLayout.setVisibility(View.GONE);
					if(metadataLine != null)
						metadataLine.setVisibility(View.GONE);
					if(metadataTextView != null)
						metadataTextView.setVisibility(View.GONE);
				}

				metadataLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
				metadataLine = trackInfoView.findViewById(R.id.shoutcast_line);
				metadataTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(metadataLayout != null)
						metadataLayout.setVisibility(View.VISIBLE);
					if(metadataLine != null)
						metadataLine.setVisibility(View.VISIBLE);
					if(metadataTextView != null)
					{
						metadataTextView.setText(trackInfoShoutcast);
						metadataTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(metadataLayout != null)
						metadataLayout.setVisibility(View.GONE);
					if(metadataLine != null)
						metadataLine.setVisibility(View.GONE);
					if(metadataTextView != null)
						metadataTextView.setVisibility(View.GONE);
				}

				metadataLayout = trackInfoView.findViewById(R.id.description_heading);
				metadataLine = trackInfoView.findViewById(R.id.description_line);
				metadataTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(metadataLayout != null)
						metadataLayout.setVisibility(View.VISIBLE);
					if(metadataLine != null)
						metadataLine.setVisibility(View.VISIBLE);
					if(metadataTextView != null)
					{
						metadataTextView.setText(trackInfoDescription);
						metadataTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// The scroll is posted so it runs after the new description has been
							// laid out; called right away, it would measure the old content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(metadataLayout != null)
						metadataLayout.setVisibility(View.GONE);
					if(metadataLine != null)
						metadataLine.setVisibility(View.GONE);
					if(metadataTextView != null)
						metadataTextView.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			// Live streams use MetadataFetchTask unless the same URL already came back empty, in
			// which case the dialog shows with empty metadata at once. Assets use
			// AssetMetadataTask and other files RemoteMetadataTask.
			final AudioItem currentItem = trackInfoItem;
			if(currentItem != null)
			{
				if(currentItem.type.isLiveStream())
				{
					String trackAddress = currentItem.url;
					if(isNewInfoUrl(trackAddress) == false)
					{
						showTrackInfo(currentItem, TrackMetadata.empty());
					}
					else
					{
						trackInfoItem = currentItem;
						MetadataFetchTask.DownloadListener metadataCallback = new MetadataFetchTask.DownloadListener()
						{
							@Override
							public void onMetadataLoaded(TrackMetadata metadata)
							{
								showTrackInfo(currentItem, metadata);
							}
						};

						MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{ currentItem.url });
					}
				}
				else
				{
					trackInfoItem = currentItem;
					TrackInfoListener metadataCallback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// The file's tags are not shown: the dialog gets no stream metadata.
							showTrackInfo(currentItem, TrackMetadata.empty());
						}
					};

					if(currentItem.isAsset())
					{
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataCallback);
						trackInfoTask = assetMetadataTask;
						try
						{
							String assetPath = currentItem.url;
							// Asset paths are prefixed with the playlist folder when one is set;
							// for example, folder "audio" and url "a.mp3" open "audio/a.mp3".
							String folder = (playlist != null)? playlist.folder : null;
							if(folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;

							assetMetadataTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
						}
						catch(IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(currentItem, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteMetadataTask metadataTask = new RemoteMetadataTask(metadataCallback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{ currentItem.url });
					}
				}
			}
			else
			{
				// With no item, for example after the fetch was cancelled, the spinner is removed
				// in a posted step once this preparation has finished.
				if(handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; repeat defaults to
	 * the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				MenuItem modeItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(modeItem != null)
					modeItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int itemToCheck = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case OFF:
						itemToCheck = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemToCheck = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemToCheck = R.id.repeat_mode_all;
						break;
				}

				MenuItem modeItem = subMenu.findItem(itemToCheck);
				if(modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the parked type 1, 2 or 3 that setRingtoneWithPermission passes on. A
	 * grant maps it to ringtone types 1, 2 and 4 and uses the parked index, which survives
	 * recreation in the saved state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtoneIndex, 1);
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtoneIndex, 2);
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtoneIndex, 4);
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The parked request is cleared whatever the result, including for codes handed to the
		// superclass.
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * On return to an expandable playlist, the ad is refreshed. The manager's EXPANDED status
	 * triggers a fresh expand, SAVED reloads the saved copy with the 24-hour limit, and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistIsExpandable == true)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio163040_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
			{
				long maxPlaylistAge = 86400000L;  //24 hours
				loadPlaylist(maxPlaylistAge);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info strings, the pending fetch item and the parked ringtone request so
	 * onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if(trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read and stored only while the dialog is open; otherwise the key is
		// absent and onCreate restores 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View layout = trackInfoView.findViewById(R.id.scrollview);
			if(layout != null)
			{
				trackInfoScrollY = layout.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);
		savedInstanceState.putInt("PendingRingtoneIndex", pendingRingtoneIndex);
	}

	/**
	 * Reads the play mode, binds the audio service, registers the receivers and refreshes the seek
	 * bar. Each step is skipped when it is already done, so repeated calls add nothing twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playMode = PodcastPreferences.getPlayMode(this);

		// bindService does not deliver the START action to onStartCommand; the intent only picks
		// the service and reaches its onBind.
		if(audioServiceBound == false && bindingAudioService == false)
		{
			bindingAudioService = true;
			Intent startIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerAppReceiver(audioServiceReceiver, filter);
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				registerAppReceiver(setRingtoneReceiver, filter);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				registerAppReceiver(playlistManagerReceiver, filter);
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache scan,
	 * unbinds the service, unregisters the receivers and stops the refresh spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// savePlaylist hands over the current playlist through the manager's static slot.
		if(playlistIsExpandable == true && Audio163040_PlaylistManager.isSaving(this) == false)
			savePlaylist();

		if(cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		if(audioServiceBound == true || bindingAudioService == true)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingAudioService = false;
		}

		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing trackTitleView makes the next updateSeekBar rewrite the status text; clearing
		// seekBar ends the progressUpdater chain at its next tick.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True for any non-null URL other than the last stream whose metadata came back empty; null
	 * gives false.
	 */
	private boolean isNewInfoUrl(String infoUrl) {
		boolean result = false;

		if(infoUrl != null && infoUrl.equals(lastBad7Html) == false)
			result = true;

		return result;
	}

	/**
	 * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if(position >= 0)
		{
			playTrack(position);
			Audio163040.analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds entries only for a valid position. The track-info entry needs a non-null item, and the
	 * ringtone entry also needs telephony. Each entry carries the position as its id and the
	 * action as its group, read back by onContextItemSelected.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem currentItem = playlist.getItem(position);
			if(currentItem != null)
			{
				menu.setHeaderTitle(currentItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// hasTelephony is checked again in setRingtone, but only for type 1.
			if(canSetRingtone && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if(canSetNotification)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if(canSetAlarm)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if(canShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; cancelling
	 * calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one shown; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON copy no older than maxAge milliseconds. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.action.LOAD", null, this, Audio163040_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163040_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Publishes a playlist with this id, the saved modes and the class name through the manager's
	 * static slot. It then asks the manager to expand the resource arrays into it and save the
	 * result; PLAYLIST_EXPANDED later returns it through the same slot.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163040_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio163040/playlist_593566_417767_163040";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = loadShuffleMode();
		playlistExpander.repeatMode = loadRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio163040_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163040_track_files);
		expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163040_track_titles);
		expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163040_track_descriptions);
		expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163040_track_types);
		expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163040_playlist.json");
		expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * The playlist goes to the manager through its static slot, not the intent, and the slot is
	 * set before the service is started.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.action.SAVE", null, this, Audio163040_PlaylistManager.class);
		saveIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163040_playlist.json");
		Audio163040_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the saved first row, which defaults to 0.
	 */
	private void updateList()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163040));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				int scrollPosition = prefs.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(scrollPosition);
			}

			// Autoplay on load starts track 0 only when the service is stopped, or when it is
			// paused on a different queue.
			if(playOnLoad && playlist != null && audioService != null)
			{
				boolean sameQueue = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && sameQueue == false))
					playTrack(0);
				playOnLoad = false;
			}
		}
	}

	/**
	 * False whenever the service or the playlist is null; otherwise Playlist.matches decides.
	 */
	private boolean isCurrentQueue()
	{
		return(audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Moves the playlist to index and, if the adapter has an item there, hands the whole playlist
	 * to the service and starts it at that index. Without an adapter item or a service, only the
	 * index moves.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentItem = null;
		if(adapter != null)
			currentItem = adapter.getItem(index);

		if(currentItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Clearing trackTitleView makes updateSeekBar rewrite the status text for the new
			// track. When not yet bound, binding with the same intent lets onServiceConnected
			// refresh the view.
			trackTitleView = null;
			if(audioServiceBound == false)
			{
				bindingAudioService = true;
				bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index
	 * when a playlist exists, in the activity's own preferences.
	 */
	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0
			// is saved instead.
			if(firstItemIndex == -1)
				firstItemIndex = 0;

			SharedPreferences lastIndexPrefs = getPreferences(MODE_PRIVATE);
			if(lastIndexPrefs != null)
			{
				SharedPreferences.Editor editor = lastIndexPrefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstItemIndex);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks up the seek bar again on every call, since onStop nulls it. The bar is enabled only
	 * while the service plays this playlist; otherwise it is disabled and left as it is.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// Max is the service's duration and progress its position, both in the unit
			// TimeFormatter formats; a value of -1 shows 0:00.
			if(audioService != null && isCurrentQueue())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if(trackTitleView == null)
						setStatusText(audioService.getNowPlayingText());

					int seekPosition = audioService.getPosition();
					if(seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					seekPosition = audioService.getDuration();
					if(seekPosition != -1)
						setTotalTime(TimeFormatter.format(seekPosition));
					else
						setTotalTime("0:00");

					// Starts the once-a-second refresh while playing; progressUpdater keeps
					// posting itself only while playback continues.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// A new listener is set on every call. User drags seek the service only while it
				// plays this playlist, but the time label follows the drag whenever the service
				// exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser)
						{
							if(audioService != null)
							{
								if(isCurrentQueue())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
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
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	// Refreshes the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					// The chain ends on its own once playback stops, or when seekBar or
					// audioService is null at a tick.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * SEQUENTIAL resets the icon and tints it with the inactive indicator color; SHUFFLE keeps the
	 * current icon and tints it with the active control color.
	 */
	private void updateShuffleButton(final Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service queue, shuffling each when the mode
	 * is SHUFFLE. It then updates the icon, saves the mode with commit and shows the optional
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String linkText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist queue = null;

		if(audioService != null)
			queue = audioService.getPlaylist();

		// The queue is not shuffled again when it already has the same order as the freshly
		// shuffled playlist, for example when both fields refer to one object.
		if(queue != null)
		{
			queue.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean samePlaylist = false;

				if(playlist != null)
					samePlaylist = queue.hasSameOrder(playlist);

				if(samePlaylist == false)
					queue.shuffle();
			}
		}

		updateShuffleButton(shuffleMode);

		SharedPreferences appPrefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if(appPrefs != null)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(linkText != null && linkText.length() > 0)
			showToast(linkText);
	}

	/**
	 * OFF shows the plain icon in the inactive color. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active control color.
	 */
	private void updateRepeatButton(final Playlist.RepeatMode repeatMode)
	{
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatImageView != null)
		{
			switch(repeatMode)
			{
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through setRepeatMode rather than by writing to its queue; the
	 * local playlist, the icon and the saved preference follow.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String linkText)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);

		if(playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatButton(repeatMode);

		SharedPreferences appPrefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if(appPrefs != null)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(linkText != null && linkText.length() > 0)
			showToast(linkText);
	}

	/**
	 * Both icons are refreshed from the saved preferences, not from the playlist fields.
	 */
	private void updateModeButtons()
	{
		updateShuffleButton(loadShuffleMode());
		updateRepeatButton(loadRepeatMode());
	}

	private void setCurrentTime(String timeText)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTime(String timeText)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState keeps it for
	 * the next onCreate.
	 */
	private void setStatusText(String titleText)
	{
		statusText = titleText;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(titleText);
	}

	private void resetProgress()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void startBlinking()
	{
		if(blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Does nothing until currentTimeView has been looked up. The view is made visible again
	 * because a tick may have left it hidden.
	 */
	private void stopBlinking()
	{
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows exactly one of the two buttons. Pause shows only when asked for and when the service
	 * plays this playlist; in every other case play shows.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		if(isCurrentQueue() == false)
			showPause = false;

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Before API 23 no runtime grant exists for system settings, so the result is true; from API
	 * 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(Settings.System.canWrite(this) == false)
				result = false;
		}

		return result;
	}

	/**
	 * False only when a TelephonyManager is returned and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}

		return result;
	}

	/**
	 * False when the cache service is not bound or the url is null or empty; otherwise it checks
	 * that a file exists at the cache service's path for the url.
	 */
	private boolean isCachedFilePresent(String url)
	{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Parks the request and asks for confirmation. Confirming opens the system write-settings page
	 * for this package, and onActivityResult resumes with REQUEST_CODE_WRITE_SETTINGS; the
	 * negative button or cancelling drops the request.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingRingtoneType = type;
		pendingRingtoneIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
							startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingRingtoneIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingRingtoneIndex = -1;
				}
			});
	}

	/**
	 * Second gate: writing to external storage. If that permission is missing, it requests it with
	 * the type as request code, showing a rationale dialog first when the system asks for one. If
	 * it is already granted, setRingtone runs straight away.
	 */
	private void setRingtoneWithPermission(int type, int index)
	{
		pendingRingtoneType = type;
		pendingRingtoneIndex = index;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRingtoneType is read when the button is tapped and
									// still holds the type parked above, so
									// onRequestPermissionsResult receives the same code.
									ActivityCompat.requestPermissions(Audio163040.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingRingtoneIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingRingtoneIndex = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
		}
		else
		{
			// request codes 1..3 map to ringtone types 1, 2 and 4
			switch(type)
			{
				case 1:
					setRingtone(index, 1);
					break;

				case 2:
					setRingtone(index, 2);
					break;

				case 3:
					setRingtone(index, 4);
					break;

				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused with
	 * a toast, and type 1 also needs telephony. Accepted items go to SetRingtoneService together
	 * with the playlist folder.
	 */
	private void setRingtone(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(playlist != null)
			{
				AudioItem currentItem = null;

				if(playlist.isValidIndex(index))
					currentItem = playlist.getItem(index);

				if(currentItem != null)
				{
					// Callers only pass 1, 2 or 4, the only types ringtoneTypeName accepts for
					// these messages.
					if(currentItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if(hasTelephony() || (type != 1))
					{
						Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
						ringtoneServiceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", currentItem);
						ringtoneServiceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneServiceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneServiceIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the refresh action as expanded progress if the menu item exists; otherwise the request
	 * is recorded, and onCreateOptionsMenu replays it.
	 */
	private void startRefreshProgress()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		}
		else
			startProgressWhenActionReady = true;
	}

	private void stopRefreshProgress()
	{
		if(refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenActionReady = false;
	}

	/**
	 * Any type other than 1, 2 or 4 throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		String result = "";
		switch(type)
		{
			case 1:
				result = getString(R.string.ringtone);
				break;

			case 2:
				result = getString(R.string.notification_sound);
				break;

			case 4:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Builds "title (artist, album, year)", listing only the parts that are non-empty, and adds
	 * the URL for remote items. A non-empty result is wrapped in the listening_to string. For
	 * example, title "Track 1" with album "Album" gives "Track 1 (Album)". A null item gives an
	 * empty string.
	 */
	private String getShareText(AudioItem currentItem)
	{
		String result = "";

		if(currentItem != null)
		{
			String rawTitle = currentItem.title;
			if(rawTitle != null && rawTitle.length() > 0)
			{
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if(hasArtist || hasAlbum || hasYear)
				{
					rawTitle += " (";
					if(hasArtist)
					{
						rawTitle += artist;
						if(hasAlbum)
							rawTitle += ", " + album;
						if(hasYear)
							rawTitle += ", " + year;
					}
					else if(hasAlbum)
					{
						rawTitle += album;
						if(hasYear)
							rawTitle += ", " + year;
					}
					else if(hasYear)
						rawTitle += year;
					rawTitle += ")";
				}

				if(currentItem.isRemote())
				{
					if(rawTitle.length() > 0)
						rawTitle += " ";
					rawTitle += currentItem.url;
				}
			}
			else
			{
				// With no title the text is just the url, or empty when that is missing too; for
				// example, url "u" gives listening_to("u").
				String url = currentItem.url;
				if(url != null && url.length() > 0)
					rawTitle = currentItem.url;
				else
					rawTitle = "";
			}
			result = rawTitle;
		}

		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Fills the fields that onPrepareDialog(2) shows. Metadata that is null or the shared empty
	 * instance, compared by reference, gives only the item's title, a blank status block and the
	 * description.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		if(metadata != null && metadata != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A song title is placed after a blank line; for example, item "Radio" playing "Song"
			// gives "Radio", two line separators, then "Song".
			if(metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;

			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the fetch callbacks. It clears the task state at once and posts the dialog
	 * changes to the handler, so they run on the handler's thread whatever thread calls it.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// An empty result for a live stream records its URL, so isNewInfoUrl skips
					// fetching that stream again.
					if(item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()))
					{
						lastBad7Html = item.url;
					}
				}
			});
		}
	}

	// Hands the freshly loaded playlist to the audio service, keeping its current track
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist queue = audioService.getPlaylist();
			if(queue != null)
			{
				// A queue equal to the old local playlist is replaced straight away. Any other
				// queue is replaced only if it matches the new list, and its current track is
				// carried over first; otherwise the method returns and leaves the service
				// untouched.
				if(queue.equals(playlist) == false)
				{
					if(queue.matches(newPlaylist) == false)
						return;

					// When the service's own index no longer points at the item it is playing, the
					// current item is found in the new list by identity first and then by URL. If
					// neither matches, the index stays -1 and isValidIndex leaves the new list's index
					// alone.
					int playIndex = queue.getCurrentIndex();
					if(playIndex == -1 || !AudioItem.areSame(queue.getItem(playIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if(currentTrack != null)
						{
							playIndex = newPlaylist.indexOf(currentTrack);
							if(playIndex == -1)
								playIndex = newPlaylist.indexOfUri(currentTrack.url);
						}
						else
							playIndex = -1;
					}
					if(newPlaylist.isValidIndex(playIndex))
						newPlaylist.setCurrentIndex(playIndex);
				}
				// The new list takes over the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// With no queue at all, the new list is installed without any state copied.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * A color of -1 means deriving it from the toolbar theme's primary color; if the theme
	 * attribute is missing, controlColor keeps its previous value. indicatorColor is the theme's
	 * inactive variant of controlColor, or controlColor itself when there is no toolbar theme.
	 */
	private void applyControlColor(int color)
	{
		if(color == -1)
		{
			int swatchId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(swatchId != 0)
			{
				Context toolbarStyle = ThemeUtils.getThemedContext(this, swatchId);
				controlColor = ThemeUtils.getPrimaryColor(toolbarStyle);
			}
		}
		else
		{
			controlColor = color;
		}

		indicatorColor = controlColor;

		int swatchId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(swatchId != 0)
		{
			Context toolbarStyle = ThemeUtils.getThemedContext(this, swatchId);
			indicatorColor = ThemeUtils.getInactiveColor(toolbarStyle, controlColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(controlColor);

		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(controlColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(controlColor);
	}

	/**
	 * A color other than -1 paints the controls background. The swatch goes to applyControlColor,
	 * so a swatch of -1 makes it derive the colors from the theme again.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int swatch)
	{
		if(color != -1)
		{
			controlsBackgroundColor = color;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(controlsBackgroundColor);
		}

		applyControlColor(swatch);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless this playlist is the service's queue, so playback
			// of another queue leaves this screen alone.
			if(isCurrentQueue())
			{
				if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch(state)
					{
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							// A stop clears the status text unless it already shows no_track.
							if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
								setStatusText("");
							break;

						case Preparing:
							if(audioService != null)
								setStatusText(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if(seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						default:
							break;
					}
					// Each state change redraws the rows so they can show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String titleText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, a non-empty title
					// is blanked unless the status already shows no_track.
					if(titleText == null || titleText.length() == 0)
						titleText = getString(R.string.no_track);
					else if(audioService != null)
					{
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if(state == AudioService.PlaybackState.Stopped)
						{
							if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
								titleText = "";
						}
					}
					setStatusText(titleText);
				}
				else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					if(errorMessage != null)
						setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Takes playlist manager results: a loaded or expanded playlist replaces the local one and is
	 * pushed to the service; a missing saved copy triggers an expand; an expand error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String serviceAction = intent.getAction();
			if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(serviceAction))
			{
				// sameQueue is computed before the local playlist is replaced, so it compares the
				// service queue with the old playlist; a service with no queue counts as the same.
				boolean sameQueue = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio163040_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					updateList();
					updateModeButtons();
					// The loaded list is saved again through the manager's static slot.
					savePlaylist();

					if(sameQueue)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if(audioService != null)
					{
						if(isCurrentQueue() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							startBlinking();
					}
				}
			}
			else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(serviceAction))
			{
				// With no usable saved copy, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(serviceAction))
			{
				// Same steps as for a loaded playlist, except that nothing is saved here, since
				// the expand request already asked the manager to save afterwards.
				boolean sameQueue = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio163040_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					updateList();
					updateModeButtons();

					if(sameQueue)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			}
			else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(serviceAction))
			{
			}
			else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163040.PlaylistManager.broadcast.ERROR".equals(serviceAction))
			{
				// Only ERROR_EXPANDING has an effect, stopping the spinner; valueOf throws if the
				// name matches no PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String serviceAction = intent.getAction();
			if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(serviceAction))
			{
			}
			else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(serviceAction))
			{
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
	 * Background pass that brings cache entries in line with the playlist and the service,
	 * returning whether any entry changed. onPostExecute then redraws the list unless the task was
	 * cancelled.
	 */
	final class CacheStateTask extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * Must be assigned before execute, since every step reads the activity's playlist and
		 * services from the background thread.
		 */
		Audio163040 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean changed = false;

			// Nothing is checked without both a playlist and the cache service; the result is then
			// false.
			if(activity.playlist != null && activity.cacheService != null)
			{
				boolean cleanupEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean sameQueue = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another queue, each item is compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentTrack = null;
					if(sameQueue)
						currentTrack = activity.audioService.getCurrentItem();
					else
						currentTrack = AudioItem.empty();

					int count = activity.playlist.size();
					for(int i = 0; i < count; i++)
					{
						if(isCancelled() == true)
							break;

						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String url = item.url;
							boolean isCurrentTrack = item.matches(currentTrack);

							if(activity.cacheService.contains(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded entry whose file is not confirmed present is marked
								// as not downloaded; the file is looked for only when
								// CacheSettings.isCacheEnabled returns true.
								if(cacheItem.downloaded)
								{
									boolean exists = false;

									if(cleanupEnabled)
										exists = activity.isCachedFilePresent(url);
									if(exists == false)
									{
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued cacheable non-live items start
								// downloading. A PLAYING or STREAMING status on a row that is not
								// the service's current track is set to STOPPED.
								if(downloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(item.isCacheable() && item.type.isLiveStream() == false)
									{
										activity.cacheService.download(item.url, false, false);
									}
								}
								else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if(sameQueue == false || isCurrentTrack == false)
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track gets STREAMING or PLAYING while playing,
							// or PAUSED while paused, each counting as a change.
							if(sameQueue && isCurrentTrack)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded-file check runs.
					int count = activity.playlist.size();
					for(int i = 0; i < count; i++)
					{
						if(isCancelled() == true)
							break;

						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String url = item.url;
							if(activity.cacheService.contains(url))
							{
								CacheItem cacheItem = null;
								cacheItem = activity.cacheService.getItem(url);
								if(cacheItem.downloaded)
								{
									boolean exists = false;

									if(cleanupEnabled)
										exists = activity.isCachedFilePresent(url);
									if(exists == false)
									{
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * A cancelled task or a pass with no changes leaves the list as it is.
		 */
		@Override
		protected void onPostExecute(Boolean changed)
		{
			if(isCancelled() == false && changed)
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
