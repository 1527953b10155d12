/*
 * Shows one fixed audio playlist as a scrollable list with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback by sending start intents to a bound AudioService.
 * The playlist is either built directly from resource arrays or, when it can be expanded, loaded
 * and expanded by the Audio133008_PlaylistManager service, which hands results back through its
 * static current-playlist slot and announces them with broadcasts. AudioServiceReceiver mirrors
 * playback broadcasts into the controls, but only while the service plays this activity's
 * playlist. Binding and all receivers are set up in onStart and released in onStop. Shuffle and
 * repeat modes persist in shared preferences, which every reader treats as the source of truth.
 * The context menu adds ringtone setting through a permission chain, sharing, a track info dialog
 * and cache actions.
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

public class Audio133008 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Receives cache service broadcasts but does nothing with them: its onReceive body is empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies AudioService broadcasts to the transport controls, seek bar and title. Every action
	 * sits behind isPlayingCurrentPlaylist, so broadcasts about a different playlist leave this
	 * screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Without this guard a second audio screen playing its own list would move this
			// screen's seek bar and title too.
			if (isPlayingCurrentPlaylist()) {
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant and NullPointerException when the STATE extra is
					// missing, so the sender must always include a valid state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					String errorMessage = "";
					switch (state) {
						// A new track is being prepared: the title comes from the service, the
						// pause button shows, and the time display is reset to 0:00 before any
						// position broadcasts arrive.
						case Preparing:
							if (audioService != null) {
								final String title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}
							updatePlayPauseButtons(true);
							// The blink timer may have left the current time label INVISIBLE
							// mid-cycle, so stopping it alone is not enough; the label is forced
							// visible again.
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(TextView.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(TextView.VISIBLE);
							}
							break;
						// Pausing starts the blink cycle on the current time label; Playing,
						// Preparing and Stopped stop it and restore visibility.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Stopped:
							// onStop nulls seekBar, so a Stopped broadcast arriving before
							// updateSeekBar runs again looks the view up once more instead of
							// skipping the reset.
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(TextView.VISIBLE);
							}
							// The title is cleared only when it shows something other than the
							// no_track text, so a "no track" message survives a stop while a
							// finished track's title does not.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								errorMessage = "";
								setTrackTitle(errorMessage);
							}
							break;
						default:
							break;
					}
					// Rows draw their own play state from the playlist, so every state change
					// redraws the list to move the playing marker.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is in the same units as the seek bar maximum, which
						// updateSeekBar takes from audioService.getDuration, so it can be applied
						// directly.
						int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// A missing or empty text shows the no_track string; a non-empty text while
					// stopped blanks the title, unless the title currently reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
					// Errors reuse the title line rather than a toast; a missing message leaves
					// the current title in place.
					String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist, NOT_LOADED falls back to expanding from resources, and ERROR with ERROR_EXPANDING
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, so it compares the service
				// against the old list: true only when a service exists and holds no playlist or
				// one that matches ours.
				final boolean playTrack = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) ? true : false;

				// Modes are read from preferences before the swap so the loaded list takes the
				// user's stored shuffle and repeat settings instead of whatever it carried when it
				// was saved.
				Playlist.RepeatMode saveRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savePlaylistMode = getShuffleMode();

				Playlist currentPlaylist = Audio133008_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = savePlaylistMode;

					// Syncing first lets the new list take over the service's current track index
					// and playback state before the adapter redraws it.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the list back with the merged modes, so the next load starts from
					// them.
					sendSaveRequest();

					if (playTrack) {
						// playTrack can only be true when audioService was non-null, so this
						// dereference is covered by the check made above.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					// If the service was already paused on this list when it arrived, the blinking
					// that Paused broadcasts normally start is resumed here.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays;
				// expandPlaylist also shows the refresh spinner.
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that no save request is sent, because
				// expandPlaylist already asks the manager to save after expanding.
				final boolean playTrack = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) ? true : false;

				Playlist.RepeatMode saveRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savePlaylistMode = getShuffleMode();

				Playlist currentPlaylist = Audio133008_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = savePlaylistMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playTrack) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hidden even when no playlist came back, so the spinner never stays up after an
				// EXPANDED broadcast.
				hideRefreshItem();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts, but both branches are
	 * empty, so results only come from the toasts in setAsSound.
	 */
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
	 * Background pass over the playlist that reconciles cache entries with files on disk and with
	 * what the service is playing, then redraws the list on the UI thread if any entry changed.
	 * The activity field has to be assigned before execute, since doInBackground reads everything
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio133008 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When isCacheEnabled is false, fileExists below is always false, so each entry
				// marked downloaded is flipped to not downloaded; for example a downloaded item
				// with the cache off ends up with setDownloaded(key, false).
				boolean isCleanupEnabled = CacheSettings.isCacheEnabled();
				boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				// With a bound audio service the pass also fixes PLAYING, STREAMING and PAUSED
				// marks; without one (else branch) only the downloaded flags are checked.
				if (activity.audioService != null) {
					// When the service plays another list, no item can be current here, so
					// AudioItem.empty() is compared against instead.
					boolean playingSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					int audioItemCount;

					if (playingSamePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					audioItemCount = activity.playlist.size();

					for (int i = 0; i < audioItemCount; i++) {
						// Cancellation is checked once per item, so onStop's cancel(true) ends the
						// pass at the next item boundary.
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String cacheKey = audioItem.url;
							boolean isCurrentItem = audioItem.matches(currentItem);

							// Items the cache has never seen are skipped for the file and state
							// checks, but the current item can still get a playback status below.
							if (activity.audioCacheService.contains(cacheKey)) {
								CacheItem audioCacheItem = activity.audioCacheService.getItem(cacheKey);
								if (audioCacheItem.downloaded) {
									boolean fileExists = (isCleanupEnabled && (activity.audioCacheService != null) && cacheKey != null && cacheKey.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheKey)).exists());
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(cacheKey, false);
										modified = true;
									}
								}

								CacheItem.CacheState state = audioCacheItem.state;
								// Queued entries are started only when auto download is on and
								// only for cacheable, non-live items; the two false flags are
								// passed unchanged to download.
								if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.url, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingSamePlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other state leaves the entry
							// as it was.
							if (playingSamePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					int audioItemCount = activity.playlist.size();

					for (int i = 0; i < audioItemCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String cacheKey = audioItem.url;

							if (activity.audioCacheService.contains(cacheKey)) {
								CacheItem audioCacheItem = activity.audioCacheService.getItem(cacheKey);
								if (audioCacheItem.downloaded) {
									boolean fileExists = (isCleanupEnabled && activity.audioCacheService != null && cacheKey != null && cacheKey.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheKey)).exists());
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(cacheKey, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			// The boxed result travels through the raw AsyncTask as an Object and is cast back in
			// onPostExecute.
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object taskResult) {
			Boolean result = (Boolean) taskResult;
			// No redraw when the task was cancelled or nothing changed, so an idle pass costs no
			// list rebuild.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text for a track. Example: title "Al-Fatihah", artist "Reciter" and an
	 * empty album give "Al-Fatihah (Reciter)", plus " " and the uri when showUri() is true, all
	 * wrapped in the listening_to string. An empty label is returned as is.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackLabel = "";
		if (audioItem != null) {
			trackLabel = audioItem.title;
			// An untitled item falls back to its url, and that url-only label skips the artist
			// block and the remote suffix below.
			if (trackLabel == null || trackLabel.length() <= 0) {
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					trackLabel = audioItem.url;
				} else {
					trackLabel = "";
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only present fields go in the parentheses, comma separated; for example no
				// artist, album "A" and year "2000" give "Title (A, 2000)", and with none of the
				// three no parentheses are added.
				if (hasArtist || hasAlbum || hasYear) {
					trackLabel += " (";

					if (hasArtist) {
						trackLabel += artist;

						if (hasAlbum) {
							trackLabel += ", " + album;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasAlbum) {
						trackLabel += album;

						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasYear) {
						trackLabel += year;
					}
					trackLabel += ")";
				}

				// Remote items get their url appended after a space so the shared text carries a
				// playable link.
				if (audioItem.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += audioItem.url;
				}
			}
		}

		// Returning "" instead of an empty listening_to text lets both share paths detect the
		// empty case and substitute the theme name.
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}

	/**
	 * Second step of the ringtone chain after write-settings access. The code and row index are
	 * stored first because the rationale dialog and the system permission prompt report back later
	 * through callbacks. If storage access is already granted, setAsSound runs at once and the
	 * pending values are cleared.
	 */
	private void requestStoragePermission(int permissionCode, int index) {
		pendingRequestCode = permissionCode;
		pendingPosition = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, so the answer reaches
								// onRequestPermissionsResult under the same code and picks the
								// matching sound type.
								ActivityCompat
									.requestPermissions(Audio133008.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining the rationale, or any button other than OK, drops the
								// pending request so a later result cannot act on a stale row.
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, dialogListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
			}
		} else {
			// Request codes map to sound types 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2)
			// and 3 to TYPE_ALARM (4); any other code does nothing but still clears the pending
			// values.
			switch (permissionCode) {
				case PERMISSION_REQUEST_RINGTONE:
					setAsSound(pendingPosition, TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setAsSound(pendingPosition, TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setAsSound(pendingPosition, TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved json playlist, passing maxAgeMillis
	 * through unchanged; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void startLoadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.action.LOAD", null, this, Audio133008_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio133008_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from the metadata task listeners when a fetch ends. It clears the in-flight markers
	 * at once, so a state save from now on no longer records a pending fetch, then posts the
	 * dialog work to handler, which was created with the activity.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		gettingTrackInfo = null;
		trackInfoTask = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					// Metadata counts only when it is non-null and not the TrackMetadata.empty()
					// value; then the song title is added below the item title after a blank line
					// and the trackInfoShoutcast text lists online state, listeners, peak, maximum
					// and bitrate on separate lines.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared every time, so onPrepareDialog hides
					// those three sections for every track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// The description starts scrolled to the top; only a restored instance state
					// sets a different offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog creates the dialog once through onCreateDialog and fills it
					// through onPrepareDialog each time it is shown, which reads the fields set
					// above.
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
	 * persists the mode and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The local list is reshuffled on every switch to SHUFFLE, so toggling shuffle off
				// and on gives a new order.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled separately only when it does not match the local
				// one; a matching list is left to the shuffle done above.
				if (playlist == null || !servicePlaylist.matches(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored under PREF_PLAYLIST_MODE in the PREFS_NAME file, which getShuffleMode reads back;
		// callers rely on that read rather than on the playlist fields.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL and any other value show the shuffle icon in the dim color; SHUFFLE only changes
	 * the tint to the active color and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active color
	 * and ALL_TRACKS the plain icon in the active color; the second color filter on ALL_TRACKS
	 * replaces the first.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sends the repeat mode to the service and the local list, updates the indicator and stores
	 * the mode under PREF_REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument, while back
	 * or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * The pause button shows only when isPlaying is true and the service plays this playlist;
	 * otherwise the play button shows, so exactly one of the two is visible. Both views are found
	 * lazily because onStop does not clear them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = false;
		if (isPlaying && isPlayingCurrentPlaylist()) {
			showPause = true;
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(ImageButton.GONE);
			} else {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			} else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	/**
	 * True for a non-null url that differs from lastBadHtml, the last live stream url whose fetch
	 * returned no metadata; for example after a failed fetch for url U, isNewHtml(U) is false
	 * until another fetch succeeds and resets lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * First step of the ringtone chain on devices without write-settings access: OK opens the
	 * system screen for this package, whose result comes back to onActivityResult under
	 * PERMISSION_REQUEST_WRITE_SYSTEM_SETTINGS, while the stored code and row let that handler
	 * continue.
	 */
	private void requestWriteSettingsPermission(int permissionCode, int index) {
		pendingRequestCode = permissionCode;
		pendingPosition = index;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SYSTEM_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, dialogListener, cancelListener);
	}

	/**
	 * Keeps one Toast instance and changes its text, so the shuffle and repeat messages reuse a
	 * single toast; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 asks for the primary color of the theme named by the toolbar_theme attribute;
	 * any other value is used as the active color directly. If -1 is passed and no toolbar theme
	 * is set, activeColor keeps its previous value.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			Context resource;
			int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				resource = ThemeUtils.getThemedContext(this, id);
				activeColor = ThemeUtils.getPrimaryColor(resource);
			}
		} else {
			activeColor = color;
		}

		// dimColor falls back to activeColor when there is no toolbar theme; otherwise the theme
		// derives an inactive shade from the active color.
		dimColor = activeColor;
		int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			Context resource = ThemeUtils.getThemedContext(this, id);
			dimColor = ThemeUtils.getInactiveColor(resource, activeColor);
		}

		ImageView imageView;

		imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator
		// switch them to the active color when their mode is on.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Final step of the ringtone chain: it checks that external storage is mounted, that the row
	 * is valid, that the item is not a live stream and, for ringtones, that the device has a
	 * phone, then hands the item, playlist folder and type to SetRingtoneService. Each failed
	 * check ends with a long toast instead.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// An out-of-range position, such as a stale pendingPosition, yields null here and
				// shows the could-not-get-item toast instead of throwing.
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// getRingtoneTypeName throws for any type other than the three TYPE
						// constants, so callers must pass one of them.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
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
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Makes the row current in the local list, hands that list to the service and sends the play
	 * intent with TRACK_INDEX set to the row. If the activity is not bound yet, it binds using the
	 * same intent; otherwise it refreshes the seek bar directly.
	 */
	private void playTrack(int currentPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(currentPosition);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The track is fetched only to confirm the row exists in the adapter; with no adapter or
		// item nothing is sent to the service.
		AudioItem track = adapter != null ? adapter.getItem(currentPosition) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", currentPosition);
			startService(intent);
			// Nulling the cached view makes the next updateSeekBar call reload the title from the
			// service's now-playing text.
			trackTitleView = null;

			// serviceBinding is set before bindService so onStart and onStop see a connection in
			// progress and neither bind twice nor skip the unbind.
			if (!serviceBound) {
				serviceBinding = true;
				int flags = Context.BIND_AUTO_CREATE;
				bindService(intent, serviceConnection, flags);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Evaluates to "audio_event"; call sites discard it.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * statusText is kept apart from the view because the receivers compare it with no_track and
	 * onSaveInstanceState saves it, even when the view is not found.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Rebuilds the playlist from resources through the manager service. An empty expander carrying
	 * the fixed id, the current modes and this class name is published as the manager's current
	 * playlist, then the service gets the four resource arrays, the json filename and
	 * SAVE_AFTER_EXPANDING. The refresh spinner stays up until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio133008_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio133008/playlist_593566_417767_133008";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio133008_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio133008_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio133008_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio133008_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio133008_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio133008_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, so the
	 * RecyclerView keeps one adapter. The scroll position comes back from "listIndex", which
	 * savePosition writes, and a pending start request is settled here.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio133008));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (startPlaybackPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Starts from the first track only when the service is stopped, or paused on
				// another list; a service already playing keeps its track.
				if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				// The flag is cleared whether or not playback started, so a pending start is tried
				// only once.
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Reads the stored repeat mode with OFF as default; the name was written by setRepeatMode
	 * using mode.name(), so valueOf accepts it.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		// Fallbacks used only when no value came from preferences: the local list first, then the
		// service, then OFF.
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
	 * Reads the stored shuffle mode with SEQUENTIAL as default; the onClick toggle and the menu
	 * both start from this value.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Saves the first fully visible row into the activity's own preferences, which are separate
	 * from the PREFS_NAME file used for modes. findFirstCompletelyVisibleItemPosition returns -1
	 * when no row is fully visible, and that case is saved as 0.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state name and current index are saved next to the scroll
						// position whenever a playlist is present.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both the service and the local list exist and the list matches the
		// service's; most UI updates depend on this check.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Settings.System.canWrite exists from API 23; on older versions write-settings access
		// counts as granted, so the chain starts at the storage step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager is treated
		// as having a phone.
		return (telephonymanager == null || telephonymanager.getPhoneType() != 0);
	}

	/**
	 * Before the options menu exists there is no refresh item to expand, so the request is kept in
	 * refreshPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * refreshPending is cleared even without a menu item, so a spinner requested before the menu
	 * existed is not shown once the work has finished.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Looks the seek bar up on every call because onStop nulls it. When the service plays this
	 * list, the bar's range is the track duration, the position and both time labels are
	 * refreshed, and a user-drag listener is installed; otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int position;

					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					position = audioService.getPosition();

					// A position of -1 shows 0:00 and an empty bar; the duration below uses the
					// same -1 rule for the total time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					position = audioService.getDuration();
					if (position != -1) {
						setTotalTime(TimeFormatter.format(position));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second progress loop only while playing; progressUpdater
						// reposts itself while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, which keeps the setProgress calls made by
						// broadcasts and the progress loop from feeding back into the player.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Reached only when audioService is non-null, as checked above, so the play or
				// pause button always follows the live service state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to save the current list to the json file. The list travels through the
	 * manager's static current-playlist slot instead of the intent, so it is set before the
	 * service is started.
	 */
	private void sendSaveRequest() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.action.SAVE", null, this, Audio133008_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio133008_playlist.json");
		Audio133008_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the service, carrying over the service's current track when both lists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Gives newPlaylist to the service, carrying over the service's current track and playback
		// state. A service list that neither equals the playlist field nor matches newPlaylist
		// ends the call without a handover. For example, if the service plays item X at index 3
		// and the new list holds X at index 5, the index becomes 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the item being
					// played; otherwise the item is found in the new list by indexOf, then by its
					// url, and -1 results leave the new list's index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied whenever the service has a list, including the equal case, so rows show
				// the right play or pause state straight after a reload.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, which the adapter may send for a click outside any row, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio133008_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array resource.
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The reachability check is delegated to the shared static ParentChecker with the
		// "material" argument.
		boolean isReachable = parentChecker.isReachable(this, "material");
		return isReachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen result is handled here: with access granted and a request
		// pending, the chain continues to the storage step with the saved code and row; without
		// access the pending request is dropped. Other codes go straight to super.
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SYSTEM_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPosition != -1) {
						requestStoragePermission(pendingRequestCode, pendingPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the transport buttons. Play hands the local list to the service and plays its current
	 * index, or 0 without a list. Previous and next go to the service when it plays this list;
	 * otherwise they only move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// PLAYER_TYPE 0 matches the value used when binding in onStart.
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as shuffled, so one tap always returns to
				// sequential play.
				Playlist.ShuffleMode mode = getShuffleMode();

				switch (mode) {
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					default:
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF, with a toast naming the new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	 * onCreateContextMenu puts the action in the group id and the playlist row in the item id, so
	 * getItemId here is a row index, not a menu id. An item id of -1 is left to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;
		int position = menuItem.getItemId();

		if (position != -1) {
			switch (menuItem.getGroupId()) {
				// Ringtone, notification and alarm follow the same chain: write-settings access
				// first, then the storage permission, then setAsSound with the stored row.
				case AUDIO_ITEM_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
						}
					}
					break;

				case AUDIO_ITEM_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
						}
					}
					break;

				case AUDIO_ITEM_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_ALARM, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
						}
					}
					break;

				case AUDIO_ITEM_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String trackLabel = buildTrackLabel(audioItem);
								// An empty label falls back to the theme label.
								if (trackLabel.length() == 0) {
									String className = ThemeHelper.getThemeName(this, themeId);
									trackLabel = getString(R.string.listening_to, className);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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

				// Only records the item and opens the progress dialog; onPrepareDialog for
				// DIALOG_PROGRESS starts the actual metadata fetch.
				case AUDIO_ITEM_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							gettingTrackInfo = audioItem;

							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				case AUDIO_ITEM_DOWNLOAD_THIS_TRACK_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only cacheable, non-live items are downloaded. A bound cache service
						// gets the call directly; otherwise a DOWNLOAD intent with the same url
						// and autoplay flag starts AudioCacheService.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case AUDIO_ITEM_DOWNLOAD_THIS_TRACK:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, false);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case AUDIO_ITEM_DOWNLOAD_CANCEL:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				// Resume shares the play path; playTrack starts the chosen row.
				case AUDIO_ITEM_PLAY:
				case AUDIO_ITEM_RESUME:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case AUDIO_ITEM_PAUSE:
					// Pause and stop act only when this row is the current track of the list the
					// service is playing; on other rows they do nothing.
					if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case AUDIO_ITEM_STOP:
					if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// For the row the service is playing, seeks to 0 and clears its cached progress;
				// for any other row it only clears the cached progress, which needs a bound cache
				// service. The list redraws only when one of these ran.
				case AUDIO_ITEM_RESET_PROGRESS:
					if (audioService != null && playlist != null) {
						final int currentPosition = position;
						boolean playlistChanged = false;

						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(currentPosition)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								String filePath = playlist.getUri(currentPosition);
								audioCacheService.setProgress(filePath, 0);
							}
							playlistChanged = true;
						} else if (audioCacheService != null) {
							String filePath = playlist.getUri(currentPosition);
							audioCacheService.setProgress(filePath, 0);
							playlistChanged = true;
						}

						if (playlistChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case AUDIO_ITEM_DELETE_CACHE_ITEM:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {

							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.url);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;

				// Unknown groups return super's answer directly and skip the handled flag set
				// below.
				default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Inflates the music controls, wires the buttons, restores saved dialog and permission state,
	 * and then chooses where the playlist comes from, unless the manager is already busy with it.
	 * It finishes with the volume stream, the ad layout, the display rotation and theme-based
	 * colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio133008_activity_title);

		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id it declares instead of taking the stub's
			// id.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button;
		button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeId keeps its value across calls and is looked up only while it still holds the -1
		// default.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		boolean showingMetadata = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			gettingTrackInfo = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A saved in-flight item means a metadata fetch was cut off by recreation;
			// showingMetadata then forces a fresh load below.
			if (gettingTrackInfo != null) {
				showingMetadata = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(KEY_REFRESH_PENDING);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingPosition = savedInstanceState.getInt("PendingPosition", -1);
		}

		startPlaybackPending = false;
		// When the manager is idle, an expandable list is loaded through the manager and an
		// ordinary list is built from resources and shown at once. When the manager is busy, its
		// broadcast will deliver the list, so only the flags and spinner are set up here.
		if (!Audio133008_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio133008_track_types, R.array.Audio133008_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A max age of 0 while restoring the track info dialog or a fetch, otherwise
				// 86400000 ms, that is 24 hours, passed on to the manager's load request.
				startLoadPlaylist(showingTrackInfo || showingMetadata ? 0 : 86400000L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio133008/playlist_593566_417767_133008";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio133008_track_files, R.array.Audio133008_track_titles, R.array.Audio133008_track_descriptions, R.array.Audio133008_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();

				playlist = trackBuilder.build();

				refreshList();
			}
		} else {
			// On a fresh start with the manager busy the flags are computed here; after recreation
			// they have already been restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio133008_track_types, R.array.Audio133008_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio133008_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the theme's toolbar color until onToolbarSwatchReady
		// supplies the toolbar's colors.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the two managed dialogs. Cancelling the progress dialog cancels a running metadata
	 * task and removes the dialog, and the track info dialog clears showingTrackInfo on OK or
	 * cancel so a later recreation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Each entry uses the action as group and the row as item id, which onContextItemSelected
	 * decodes. Track info needs a non-null item, the ringtone entry also needs a phone, and an
	 * invalid row gives an empty menu.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int contextPosition) {
		if (playlist != null && playlist.isValidIndex(contextPosition)) {
			AudioItem audioItem = playlist.getItem(contextPosition);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(AUDIO_ITEM_TRACK_INFO, contextPosition, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(AUDIO_ITEM_RINGTONE, contextPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(AUDIO_ITEM_NOTIFICATION, contextPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(AUDIO_ITEM_ALARM, contextPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(AUDIO_ITEM_SHARE, contextPosition, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The share entry is pinned to the toolbar or removed, depending on shareActionEnabled. The
	 * refresh entry is kept only when needRefresh is set, and a spinner requested before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any metadata fetch, drops the service reference so late callbacks see no service,
	 * and stops the blink timer.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Most entries set handled themselves; those that leave it false, including the shuffle
	 * entries, are passed on to super afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int itemId = menuItem.getItemId();

		switch (itemId) {
			case R.id.goto_current_track:
				// This entry always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first so that refreshList, run after
				// PLAYLIST_EXPANDED, scrolls back to the same row.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// Repeat entries are applied only when a playlist exists; otherwise handled stays
			// false and super receives the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String trackLabel = "";

				// The share text comes from the service's now-playing text, with the url added for
				// remote items; otherwise from the local current item through buildTrackLabel; and
				// if both are empty, from the theme name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackLabel = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (trackLabel.length() > 0) {
							trackLabel += " ";
						}
						trackLabel += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					trackLabel = buildTrackLabel(audioItem);
				}
				if (trackLabel.length() == 0) {
					String className = ThemeHelper.getThemeName(this, themeId);
					trackLabel = getString(R.string.listening_to, className);
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
				startActivity(intent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Saves the list position each time the screen leaves the foreground and clears the flag set
	 * in onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		retainingConfiguration = false;
	}

	/**
	 * DIALOG_TRACK_INFO fills each section from the trackInfo fields and hides a section's
	 * heading, line and text when its value is empty. DIALOG_PROGRESS starts the metadata fetch
	 * for gettingTrackInfo, with a different task type for live streams, asset files and other
	 * sources.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextViw = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextViw != null) {
							artistTextViw.setText(trackInfoArtist);
							artistTextViw.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextViw != null) {
							artistTextViw.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextViw = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextViw != null) {
							albumTextViw.setText(trackInfoAlbum);
							albumTextViw.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextViw != null) {
							albumTextViw.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextViw = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextViw != null) {
							yearTextViw.setText(trackInfoYear);
							yearTextViw.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextViw != null) {
							yearTextViw.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextViw = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextViw != null) {
							shoutcastTextViw.setText(trackInfoShoutcast);
							shoutcastTextViw.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextViw != null) {
							shoutcastTextViw.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextViw = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextViw != null) {
							descriptionTextViw.setText(trackInfoDescription);
							descriptionTextViw.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Posted so the scroll runs after the dialog's layout pass; a
								// direct scrollTo before layout would have no content height to
								// scroll within.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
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
						if (descriptionTextViw != null) {
							descriptionTextViw.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_PROGRESS:
				final AudioItem item = gettingTrackInfo;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose last fetch failed is not fetched again; the dialog opens
						// at once with empty metadata.
						if (isNewHtml(item.url)) {
							gettingTrackInfo = item;
							MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
								@Override
								public void onMetadataLoaded(TrackMetadata metadata) {
									// Records the failed url in lastBadHtml, which is volatile
									// because this listener writes it while the UI code reads it.
									if (metadata != null && metadata != TrackMetadata.empty()) {
										lastBadHtml = null;
									} else {
										lastBadHtml = item.url;
									}
									showTrackInfo(item, metadata);
								}
							};

							trackInfoTask = new MetadataFetchTask(listener);
							String[] params = {item.url};
							trackInfoTask.execute(params);
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						gettingTrackInfo = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// The file's tags are not shown: the dialog gets no stream metadata.
								showTrackInfo(item, TrackMetadata.empty());
							}
						};

						// Asset paths are resolved under the playlist folder; for example folder
						// "audio" and url "a.mp3" open "audio/a.mp3", while a null or empty folder
						// uses the url as given.
						if (item.isAsset()) {
							trackInfoTask = new AssetMetadataTask(listener);
							try {
								String uri = item.url;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor fd = getAssets().openFd(uri);
								AssetFileDescriptor[] params = {fd};
								trackInfoTask.execute(params);
							} catch (IOException e) {
								// When the asset cannot be opened the in-flight markers are
								// cleared and a posted step closes the progress dialog and names
								// the track in a toast.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_PROGRESS);
											Toast.makeText(Audio133008.this, getString(R.string.error_opening_local_file_format, item.title), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							trackInfoTask = new RemoteMetadataTask(listener);
							String[] params = {item.url};
							trackInfoTask.execute(params);
						}
					}
				} else {
					// With no item recorded, the progress dialog is closed on the next message
					// loop pass and a toast explains why.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
								Toast.makeText(Audio133008.this, R.string.no_selected_item_for_track_metadata, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu opens, so the radio state follows changes made with the indicator buttons.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;

		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int id;

				switch (mode) {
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
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant for one of the three sound requests calls setAsSound with the stored row; a denial
	 * does nothing. The pending values are cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, TYPE_RINGTONE);
				}
			}
			break;
			case PERMISSION_REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, TYPE_NOTIFICATION);
				}
			}
			break;
			case PERMISSION_REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Coming back from the background, an expandable list is refreshed from the manager's stored
	 * status: EXPANDED expands again, SAVED reloads with the 24-hour max age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio133008_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause sets the
		// flag back to false.
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores everything onCreate restores; the dialog's scroll offset is read from its live scroll
	 * view only while the track info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
		}

		savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(KEY_REFRESH_PENDING, refreshPending);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH, needRefresh);
		savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
		savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingPosition", pendingPosition);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is read from preferences on every start.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binds only when neither bound nor already binding, so returning to the screen while a
		// connection is in progress does not bind a second time.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			int flags = Context.BIND_AUTO_CREATE;
			bindService(intent, serviceConnection, flags);
		}

		// Each receiver is created and registered once per start; onStop unregisters it and nulls
		// the field, so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133008.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Updates the seek bar at once in case the service is already connected; otherwise
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	/**
	 * An expandable list is saved when the manager is idle. Then the cache task is cancelled, the
	 * service unbound, all three receivers unregistered and the cached views nulled so the next
	 * start finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio133008_PlaylistManager.isSavingOrExpanding(this)) {
				sendSaveRequest();
			}
		}


		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds while a bind is still in progress as well, since bindService was already called
		// in that state.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// A primary color of -1 means the toolbar supplied none, so the controls' background is
		// left unchanged; the text color is applied in either case.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Preference file holding the shuffle and repeat modes; savePosition writes to the activity's
	 * own preferences instead.
	 */
	private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	int themeId = -1;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_REFRESH_PENDING = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_PROGRESS = 3;

	/**
	 * Permission request codes; they differ from the TYPE values (alarm is 3 here but TYPE_ALARM
	 * is 4), so the switch statements map between them.
	 */
	private final static int PERMISSION_REQUEST_RINGTONE = 1;
	private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
	private final static int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult.
	 */
	private final static int PERMISSION_REQUEST_WRITE_SYSTEM_SETTINGS = 50;

	/**
	 * Sound types sent to SetRingtoneService as the RINGTONE_TYPE extra and accepted by
	 * getRingtoneTypeName.
	 */
	private final static int TYPE_RINGTONE = 1;
	private final static int TYPE_NOTIFICATION = 2;
	private final static int TYPE_ALARM = 4;

	// Context menu group ids
	private final static int AUDIO_ITEM_RINGTONE = 1;
	private final static int AUDIO_ITEM_NOTIFICATION = 2;
	private final static int AUDIO_ITEM_ALARM = 3;
	private final static int AUDIO_ITEM_SHARE = 4;
	private final static int AUDIO_ITEM_TRACK_INFO = 6;
	private final static int AUDIO_ITEM_DOWNLOAD_THIS_TRACK_AND_PLAY = 11;
	private final static int AUDIO_ITEM_DOWNLOAD_THIS_TRACK = 12;
	private final static int AUDIO_ITEM_DOWNLOAD_CANCEL = 13;
	private final static int AUDIO_ITEM_PLAY = 14;
	private final static int AUDIO_ITEM_RESUME = 15;
	private final static int AUDIO_ITEM_PAUSE = 16;
	private final static int AUDIO_ITEM_STOP = 17;
	private final static int AUDIO_ITEM_RESET_PROGRESS = 18;
	private final static int AUDIO_ITEM_DELETE_CACHE_ITEM = 19;

	/**
	 * -1 means no permission request in progress; the values survive recreation through the
	 * instance state bundle.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * A request to start the first track once the list and service are both ready; refreshList and
	 * onServiceConnected consume it, and onCreate resets it to false.
	 */
	private boolean startPlaybackPending;
	private boolean retainingConfiguration;
	private static boolean firstRun = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Null until the options menu is created, and also when refresh is removed because the list
	 * cannot be expanded.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean needRefresh;
	private boolean playlistExpandable;
	/**
	 * May be replaced by the service's own instance in onServiceConnected, after which both share
	 * one object and index changes made by the service show in the list.
	 */
	private Playlist playlist;
	private CacheHandle cacheHandle;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;

	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle, kept for the no_track comparisons and for the instance
	 * state bundle.
	 */
	private String statusText;

	private Toast toast = null;

	private PlayerType playerType = PlayerType.STREAM;
	private CacheSyncTask syncTask;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Active and dimmed tints for the controls; applyToolbarColor replaces both from the theme or
	 * toolbar colors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set by the connection callback, and serviceBinding from the bindService call
	 * until onStop; together they prevent double binds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Toggles for the context menu entries and the share action; all are true by default.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted through it run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; non-null means a fetch is in flight, and it is saved
	 * so recreation can restart it.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * On connect, the activity adopts the service's playlist when it matches its own, or gives the
	 * service its list when the service has none or an empty one. It then runs any pending start
	 * and refreshes the indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A service already paused on this list resumes the blinking time label that a Paused
			// broadcast would otherwise start.
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy, so calls
			// on it still reach the old object.
			serviceBound = false;
		}
	};

	/**
	 * On connect, stores the cache service and asks it to load this screen's cache file, which
	 * CacheSyncTask and the cache menu actions then use.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.requestLoad("Audio133008_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	// Toggles the current time label to make it blink while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips the label: visible, hidden, visible, and so on; blinkVisible
				// holds the state for the next tick.
				if (blinkVisible) {
					currentTimeView.setVisibility(TextView.VISIBLE);
				} else {
					currentTimeView.setVisibility(TextView.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time from the service and reposts itself one second later
	 * while the service keeps playing; a position of -1 shows 0:00, and the loop stops once
	 * playback stops or the seek bar is nulled.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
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
}
