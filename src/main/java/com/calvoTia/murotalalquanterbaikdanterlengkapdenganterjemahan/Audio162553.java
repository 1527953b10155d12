/*
 * Shows one fixed list of audio tracks and controls its playback through a bound AudioService,
 * which reports back through broadcasts about playback state, position, now-playing text and
 * errors. The playlist is built in one of two ways: directly from resource arrays, or through the
 * Audio162553_PlaylistManager service. That service loads, expands and saves the list, answers by
 * broadcast, and hands the result over through its static get/setCurrentPlaylist pair. The
 * activity's playlist field, the audioService reference and the shuffle and repeat names in
 * SHARED_PREFS are shared by the receivers, the menus and the transport buttons. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * service-driven updates arrive only between those two calls. A per-track context menu leads to a
 * track info dialog, sharing, cache actions and a permission chain that ends in
 * SetRingtoneService.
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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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
 * Besides button clicks, the activity takes row taps and context-menu requests from
 * PlaylistAdapter, which it builds in refreshTrackList with itself as both listeners.
 */
public class Audio162553 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to the transport controls. onStart registers it for
     * the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
     * actions, and onStop unregisters it again.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about any other playlist are dropped here, so playback started from
            // another screen never moves this screen's seek bar or title. Before
            // onServiceConnected has run, audioService is null and every broadcast is dropped.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the exact name of a PlaybackState constant: valueOf
                // throws IllegalArgumentException for an unknown name and NullPointerException
                // when the extra is missing.
                String strState = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(strState)) {
                    case Stopped:
                        // The cached seek bar can be null here, because onStop clears it, so it is
                        // looked up again before being reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // A paused track makes the time text blink, so a stop halts the timer and
                        // forces the text visible; otherwise it could be left hidden in the middle
                        // of a blink.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // statusText mirrors whatever setTrackTitleText last wrote, so the title
                        // is blanked only when it holds a real track title rather than the
                        // no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // When we stop playing, remove any current track text first.
                            setTrackTitleText("");
                        }

                        break;

                    case Playing:
                        // updateSeekBar re-reads duration and position from the service and, while
                        // it is playing, schedules seekUpdater for the once-a-second refresh.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        // Paused shows the play button and starts the blink timer, which toggles
                        // currentTimeView on each tick until a later Playing, Stopped or Preparing
                        // state stops it.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    case Preparing:
                        // While a track is still preparing, its title and the pause button are
                        // shown early and the time is reset to 0:00, so the user sees the new
                        // track before any position broadcast arrives.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows against the new playback state. recyclerView
                // is assigned in onCreate, before onStart can register this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached, for example after
                // onStop cleared it and before updateSeekBar has looked it up again.
                if (seekBar == null) {
                    return;
                }

                // The position is in the same unit as the seek bar's maximum, which updateSeekBar
                // sets from audioService.getDuration(), so progress and TimeFormatter text stay in
                // step.
                int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);

                seekBar.setProgress(seekPosition);

                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string. If the service
                // reports Stopped while a real title is still showing, the incoming text is
                // replaced by "", in the same way the Stopped branch above clears it.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // When we stop playing, remove any current track text first.
                        title = "";
                    }
                }

                setTrackTitleText(title);
            } else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                // Display error message.
                String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. A LOAD request answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an EXPAND request, which answers with
     * PLAYLIST_EXPANDED or ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistIsPlaying must be computed before the playlist field is replaced,
                // because matches() is checked against the old list. It is also true when the
                // service holds no playlist yet, so a fresh service takes the loaded list.
                boolean playlistIsPlaying = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    playlistIsPlaying = true;
                }

                // The repeat and shuffle modes come from SHARED_PREFS before the swap and are
                // written onto the loaded list, so the user's stored choice overrides whatever
                // modes the saved file carried.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                // The loaded playlist is not in the intent; it is read back from the manager's
                // static field. A null result leaves the current list, the adapter and the service
                // untouched.
                Playlist savedPlaylist = Audio162553_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // syncPlaylist copies the service's current index and playback state onto the
                    // new list before the adapter redraws, so the highlighted row matches what is
                    // actually playing.
                    syncPlaylist(playlist);

                    refreshTrackList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // After a load, the list is written back together with the modes just applied,
                    // through the same static hand-over that savePlaylistFile uses.
                    savePlaylistFile();

                    // Like every other setPlaylist call in this class, this one is followed by
                    // startIndex = 0.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the blink timer restarts so the
                    // time text reflects the pause after the list swap.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from the resource arrays, and
                // that answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but with no save here, because expandPlaylist
                // already sends SAVE_AFTER_EXPANDING as true with its request.
                boolean playlistIsPlaying = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    playlistIsPlaying = true;
                }

                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio162553_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    syncPlaylist(playlist);

                    refreshTrackList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner started by expandPlaylist stops whether or not an expanded
                // list was actually returned.
                stopRefreshAnimation();
            } else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is excluded by the condition above and changes nothing. On ERROR
                // the status extra must be a PlaylistStatus name, and only ERROR_EXPANDING stops
                // the spinner; other statuses leave it running.
                String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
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

    /**
     * Background pass that reconciles the cache records of every playlist URL with the files on
     * disk and with what the player is doing. The caller must set activity before execute(). The
     * Boolean result reports whether any record changed, so that only a real change triggers a
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

        Audio162553 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            // With no playlist or no bound cache service there is nothing to compare, and the task
            // reports no change.
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(result);
            }

            String url;

            // Both settings are read once, so every item in one pass is judged by the same values
            // even if the settings change while the loop runs.
            final boolean autoDelete = CacheSettings.isCacheEnabled();
            final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                // Only when the service holds this playlist is its current item exempt from being
                // reset, and only then is its record updated to the live state further down.
                boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

                AudioItem itemToSkip;

                if (playlistIsPlaying) {
                    itemToSkip = activity.audioService.getCurrentItem();
                } else {
                    // When another playlist is playing, isCurrent is tested against an empty item
                    // rather than the service's item.
                    itemToSkip = AudioItem.empty();
                }

                int itemCount = activity.playlist.size();
                // The cancel check on every iteration lets onStop end a long pass early; a
                // cancelled task also skips the redraw in onPostExecute.
                for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    url = item.url;

                    boolean isCurrent = item.matches(itemToSkip);

                    // Only URLs the cache already knows about are examined; any other item is left
                    // out of this reconciliation.
                    if (activity.cacheService.contains(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.downloaded) {
                            boolean exists = false;

                            // The file check runs only when autoDelete is true; otherwise exists
                            // stays false and the downloaded flag is cleared for every record
                            // marked downloaded.
                            if (autoDelete) {
                                exists = activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
                            }

                            if (!exists) {
                                activity.cacheService.setDownloaded(url, false);
                                result = true;
                            }
                        }

                        CacheItem.CacheState status = cacheItem.state;

                        // QUEUED records start downloading only with auto-download on, and only
                        // for items that are cacheable and not live streams; the two false flags
                        // match the background-download menu action.
                        if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.cacheService.download(item.url, false, false);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            // A record left as PLAYING or STREAMING for a track that is not
                            // current on this playlist is set back to STOPPED, since the player
                            // has moved on.
                            if (!playlistIsPlaying || !isCurrent) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                    }

                    // The current track's record then mirrors the service: STREAMING or PLAYING
                    // while it plays, PAUSED while paused, and unchanged otherwise. This runs even
                    // for URLs the cache did not contain.
                    if (playlistIsPlaying && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                result = true;
                            } else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                result = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            result = true;
                        }
                    }
                }
            } else {
                // Without a bound audio service there is no player state to mirror, so only the
                // file-existence check runs.
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    url = item.url;

                    if (activity.cacheService.contains(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.downloaded) {
                            boolean exists = false;

                            if (autoDelete) {
                                exists = activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
                            }

                            if (!exists) {
                                activity.cacheService.setDownloaded(url, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Re-bind the data source to the RecyclerView.

            Boolean foundChange = (Boolean)result;

            // A cancelled task or a pass that changed nothing leaves the list alone. The cast
            // cannot receive null, because both return paths of doInBackground return a Boolean.
            if (!isCancelled() && foundChange) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string unless empty. Example:
     * title "Track 1", artist "Artist", no album, year "2010" gives "Track 1 (Artist, 2010)". With
     * no title only the URL is used. A null item gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title, artist, album, year;

            title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText += title;

                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";

                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // Remote items also get their URL after the bracketed details, separated by one
                // space, so the shared text points at the stream.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.url;
                }
            } else {
                String currentUrl = item.url;

                if (currentUrl != null && currentUrl.length() > 0) {
                    nowPlayingText += item.url;
                }
            }
        }

        // A non-empty text passes through the listening_to format; "" is left to the caller.
        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

        return nowPlayingText;
    }

    /**
     * Records the request code and track in fields first, so the dialog callbacks,
     * onRequestPermissionsResult and a recreated activity (through onSaveInstanceState) can all
     * finish the request. If storage permission is already granted, the sound is set at once;
     * otherwise an explanation dialog or the system prompt comes first, and the grant reaches
     * onRequestPermissionsResult under the same request code.
     */
    private void ensureStorageForRingtone(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted; explain why before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener, so which tells them apart.
                                // Any answer other than OK clears the pending fields, so a later
                                // permission or settings result cannot act on a request the user
                                // declined.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio162553.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Each request code maps to one RingtoneManager type: 1 to ringtone, 2 to
                // notification and 3 to alarm. Any other code sets nothing.
                case REQUEST_SET_RINGTONE:
                    setDeviceSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setDeviceSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setDeviceSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request is complete on the direct path, so the pending markers go back to -1.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, passing maxAge in milliseconds: one day
     * from onRestart, and from onCreate one day or 0. The answer arrives as a
     * PlaylistManagerReceiver broadcast rather than a return value.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.action.LOAD",
                null, Audio162553.this, Audio162553_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setTrackInfo(AudioItem trackItem, TrackMetadata metadata) {
        // The comparison is by reference, so only the exact object returned by
        // TrackMetadata.empty() counts as no metadata; any other instance is displayed even when
        // it holds little.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String NEWLINE = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                // A non-empty song title from the stream is appended after a blank line, so the
                // dialog shows the playlist title above what the stream is playing now.
                trackTitle = trackItem.title + NEWLINE + NEWLINE + metadata.getSongTitle();
            } else {
                trackTitle = trackItem.title;
            }

            String onlineStatus;
            if (metadata.online != 0) {
                onlineStatus = getString(R.string.metadata_status_online);
            } else {
                onlineStatus = getString(R.string.metadata_status_offline);
            }
            // The stream section becomes five lines: online status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each formatted from a string
            // resource.
            trackShoutcast = onlineStatus + NEWLINE + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NEWLINE + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NEWLINE + getString(R.string.metadata_max_listeners, metadata.maxListeners) + NEWLINE + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackTitle = trackItem.title;
            trackShoutcast = "";
        }

        // Artist, album and year are cleared on every call, so onPrepareDialog hides those three
        // sections; only title, stream details and description can appear.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";

        trackDescription = trackItem.description;
    }

    /**
     * Callback target for every metadata task. The fetch state is cleared at once, so a later
     * onSaveInstanceState or onPrepareDialog does not start the same fetch again. The dialog swap
     * is posted to handler, which was created with the activity, so the dialog work runs on that
     * handler's thread even if the task reports from elsewhere.
     */
    void showTrackInfoDialog(final AudioItem trackItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(GETTING_TRACK_INFO_DIALOG) builds a new one and onPrepareDialog
                    // starts a fresh fetch.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    setTrackInfo(trackItem, metadata);

                    // The scroll position resets so a newly opened dialog starts at the top;
                    // onPrepareDialog scrolls the description to this value.
                    scrollPosition = 0;

                    showingTrackInfo = true;
                    showDialog(GOT_TRACK_INFO_DIALOG);

                    // A live stream that returned no metadata has its URL kept in lastHtml, so
                    // hasNewHtml is false for it next time and the dialog opens at once with empty
                    // metadata instead of fetching again.
                    if (trackItem.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastHtml = trackItem.url;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unexpected mode get the shuffle icon in accentIconColor; SHUFFLE keeps
     * the current drawable and takes the full iconColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both this activity's list and the service's list, then persists its name
     * in SHARED_PREFS, where getShuffleMode reads it first. With SHUFFLE the local list is
     * shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's list is shuffled only when hasSameOrder says it differs from the local
            // list, so one list object shared by both sides, as after onServiceConnected adopts
            // the service's list, is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(mode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and read back with valueOf, so renaming a ShuffleMode
                // constant would make getShuffleMode throw on stored preferences.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Clicks on the shuffle button pass a message and get a toast; the options-menu path
        // passes null and stays silent.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent tint, ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS shows the plain icon. The last setColorFilter call is the one that
     * stays, so ALL_TRACKS ends up in iconColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local list, and then persists its name in
     * SHARED_PREFS for getRepeatMode; either side may still be null here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service holds this playlist, so playback of another list leaves play showing. Both buttons
     * are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastHtml, the stream whose metadata fetch last
     * failed.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Used from Android M onward when canWriteSettings is false. OK opens the system screen that
     * grants this package permission to modify system settings, and its result returns to
     * onActivityResult as REQUEST_WRITE_SETTINGS, which resumes the chain from the pending fields.
     */
    private void ensureWriteSettingsForRingtone(final int requestCode, final int trackIndex) {
        String msg = getString(R.string.write_settings_permission_request);

        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast instance is created and reused, and its text is replaced on each call, so a quick
     * run of messages shows in one toast instead of stacking separate ones. Null or empty messages
     * are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio162553.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; if the layout lacks it, the text is silently dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Derives the two icon tints and applies them to every control. Color.WHITE means "use the
     * toolbar theme": iconColor becomes the theme's primary colour when a toolbar_theme attribute
     * exists, and any other fontColor is used as it is. accentIconColor is the theme's inactive
     * variant of iconColor and is otherwise equal to it.
     */
    private void applyToolbarColors(int fontColor) {

        if (fontColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = fontColor;
        }

        accentIconColor = iconColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        // These locals shadow the cached button and time-view fields, so this method tints the
        // views without filling those caches.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the accent tint; updateShuffleButton and
        // updateRepeatButton later tint them by their current mode.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }
    }

    /**
     * Performs its checks in order: external storage must be mounted, a playlist must exist, the
     * index must be valid, the item must not be a live stream, and only the ringtone type needs a
     * phone. Only after all pass is SetRingtoneService started with the item, the playlist folder
     * and the type. Each failure shows a long toast, and most of them name the sound type.
     */
    private void setDeviceSound(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(Audio162553.this, SetRingtoneService.class);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
     * setDeviceSound passes only those three.
     */
    private String getSoundTypeName(int type) {

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache, unlike the seek bar
     * and title.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks index as current on the local list, then reads the item through the adapter, so index
     * must be valid there. Without an item or a service it stops after that marking. Otherwise it
     * hands the playlist to the service and sends a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        // Start playing the selected track.
        Intent intent = new Intent(audioService.getPlayAction(),
            null, Audio162553.this, audioService.getClass());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the cached title view makes updateSeekBar fetch the service's now-playing text
        // into the title on its next call.
        trackTitleView = null;

        // If no binding exists yet, the play intent is reused for binding, and serviceStarting
        // stops onStart from binding a second time before onServiceConnected runs.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * statusText is updated even when no title view exists, because the receivers compare against
     * it and onSaveInstanceState persists it.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Lower-cases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts a rebuild of the list from the four track resource arrays. An unexpanded playlist
     * carrying PLAYLIST_KEY and the stored modes is published through the static setter before the
     * service starts. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * and SAVE_AFTER_EXPANDING asks for the result to be written to PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio162553_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = PLAYLIST_KEY;

        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.className = getClass().getName();

        Playlist unexpandedPlaylist = expander.build();
        Audio162553_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162553_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162553_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162553_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162553_track_types);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING, or until onStop does.
        startRefreshAnimation();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162553_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The check is made against the "material" variant.
        boolean result = parentChecker.isReachable(this, "material");

        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);

        return parentClassNames;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so the
     * RecyclerView keeps a single adapter. The list is then scrolled to the "listIndex" row that
     * savePlaybackState stored in this activity's own preferences, with row 0 as the default.
     */
    private void refreshTrackList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162553);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // With pendingRefresh set and a bound service, track 0 starts if the service is
            // stopped, or paused on a different playlist; the flag is then cleared so this happens
            // once.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * The stored name wins, defaulting to OFF. valueOf throws IllegalArgumentException for an
     * unrecognised stored name, and the fallback chain of playlist, then service, then OFF runs
     * only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {

            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

        return mode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {

            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

        return mode;
    }

    /**
     * Saves the first fully visible row as "listIndex", and the playlist's playback state and
     * current index, in this activity's own preferences. NO_POSITION, returned when no row is
     * fully visible, is stored as 0. It runs from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // NOTE: Don't call editor.clear() here, since we need values to live beyond
                //  exit of activity.
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * False until the service is bound and a playlist exists; every playback-control decision in
     * this class depends on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M the answer is true; from M on, Settings.System.canWrite reports whether the
     * user has granted this app permission to change system settings.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as none.
     * That case hides the ringtone menu entry and blocks ringtone setting.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean hasPhoneService = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhoneService;
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. Until then the request is remembered
     * in refreshPending, which that method checks and onSaveInstanceState preserves.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            refreshPending = false;
        } else {
            // We may not have an action bar yet, so we'll have to wait until
            //  the action item is set up before starting the anim.
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even without a menu item, so a spinner requested before the menu
     * existed does not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field. It is enabled only
     * while the service holds this playlist. With a loaded track, its maximum is the duration, and
     * a position or duration of -1 shows "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                // We're not playing anything.

                seekBar.setEnabled(false);
            } else {
                // We are playing our stream.

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null cached title view means playTrackAt or onStop reset it, so the
                    // service's now-playing text is written into the title again here.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second refresh; seekUpdater re-posts itself only while
                        // the service reports playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Progress changes made by this code, from seekUpdater or the broadcast
                        // receiver, arrive with fromUser false and are not echoed back to the
                        // service as seeks.
                        if (!fromUser) {
                            // This change was triggered by our update timer task.
                            return;
                        }

                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                // A drag seeks the player only while it plays this playlist;
                                // otherwise only the time label follows the thumb.
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's real playing state after each refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter and then starts a SAVE of
     * PLAYLIST_FILENAME; the write happens inside the service, and this method returns at once.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.action.SAVE",
            null, Audio162553.this, Audio162553_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio162553_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Makes newPlaylist reflect the service's current track and playback state, then installs it
     * in the service. Callers assign the playlist field before calling, so the equals test below
     * also compares against the new list. If the service holds a different playlist, as decided by
     * matches(), the method returns early and the service keeps its list.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            if (!servicePlaylist.equals(playlist)) {
                // Check to see if the new playlist is the same playlist as what the service is playing.
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                // Check to see if the current track is the same; otherwise look it up by item or URL.
                int currentTrackIndex = servicePlaylist.getCurrentIndex();
                // The service's index is kept when the item at that index is the service's current
                // item. Otherwise newPlaylist is searched by item, then by URL, and -1 is used
                // when the item is not found. Example: service on index 3 with the same item gives
                // current index 3.
                if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        currentTrackIndex = newPlaylist.indexOf(serviceItem);
                        if (currentTrackIndex == -1) {
                            currentTrackIndex = newPlaylist.indexOfUri(serviceItem.url);
                        }
                    } else {
                        currentTrackIndex = -1;
                    }
                }

                // An index that is not valid, such as -1, leaves newPlaylist's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(currentTrackIndex)) {
                    newPlaylist.setCurrentIndex(currentTrackIndex);
                }
            }

            // Now, we can set the playlist status to that of the service we are syncing up with.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Inform the service of what the playlist is.
        audioService.setPlaylist(newPlaylist);

        audioService.startIndex = 0;
    }

    /**
     * Application-wide preferences file holding the shuffle and repeat names. It is separate from
     * getPreferences, which holds this activity's listIndex, playerState and currentTrack.
     */
    static final String SHARED_PREFS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";

    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * One file name shared by the load, expand-and-save and save requests, so all three operate on
     * the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio162553_playlist.json";
    /**
     * Identifier assigned to every playlist this class builds, both the expanded one and the one
     * built straight from resources.
     */
    private static final String PLAYLIST_KEY = "Audio162553" + "/" + "playlist" + "_" + "593566" + "_" + "417767" + "_" + "162553";

    /**
     * Managed dialog ids: GETTING shows progress while a fetch runs, and GOT shows the result.
     */
    private static final int GOT_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Permission request codes, also used to pick the RingtoneManager type in
     * ensureStorageForRingtone and onRequestPermissionsResult.
     */
    public static final int REQUEST_SET_RINGTONE = 1;
    public static final int REQUEST_SET_NOTIFICATION = 2;
    public static final int REQUEST_SET_ALARM = 3;

    /**
     * Returned through onActivityResult from the system write-settings screen, and kept apart from
     * the permission codes above.
     */
    public static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;

    /**
     * One static checker shared by all instances, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    private String statusText;

    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Filled in by cacheConnection; CacheSyncTask and the cache menu actions skip or fall back to
     * service intents while cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * -1 means not yet chosen; onCreate fills it from ThemeHelper.getThemeId, and the share
     * actions use the theme name as fallback text.
     */
    int defaultTitleIndex = -1;

    /**
     * -1 marks no pending ringtone request; both values survive recreation through the instance
     * state.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private PlayerType streamMode = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is non-null only when onCreateOptionsMenu kept the refresh entry, which happens
     * only when needRefresh is set. refreshPending holds a spinner request made before the menu
     * existed.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefresh;

    private Playlist playlist;

    private Toast toast = null;

    private CacheHandle cacheHandle;

    /**
     * Tints replaced by applyToolbarColors: iconColor for active controls and text,
     * accentIconColor for the inactive shuffle and repeat states.
     */
    private int iconColor = 0xdfffffff;
    private int accentIconColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceStarting marks a bind in flight, so onStart and playTrackAt do not bind twice, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;

    private boolean serviceStarting = false;

    /**
     * View caches filled on first use; onStop clears trackTitleView and seekBar so they are looked
     * up again after the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Completes the binding started in onStart or playTrackAt and reconciles the two playlists. If
     * the service holds none or an empty one, it gets this activity's list. If it holds a matching
     * one, the activity adopts the service's instance and gives it to the adapter, so both sides
     * then share one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The seek bar and blink timer are brought up to date first, because broadcasts sent
            // before the binding existed were dropped for lack of a service reference.
            updateSeekBar();

            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist prevPlaylist = audioService.getPlaylist();
                if (prevPlaylist == null || prevPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(prevPlaylist)) {
                    // They must be the same...
                    playlist = prevPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(prevPlaylist);
                    }
                }

                // A pending refresh waits for the service; once it is bound, track 0 starts and
                // the flag is cleared.
                if (pendingRefresh) {
                    playTrackAt(0);

                    pendingRefresh = false;
                }
            }

            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy sets it
        // to null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and immediately asks it to load this screen's own cache file; a
     * disconnect clears the bound flag and cacheHandle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.requestLoad("Audio162553_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. The Paused state starts
     * the timer, while Playing, Preparing, Stopped and onDestroy stop it, and the first three also
     * force the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    private boolean shareMenuEnabled = true;

    /**
     * Created with the activity, so the runnables posted in showTrackInfoDialog and
     * onPrepareDialog run on the thread that created it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Refreshes the seek bar and time text from the service. It re-posts itself after 1000 ms only
     * while the service is playing, and the chain ends at the next tick once playback stops, the
     * service is released or onStop clears seekBar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);

                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);

                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000);
            }
        }
    };

    /**
     * Values shown by the track info dialog; onPrepareDialog reads them, and onSaveInstanceState
     * and onCreate carry them across recreation.
     */
    int scrollPosition;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;

    String trackShoutcast;

    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu selection until
     * showTrackInfoDialog or a cancel clears it, and it is saved, so a recreated activity fetches
     * again.
     */
    AudioItem pendingTrackItem;

    TrackInfoTask trackInfoTask;

    /**
     * URL of the last live stream that produced no metadata. It is volatile, so a value written on
     * one thread is visible to reads on another.
     */
    volatile String lastHtml;

    String trackDescription;

    /**
     * Set from Playlist.isExpandable over the track arrays. It decides whether onCreate goes
     * through the playlist manager or builds the list directly, and whether onRestart and onStop
     * talk to the manager.
     */
    private boolean playlistExpandable;

    private boolean pendingRefresh;

    private boolean configChanging;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuVisible = true;

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener covers Back and touches outside the dialog.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener okCancelListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);

        aboutDialog.setMessage(msg)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a detached row, are ignored.
        if (position >= 0) {
            // Play the selected track...
            playTrackAt(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries its action in the group id and the row position in the item id;
     * onContextItemSelected decodes both. Track info is offered only for a non-null item, and the
     * ringtone entry only when hasPhoneService is true.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // NOTE: We use groupId elements to identify which submenu we're in.

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(MENU_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and treats the item id as the playlist row. Example: Alarm on row
     * 5 with write-settings access leads to ensureStorageForRingtone(3, 5); without that access,
     * ensureWriteSettingsForRingtone(3, 5) runs first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        int itemIndex;

        itemIndex = menuItem.getItemId();
        // An item id of -1 carries no row, so it goes straight to the superclass.
        if (itemIndex != -1) {
            switch (menuItem.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // On Android M and later the write-settings grant comes first; the storage
                        // permission is asked for only once it is present, either here or after
                        // the settings screen returns.
                        if (canWriteSettings()) {
                            ensureStorageForRingtone(REQUEST_SET_RINGTONE, itemIndex);
                            break;
                        }

                        ensureWriteSettingsForRingtone(REQUEST_SET_RINGTONE, itemIndex);
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageForRingtone(REQUEST_SET_NOTIFICATION, itemIndex);
                            break;
                        }

                        ensureWriteSettingsForRingtone(REQUEST_SET_NOTIFICATION, itemIndex);
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageForRingtone(REQUEST_SET_ALARM, itemIndex);
                            break;
                        }

                        ensureWriteSettingsForRingtone(REQUEST_SET_ALARM, itemIndex);
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // The item's text is shared; if it builds to "", the theme name in
                                // the listening_to format is used instead.
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultTitleIndex));
                                }

                                // Share the now-playing text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // The item is stored before showDialog, because onPrepareDialog reads
                            // pendingTrackItem to choose and start the right fetch.
                            pendingTrackItem = audioItem;

                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case MENU_GROUP_AUTOPLAY_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service downloads directly with autoplay on; otherwise
                            // the cache service is started with a DOWNLOAD intent whose extras
                            // carry the URL and an AUTOPLAY flag of true.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                // Start the cache service; it will download the file.
                                Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_GROUP_BACKGROUND_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Same as the autoplay download, but with the autoplay flag false in
                            // both the direct call and the intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                                break;
                            }

                            // Start the cache service; it will download the file.
                            Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                    break;

                case MENU_GROUP_CACHE:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                    playTrackAt(itemIndex);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_RESUME:
                    playTrackAt(itemIndex);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause is sent only when the service plays this playlist and the chosen row
                    // is its current track; any other row does nothing.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Audio162553.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Audio162553.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean didRestart = false;

                        // For the current track the player seeks to 0 and the stored cache
                        // progress resets. For any other row only the cache progress resets, which
                        // needs the cache service. The rows redraw only when something was reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }

                            didRestart = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);

                                didRestart = true;
                            }
                        }

                        if (didRestart) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // A bound cache service deletes the item directly; otherwise a DELETE
                            // intent starts the cache service with the URL.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                                break;
                            }

                            // Start the cache service.
                            Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        }
                    }
                    break;

                default:
                    // Groups not listed here are handed to the superclass, and its answer is
                    // returned directly.
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Builds the controls, wires the click listeners and the list, restores the saved state and
     * then chooses how to obtain the playlist. Binding and receiver registration wait for onStart,
     * so nothing here depends on the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio162553_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own ids instead of giving it a new one.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleIndex == -1) {
            defaultTitleIndex = ThemeHelper.getThemeId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState exactly; renaming one on either side silently
            // loses that value.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null saved item means a track info fetch was running when the activity went
            // away.
            gettingTrackInfo = pendingTrackItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");

            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        pendingRefresh = false;

        // If the manager is idle and the list is expandable, a load is requested: one day old at
        // most, or 0 while a track info dialog is showing or being fetched. A non-expandable list
        // is built from the four resource arrays here, using the stored modes.
        if (!Audio162553_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162553_track_types,
                    R.array.Audio162553_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = PLAYLIST_KEY;

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio162553_track_files, R.array.Audio162553_track_titles,
                        R.array.Audio162553_track_descriptions, R.array.Audio162553_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();

                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();

                refreshTrackList();
            }
        } else {
            // While the manager is still busy no new request is made, because its broadcast will
            // deliver the list. A restored instance keeps its saved flags; a fresh one recomputes
            // them, and the spinner restarts if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio162553_track_types,
                        R.array.Audio162553_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio162553_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White stands for "use the toolbar theme", and onToolbarSwatchReady later reapplies the
        // tints with the real text colour.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Managed dialogs. The GOT dialog's content view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState, and both its OK button and cancel clear showingTrackInfo, so a
     * recreated activity does not show it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case GOT_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this))
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface finishedListener) {
                        // Cancelling the progress dialog cancels the running fetch, forgets the
                        // item and removes the dialog, so the next request builds a fresh one;
                        // without a task nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * Runs every time a managed dialog is shown. For GOT, each section's heading, line and text
     * are hidden when its value is empty and shown otherwise. For GETTING, the fetch is started
     * from pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == GOT_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        // An empty or null title shows the track_has_no_title text rather than an
                        // empty line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling earlier could be cut short by a view that is not yet
                            // full height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollPosition);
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams fetch stream metadata unless this URL is the one that last returned
                // none; in that case the dialog opens at once with empty metadata.
                if (trackItem.type.isLiveStream()) {
                    if (hasNewHtml(trackItem.url)) {
                        this.pendingTrackItem = trackItem;

                        // Read the stream metadata from the URL.
                        MetadataFetchTask.DownloadListener trackInfoListener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfoDialog(trackItem, metadata);
                            }
                        };

                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(trackInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfoDialog(trackItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;

                    // Read the track info from the file.
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfoDialog(trackItem, TrackMetadata.empty());
                        }
                    };

                    // Assets are opened from the playlist folder. Example: folder "audio" and URL
                    // "track1.mp3" open "audio/track1.mp3", while a null or "" folder opens
                    // "track1.mp3".
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String filename = trackItem.url;
                            String strFolder = playlist != null ? playlist.folder : null;
                            String path = strFolder != null && !"".equals(strFolder) ? strFolder + "/" + filename : filename;

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // result dialog is posted with empty metadata, so the progress dialog
                            // does not stay up.
                            e.printStackTrace();

                            trackInfoTask = null;
                            this.pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(trackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read from their URL
                        // by RemoteMetadataTask.
                        RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(trackInfoListener);
                        trackInfoTask = remoteInfoTask;

                        remoteInfoTask.execute(new String[]{trackItem.url});
                    }
                }
            } else {
                // A null item means the request was cancelled or already finished, so a dialog
                // re-shown after recreation is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the track item is null, then we've been canceled.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }


    /**
     * The share entry is pinned to the action bar or removed, depending on shareMenuVisible. The
     * refresh entry stays only when needRefresh is set, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the running info fetch so it cannot call back into a destroyed activity, drops the
     * service reference and halts the blink timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * A refresh first saves the scroll and playback state, then re-expands the list from
     * resources. The repeat entries need a playlist and otherwise return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        int itemId = menuItem.getItemId();

        // Handle item selection
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";

                // Share prefers the service's now-playing text unless it equals the no_track
                // string, adding the URL for a remote item. Otherwise it builds the text from the
                // playlist's current item, and as a last fallback it uses the theme name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null) {
                        if (item.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }

                            nowPlayingText += item.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultTitleIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Both shuffle entries apply the mode and then return false, so the superclass is
                // also offered the selection.
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio162553.this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                result = false;
                break;
        }

        // Unhandled items and false results are passed on to the superclass.
        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Runs every time the menu opens, so the checked shuffle and repeat entries follow the stored
     * modes even after a change made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Handle submenu items here.  The parent menu item is just a header to the submenu.

        MenuItem shuffleModeParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeParent != null) {
            SubMenu shuffleModeMenu = shuffleModeParent.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem shuffleMode;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleMode = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeatModeParent = menu.findItem(R.id.repeat_mode);
        if (repeatModeParent != null) {
            SubMenu repeatModeMenu = repeatModeParent.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem repeatMode;

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        repeatMode = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        repeatMode = repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        repeatMode = repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        repeatMode = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses pendingTrackIndex rather than anything in the result, because the track is known only
     * from the request that started the prompt; it survives recreation through the instance state.
     * The pending fields are cleared after any request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the grant is now present and a request is
        // pending, the chain continues with the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    ensureStorageForRingtone(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the scroll row and playback state are current whenever the
        // activity leaves the foreground.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable lists: the manager's saved status decides what to do. EXPANDED
        // expands again, SAVED reloads the file with a one-day age limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio162553_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that we're doing a configuration change right now.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is captured only while it is showing, so a dialog closed
     * earlier does not overwrite the stored position.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollPosition = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollPosition);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);

        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);

        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Binds AudioService with the START action and player type 0, and serviceStarting blocks a
     * second bind until onStop. Each receiver is registered only while its field is null, and
     * onStop unregisters it and clears the field, so each start and stop pair registers exactly
     * once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, Audio162553.this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162553.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar up to date with whatever the service did while this activity was
        // stopped.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is still saving or expanding,
        // since its own result will produce the stored file.
        if (playlistExpandable && !Audio162553_PlaylistManager.isSavingOrExpanding(this)) {
            // The saving is performed asynchronously by the service.
            savePlaylistFile();
        }

        // A running cache pass is cancelled, which ends its loop early and skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            // This doesn't stop the service, but merely unbinds it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these caches makes the next updateSeekBar look the views up again and ends the
        // seekUpdater chain at its next tick.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A white swatch leaves the controls background unchanged, but the text colour is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int textColor) {
        if (toolbarBgColor != Color.WHITE) {
            toolbarColor = toolbarBgColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the current list to the service and plays its current index, or 0
                // when there is no playlist.
                case R.id.play:
                    // Start playing...
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, Audio162553.this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio162553.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio162553.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // Previous and next go to the service while it plays this list; otherwise only
                    // the local current index moves and the rows redraw, so the next play starts
                    // from there.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, Audio162553.this, audioService.getClass());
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
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, Audio162553.this, audioService.getClass());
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
                    break;

                case R.id.indicator_shuffle:
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast
                    // naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any
                    // other mode is left as it is.
                    switch (currentRepeatMode) {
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
                            // Do nothing.
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Context-menu group ids, each naming one action; the item id of the same entry carries the
     * row position, as set in onCreateContextMenu.
     */
    final static int MENU_GROUP_RINGTONE = 1;
    final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
    final static int MENU_GROUP_ALARM_SOUND = 3;
    final static int MENU_GROUP_SHARE = 4;
    final static int MENU_GROUP_INFO = 6;
    final static int MENU_GROUP_AUTOPLAY_DOWNLOAD = 11;
    final static int MENU_GROUP_BACKGROUND_DOWNLOAD = 12;
    final static int MENU_GROUP_CACHE = 13;
    final static int MENU_GROUP_PLAY = 14;
    final static int MENU_GROUP_RESUME = 15;
    final static int MENU_GROUP_PAUSE = 16;
    final static int MENU_GROUP_STOP = 17;
    final static int MENU_GROUP_REWIND = 18;
    final static int MENU_GROUP_DELETE = 19;
}
