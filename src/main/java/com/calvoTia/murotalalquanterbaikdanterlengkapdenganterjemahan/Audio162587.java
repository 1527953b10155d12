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
 * Implements View.OnClickListener for the control-strip buttons wired in onCreate, plus
 * PlaylistAdapter's item-click and context-menu callbacks. refreshList passes this activity to the
 * adapter's constructor, so row taps arrive in onItemClick and row menus in onCreateContextMenu.
 */
public class Audio162587 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {

    /*
     * Checks the cache state of the playlist items off the main thread
     */
    final class CacheStateTask
            extends AsyncTask<Void, Void, Boolean> {

        /**
         * The owning activity, whose playlist, audioService and cacheService fields the task reads
         * from its background thread. It must be assigned before execute, because doInBackground
         * dereferences it without a null check. The task sees whichever objects those fields hold
         * at the moment it reads them.
         */
        Audio162587 activity;

        /**
         * Walks every playlist item, brings each cache entry's flags in line with the file system
         * and the player, and returns true when at least one setDownloaded or setStatus call was
         * made, which tells onPostExecute to refresh the list. It returns false at once when there
         * is no playlist or no cache service. Each loop checks isCancelled, so cancelling the task
         * from onStop ends the walk at the next item.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean localChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A "downloaded" flag is kept only when the cache is enabled and the file also
                // exists. For example, with caching disabled an entry marked downloaded is reset
                // to false even if its file is still on disk, and with caching enabled but the
                // file deleted it is reset as well.
                final boolean autoDelete = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isCurrent is true when the service holds a list that matches this activity's
                    // list. When it does not, currentItem is AudioItem.empty(), and every later
                    // use of isCurrentItem is also ANDed with isCurrent, so no row of a list the
                    // service is not playing is treated as the playing row.
                    final boolean isCurrent
                            = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem
                            = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            // Worked out once per row and reused both by the stale-state reset and
                            // by the player-state copy further down.
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.contains(url)) {
                                final CacheItem cacheItem
                                        = activity.cacheService.getItem(url);
                                /*
                                 * If the item is marked as downloaded but the
                                 * cached file can't be confirmed, clear the
                                 * downloaded flag.
                                 */
                                if (cacheItem.downloaded
                                        && !(autoDelete
                                        && activity.isCachedFilePresent(url))) {
                                    // Only the flag changes here; the cache entry itself is not
                                    // removed. Trace: downloaded = true, autoDelete = true and the
                                    // file missing give !(true && false) = true, so the flag is
                                    // cleared and localChanged becomes true.
                                    activity.cacheService.setDownloaded(
                                            url,
                                            false);
                                    localChanged = true;
                                }
                                /*
                                 * If autoDownload is on and the item is
                                 * "queued", start downloading it.
                                 */
                                final CacheItem.CacheState state
                                        = cacheItem.state;
                                // Auto-download acts only on entries in the QUEUED state. Any
                                // entry that is not both auto-downloadable and QUEUED goes to the
                                // else branch, where a leftover PLAYING or STREAMING state is
                                // checked instead.
                                if ((autoDownload)
                                        && (state == CacheItem.CacheState.QUEUED)) {
                                    // Live streams and items that report themselves as not
                                    // cacheable are skipped, so a QUEUED live entry stays QUEUED
                                    // on every pass.
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
                                        // Uses the same download arguments as context-menu group
                                        // 12.
                                        activity.cacheService.download(
                                                item.url,
                                                false,
                                                false);
                                    }
                                } else {
                                    // Resets a PLAYING or STREAMING state left on any row that is
                                    // not the service's current track. Example: row B still marked
                                    // PLAYING while the service now plays row C gives B the
                                    // STOPPED state; row C is left alone here and updated in the
                                    // block below.
                                    if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                            && !(isCurrent
                                            && isCurrentItem)) {
                                        activity.cacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.STOPPED);
                                        localChanged = true;
                                    }
                                }
                            }
                            /*
                             * If this item is the current one, adjust its cache
                             * state to the player's state.
                             */
                            if (isCurrent
                                    && isCurrentItem) {
                                // Copies the player's state onto the current row. Playing while
                                // streaming gives STREAMING, playing while not streaming gives
                                // PLAYING, and paused gives PAUSED. A stopped player matches none
                                // of these cases, so the row keeps whatever state it had.
                                // localChanged is set on every write, even when the stored state
                                // was already the same.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.STREAMING);
                                        localChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.PLAYING);
                                        localChanged = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.PAUSED);
                                        localChanged = true;
                                    }
                                }
                            }
                        }
                    }
                    /*
                     * If there's no AudioService, just check for nonexistent
                     * files.
                     */
                } else {
                    // Without a bound player there is no current track to compare against. This
                    // pass therefore only clears downloaded flags whose files cannot be confirmed,
                    // using the same rule as the branch above, and leaves PLAYING or STREAMING
                    // states as they are.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (activity.cacheService.contains(url)) {
                                final CacheItem cacheItem
                                        = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded
                                        && !(autoDelete
                                        && activity.isCachedFilePresent(url))) {
                                    activity.cacheService.setDownloaded(
                                            url,
                                            false);
                                    localChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return localChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground. A cancelled task does nothing here. The
         * list is notified only when something changed and the RecyclerView has an adapter, so a
         * pass that changed nothing causes no rebind.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (isCancelled()) {
                return;
            }
            if (((Boolean) changed)
                    && (activity.recyclerView != null)) {
                /*
                 * Refresh the list.
                 */
                final RecyclerView.Adapter adapter
                        = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so it reacts only between those two calls.
     * Every branch sits inside the isPlaylistPlaying check, which means every broadcast is ignored
     * while the service holds a different list from the one this activity shows.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();

            if (isPlaylistPlaying()) {
                // STATE_CHANGED carries the new PlaybackState as the name of its constant.
                // Enum.valueOf throws if the extra is missing or names no constant, so the sender
                // must use the exact enum names.
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName
                            = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    final int playerType
                            = intent.getIntExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                                    0);
                    final AudioService.PlaybackState
                            state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped: seekBar may have been nulled by onStop, so it is looked up
                        // again here before it and the time text are reset to zero.
                        case Stopped:
                            /*
                             * Reset the seekBar to the stopped position
                             */
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            /*
                             * Set the play and pause buttons for the "stopped"
                             * state.
                             */
                            updatePlayPauseButtons(false);
                            /*
                             * Make the current-time text visible if it's
                             * blinking.
                             */
                            if (blinkTimer != null
                                    && currentTimeView
                                    != null) {
                                // Stopping the blink alone could leave the time view in its
                                // INVISIBLE phase, so its visibility is forced back to VISIBLE
                                // right afterwards. The Preparing and Playing cases repeat the
                                // same pair of calls.
                                blinkTimer.stop();
                                currentTimeView.setVisibility(
                                        View.VISIBLE);
                            }
                            /*
                             * Clear the track title unless it shows the "no
                             * track" text.
                             */
                            if (statusText != null
                                    && !statusText.equals(
                                    getString(
                                            R.string.no_track))) {
                                // Keeps the "no track" placeholder if that is what shows; any
                                // other title, such as the last track name or an error message, is
                                // blanked. statusText holds whatever setTrackTitle last stored, so
                                // this compares against the text actually on screen.
                                setTrackTitle("");
                            }
                            break;
                        // Preparing: the title switches to the service's now-playing text before
                        // playback starts, and updatePlayPauseButtons(true) shows the pause button
                        // while the track is still being prepared.
                        case Preparing:
                            if (audioService
                                    != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            /*
                             * Set the play and pause buttons for the
                             * "preparing" state.
                             */
                            updatePlayPauseButtons(true);
                            /*
                             * Make the current-time text visible if it's
                             * blinking.
                             */
                            if (blinkTimer != null
                                    && currentTimeView
                                    != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(
                                        View.VISIBLE);
                            }
                            /*
                             * Reset the seekBar to the starting position.
                             */
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Sets the bar's maximum from the track duration, restores the
                            // position and time labels, and starts the once-per-second
                            // progressUpdater while the service reports that it is playing.
                            updateSeekBar();
                            /*
                             * Set the play and pause buttons for the "playing"
                             * state.
                             */
                            updatePlayPauseButtons(true);
                            /*
                             * Make the current-time text visible if it's
                             * blinking.
                             */
                            if (blinkTimer != null
                                    && currentTimeView
                                    != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(
                                        View.VISIBLE);
                            }
                            break;
                        // Paused: the play button shows again, and blinkTimer starts toggling the
                        // current-time view through the Runnable built in the constructor. The
                        // Stopped, Preparing and Playing cases stop it again.
                        case Paused:
                            /*
                             * Set the play and pause buttons for the "paused"
                             * state.
                             */
                            updatePlayPauseButtons(false);
                            /*
                             * Make the current time text blink
                             */
                            if (blinkTimer
                                    != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    /*
                     * Tell the list to refresh itself to show the change of
                     * state in the currently-playing track, if it's visible.
                     */
                    final RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                    // Notifying the adapter rebinds every row, so the list is redrawn after any
                    // state change of the current track.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // POSITION_CHANGED: the same integer drives both the bar and the formatted
                    // time, so it has to be in the same unit as the getDuration value that
                    // updateSeekBar uses for the bar's maximum. A missing extra counts as position
                    // 0.
                    if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            final int pos
                                    = intent.getIntExtra(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION",
                                            0);
                            seekBar.setProgress(pos);
                            setCurrentTimeText(
                                    TimeFormatter.format(
                                            pos));
                        }
                    } else {
                        // NOW_PLAYING_TEXT_CHANGED: a missing or empty text becomes the "no track"
                        // string. Otherwise, if the service is stopped and the title shows
                        // something other than the "no track" string, the new text is replaced by
                        // "", so a stopped player leaves a blank title. Example: service Stopped,
                        // title "Track 1" and incoming "Track 2" give "".
                        if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String text
                                    = intent.getStringExtra(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                            if (text == null
                                    || text.length()
                                    == 0) {
                                text = getString(
                                        R.string.no_track);
                            } else {
                                if (audioService != null
                                        && audioService.getPlaybackState()
                                        == AudioService.PlaybackState.Stopped
                                        && statusText != null) {
                                    if (!statusText.equals(
                                            getString(
                                                    R.string.no_track))) {
                                        text = "";
                                    }
                                }
                            }
                            setTrackTitle(text);
                        } else {
                            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                            } else {
                                // ERROR: the service's error message replaces the title; a
                                // broadcast without a message leaves the title unchanged.
                                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                                    final String errorMessage
                                            = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                                    if (errorMessage != null) {
                                        setTrackTitle(errorMessage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and swaps them in. LOADED and EXPANDED take the list
     * from the manager's static slot, apply the stored shuffle and repeat modes, carry over the
     * service's current track and state, and refresh the UI. NOT_LOADED falls back to a fresh
     * expansion, and an ERROR carrying ERROR_EXPANDING only hides the refresh indicator.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be worked out before playlist is replaced below, so that it describes the
                // service's list relative to the old activity list. It is true when the service is
                // bound and holds either no list or one that matches the old list, and false when
                // the service is not bound. Example: not bound gives false; bound with no list
                // gives true.
                final boolean isCurrent
                        = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        ? true
                        : audioService.getPlaylist().matches(playlist));

                // Read from preferences before the swap, so the newly loaded list takes the user's
                // saved modes in place of whatever modes it arrived with.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Null means the manager has nothing to hand over; nothing below then runs, and
                // the current list, the service and the UI stay as they are.
                Playlist newPlaylist
                        = Audio162587_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    /*
                     * Hand the new playlist to the service, carrying over the
                     * current track and the player state.
                     */
                    do {
                        // The do/while(false) lets each break jump straight past the hand-over to
                        // the service; the receiver carries on with the list refresh in every
                        // case.
                        if (audioService == null
                                || (newPlaylist == null)) {
                            break;
                        }
                        final Playlist oldPlaylist
                                = audioService.getPlaylist();
                        if (oldPlaylist != null) {
                            final boolean sameContent
                                    = oldPlaylist.equals(playlist);
                            // When the service holds this same list, the new list keeps its own
                            // current index and only the player state below is copied across.
                            if (!sameContent) {
                                /*
                                 * Only a list from the same source takes over
                                 * the old list's current-track pointer.
                                 */
                                if (!oldPlaylist.matches(newPlaylist)) {
                                    // A list from a different source is not given to the service
                                    // at this point: the break skips setPlaylist as well as the
                                    // index copy. It can still reach the service through the
                                    // isCurrent step further down.
                                    break;
                                }
                                final int oldCurrent
                                        = oldPlaylist.getCurrentIndex();
                                int newCurrentIndex = oldCurrent;
                                // The old index is trusted only while it still points at the item
                                // the service is actually playing. If it is -1 or points at
                                // another item, the service's current item is searched for in the
                                // new list, first as an AudioItem and then by its URL alone.
                                if (oldCurrent
                                        == -1
                                        || (!AudioItem.areSame(oldPlaylist.getItem(oldCurrent),
                                        audioService.getCurrentItem()))) {
                                    /*
                                     * The index is invalid: try to find the
                                     * current item in the new playlist.
                                     */
                                    final AudioItem item
                                            = audioService.getCurrentItem();
                                    if (item != null) {
                                        final AudioItem currentItem
                                                = item;
                                        newCurrentIndex
                                                = newPlaylist.indexOf(
                                                        currentItem);
                                        if (newCurrentIndex
                                                == -1) {
                                            // A second lookup, keyed on the URL alone, for an item
                                            // that indexOf did not find.
                                            newCurrentIndex
                                                    = newPlaylist.indexOfUri(
                                                            currentItem.url);
                                        }
                                    } else {
                                        newCurrentIndex = -1;
                                    }
                                }
                                // setCurrentIndex is called only for an index that isValidIndex
                                // accepts; otherwise the new list keeps the current index it
                                // already had. Example: old index 4 names the playing item, so
                                // index 4 is copied over, provided the new list accepts it.
                                if (newPlaylist.isValidIndex(newCurrentIndex)) {
                                    newPlaylist.setCurrentIndex(newCurrentIndex);
                                }
                            }
                            // Copied whenever the service already had a list, including the
                            // same-content case, so the new list carries the player's
                            // PlaybackState.
                            newPlaylist.playbackState
                                    = audioService.getPlaybackState();
                        }
                        /*
                         * Give the service the new list.
                         */
                        audioService.setPlaylist(newPlaylist);
                        // Every setPlaylist call in this class is followed by startIndex = 0; keep
                        // the two together when changing this code.
                        audioService.startIndex = 0;
                    } while (false);

                    /*
                     * Tell the list to refresh itself
                     */
                    refreshList();
                    /*
                     * Set the shuffle/repeat mode icons
                     */
                    updateShuffleIcon(
                            getShuffleMode());
                    // The icons follow the stored modes rather than the list's fields; here the
                    // two agree, because the same values were just written into playlist.
                    updateRepeatIcon(
                            getRepeatMode());

                    /*
                     * Save the new list.
                     */
                    savePlaylist();

                    /*
                     * If the old list was the current list, copy the new list
                     * back to the service.
                     */
                    if (isCurrent) {
                        // playlist and newPlaylist are the same object at this point, so this
                        // repeats the hand-over whenever the service's previous list counted as
                        // current. It also covers the case the do-block skipped: a service list
                        // that matched the old activity list but not the new one is still replaced
                        // here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    /*
                     * Update the seekBar with the new list's current track and
                     * track position.
                     */
                    updateSeekBar();
                    /*
                     * If the current list is paused, blink the time.
                     */
                    if (audioService != null
                            && isPlaylistPlaying()
                            && audioService.getPlaybackState()
                            == AudioService.PlaybackState.Paused) {
                        // Restarts the blink of the paused time when the newly installed list is
                        // the service's and the player is paused, so the time keeps blinking after
                        // the swap.
                        if (blinkTimer
                                != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else {
                // PLAYLIST_NOT_LOADED: the manager could not load a list, so a full expansion from
                // the resource arrays is requested; its result arrives later as PLAYLIST_EXPANDED.
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    // PLAYLIST_EXPANDED goes through the same install steps as PLAYLIST_LOADED,
                    // but it calls neither savePlaylist (expandPlaylist already asks the manager
                    // to save after expanding) nor updateSeekBar. The refresh indicator is hidden
                    // even when no list was handed over.
                    if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        final boolean isCurrent
                                = (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                ? true
                                : audioService.getPlaylist().matches(playlist));
                        final Playlist.RepeatMode repeatMode = getRepeatMode();
                        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        final Playlist newPlaylist
                                = Audio162587_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            /*
                             * Hand the new playlist to the service, carrying
                             * over the current track and the player state.
                             */
                            do {
                                if (audioService == null
                                        || (newPlaylist == null)) {
                                    break;
                                }
                                final Playlist oldPlaylist
                                        = audioService.getPlaylist();
                                if (oldPlaylist != null) {
                                    final boolean sameContent
                                            = oldPlaylist.equals(playlist);
                                    if (!sameContent) {
                                        /*
                                         * Only a list from the same source
                                         * takes over the old list's
                                         * current-track pointer.
                                         */
                                        if (!oldPlaylist.matches(newPlaylist)) {
                                            break;
                                        }
                                        final int oldCurrent
                                                = oldPlaylist.getCurrentIndex();
                                        int newCurrentIndex = oldCurrent;
                                        if (oldCurrent
                                                == -1
                                                || (!AudioItem.areSame(oldPlaylist.getItem(oldCurrent),
                                                audioService.getCurrentItem()))) {
                                            /*
                                             * The index is invalid: try to find
                                             * the current item in the new
                                             * playlist.
                                             */
                                            final AudioItem item
                                                    = audioService.getCurrentItem();
                                            if (item != null) {
                                                final AudioItem currentItem
                                                        = item;
                                                newCurrentIndex
                                                        = newPlaylist.indexOf(
                                                                currentItem);
                                                if (newCurrentIndex
                                                        == -1) {
                                                    newCurrentIndex
                                                            = newPlaylist.indexOfUri(
                                                                    currentItem.url);
                                                }
                                            } else {
                                                newCurrentIndex = -1;
                                            }
                                        }
                                        if (newPlaylist.isValidIndex(newCurrentIndex)) {
                                            newPlaylist.setCurrentIndex(newCurrentIndex);
                                        }
                                    }
                                    newPlaylist.playbackState
                                            = audioService.getPlaybackState();
                                }
                                /*
                                 * Give the service the new list.
                                 */
                                audioService.setPlaylist(newPlaylist);
                                audioService.startIndex = 0;
                            } while (false);

                            /*
                             * Tell the list to refresh itself
                             */
                            refreshList();
                            /*
                             * Set the shuffle/repeat mode icons
                             */
                            updateShuffleIcon(
                                    getShuffleMode());
                            updateRepeatIcon(
                                    getRepeatMode());
                            /*
                             * If the old list was the current list, copy the
                             * new list back to the service.
                             */
                            if (isCurrent) {
                                // As with PLAYLIST_LOADED, this also reaches a service whose old
                                // list matched the previous activity list, even when the do-block
                                // above broke out early.
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        /*
                         * Hide the "playlist is refreshing" indicator.
                         */
                        hideRefreshItem();
                    } else {
                        if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            // Playlist manager errors carry the name of a PlaylistStatus constant.
                            // A missing name is ignored, and only ERROR_EXPANDING changes the UI,
                            // by stopping the refresh indicator; any other status leaves the
                            // indicator running.
                            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.ERROR".equals(action)) {
                                final String statusName
                                        = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                                if (statusName
                                        != null) {
                                    final PlaylistStatus status
                                            = PlaylistStatus.valueOf(statusName);
                                    switch (status) {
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
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    private static boolean isFirstRun = true;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures
     * it while the dialog is showing, onPrepareDialog scrolls back to it, and showTrackInfo resets
     * it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Title text for the track-info dialog; showTrackInfo may add the stream's current song title
     * after two line separators.
     */
    String trackInfoTitle;
    /**
     * The album, artist and year rows of the track-info dialog are shown only when their value is
     * non-empty. showTrackInfo sets all three to "", which hides those rows.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary for live streams, built from TrackMetadata in
     * showTrackInfo. It is empty for other items, which hides the ShoutCast section.
     */
    String trackInfoShoutcast;
    /**
     * Copied from the item's description; its section is hidden when the value is null or empty.
     */
    String trackInfoDescription;

    /*
     * Metadata retrieval
     */
    AudioItem pendingItem;
    /**
     * The metadata fetch that is running, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it with interruption. showTrackInfo clears it when the
     * results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewStatus compares a stream URL against this value to decide whether a live stream's
     * metadata is fetched again. Being volatile, a write made on one thread is visible to reads on
     * another. It is carried across recreation under the key "LastBad7Html".
     */
    volatile String lastStatusHtml;
    /*
     * Playlist expansion
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList call with a bound service, or the next service connection,
     * starts track 0. onCreate sets it to false, and each of those two paths resets it after
     * acting.
     */
    private boolean refreshPending;
    /*
     * Instance-state fields
     */
    private boolean retainingInstance;
    /**
     * Assigned in onCreate and dereferenced without null checks in several handlers, so none of
     * them may run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks "not yet resolved". onCreate replaces it with ThemeHelper.getThemeId, and the share
     * fallbacks use it to name the theme.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText" and applied again on
     * recreation, and the state handlers compare it with the "no track" string to decide whether
     * to blank the title.
     */
    private String statusText;
    /*
     * Activity-group handling
     */
    private static AndromoActivity.ParentChecker parentHelper;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this single Toast instance and replaces its text for each message.
     */
    private Toast toast = null;
    /**
     * Display rotation captured in onCreate; -1 means no display was available.
     */
    private int lastRotation = -1;
    /*
     * Menu handling
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress made before the options menu existed.
     * onCreateOptionsMenu shows the progress once refreshMenuItem has been found, and the flag is
     * saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it when the playlist is
     * expandable; otherwise the item is removed from the menu.
     */
    private boolean needRefreshAction;
    /*
     * Track info dialog
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be open. Its OK and cancel handlers clear it,
     * and it is saved so that onPrepareDialog fills the dialog again after recreation.
     */
    boolean showingTrackInfo;
    /*
     * File ops
     */
    private int pendingRequestCode = -1;
    /**
     * -1 means no sound request is pending; otherwise it holds the playlist position chosen from
     * the context menu. It is saved and restored under the key "PendingRingtoneType" even though
     * it holds a position, so that key must stay paired with this field in both places.
     */
    private int pendingTrackIndex = -1;
    /*
     * Playlist
     */
    private Playlist playlist;
    /**
     * Tint for active controls; applyThemeColors replaces it.
     */
    private int activeTint = 0xdfffffff;
    /**
     * Tint for the inactive shuffle and repeat icons; applyThemeColors derives it from activeTint.
     */
    private int inactiveTint = 0xdfffffff;
    /*
     * Service handling
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set when bindService is called from onStart or playTrack and cleared only in onStop, so
     * onStart does not bind a second time while a connection is still pending.
     */
    private boolean serviceStarting = false;
    private CacheHandle metadataLoader;
    /**
     * Non-null means the receiver is registered. onStop unregisters each receiver and nulls its
     * field, so the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /*
     * Menu options
     */
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which context-menu entries are added and whether the matching menu
     * actions do anything; all of them start true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share item, separately from shareEnabled, which controls the share
     * entry in the row context menu.
     */
    private boolean shareMenuEnabled = true;
    /*
     * Managing current track
     */
    private SeekBar seekBar;
    /**
     * The setters find these views lazily and cache them; onStop nulls trackTitleView and seekBar
     * so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /*
     * Cache
     */
    private AudioCacheService cacheService;
    /*
     * Manages blinking the time when paused
     */
    private BlinkTimer blinkTimer;
    /**
     * The visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /*
     * Cache state check
     */
    private CacheStateTask cacheCheckTask;
    /*
     * Posts work to the main thread
     */
    private final Handler handler = new Handler();

    static {
        // A single ParentChecker shared by all instances and used by isParentReachable.
        parentHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * The blink Runnable is built here, before any views exist, so it checks currentTimeView on
     * each tick and does nothing while that field is null. Trace from blinkVisible = false: the
     * first tick hides the time and flips the flag to true, the second shows it and flips it back,
     * and so on until blinkTimer.stop.
     */
    public Audio162587() {
        super();
        blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView
                        != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(
                                View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(
                                View.INVISIBLE);
                    }
                    blinkVisible
                            = !blinkVisible;
                }
            }
        });
    }

    /**
     * Builds share text as "Title (Artist, Album, Year)" from the non-empty parts only, appends
     * the URL for remote items, and wraps the result in the listening_to string. Examples: title
     * "T" and artist "A" give "T (A)"; title "T", album "B" and remote URL u give "T (B) u".
     * Without a title only the URL is used, and a null item gives listening_to formatted with "".
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item
                != null) {
            final String title = item.title;
            if (title
                    != null
                    && title.length()
                    > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null)
                        && (artist.length()
                        > 0);
                final boolean hasAlbum = (album != null)
                        && (album.length()
                        > 0);
                final boolean hasYear = (year != null)
                        && (year.length()
                        > 0);
                description = title;
                if ((hasArtist)
                        || (hasAlbum)
                        || (hasYear)) {
                    description = (description)
                            + " (";
                    if (hasArtist) {
                        description = (description)
                                + artist;
                        if (hasAlbum) {
                            description = (description)
                                    + ", "
                                    + album;
                        }
                        if (hasYear) {
                            description = (description)
                                    + ", "
                                    + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description = (description)
                                    + album;
                            if (hasYear) {
                                description = (description)
                                        + ", "
                                        + year;
                            }
                        } else {
                            if (hasYear) {
                                description = (description)
                                        + year;
                            }
                        }
                    }
                    description = (description)
                            + ")";
                }
                // Remote items get their URL appended even after a parenthesised part; the
                // separating space is added only when text came before it.
                if (item.isRemote()) {
                    if (description.length()
                            > 0) {
                        description = (description)
                                + " ";
                    }
                    description = (description)
                            + item.url;
                }
            } else {
                final String url = item.url;
                if (url
                        != null
                        && url.length()
                        > 0) {
                    description = item.url;
                }
            }
        }
        String shareText
                = getString(
                        R.string.listening_to,
                        description);
        return shareText;
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and position is the list
     * index. Both are parked in pendingRequestCode and pendingTrackIndex so they survive the
     * storage permission round trip. Both go back to -1 once the request is finished or refused.
     */
    private void requestWriteAndSetSound(final int requestCode,
                                         final int position) {
        // Set before any branch, so that both the rationale dialog's OK button and
        // onRequestPermissionsResult can read them later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // If the storage permission is already granted, the sound is set straight away below;
        // otherwise the system request runs, after the rationale dialog when one is needed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio162587.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog,
                                              final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode doubles as the permission request code, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to the sound
                                // type.
                                ActivityCompat.requestPermissions(
                                        Audio162587.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the permission is requested directly with the same
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
            // code sets nothing but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    setAsSound(
                            position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(
                            position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(
                            position,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load "Audio162587_playlist.json", passing maxAge in
     * milliseconds. onCreate passes 0 when a track-info dialog is involved and otherwise 1000 × 60
     * × 60 × 24 = 86,400,000, which is one day; onRestart uses the same one-day value.
     * PlaylistManagerReceiver handles the results.
     */
    private void loadPlaylistFile(final long maxAge) {
        final Intent intent
                = new Intent(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio162587_PlaylistManager.class);
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162587_playlist.json");
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(
                intent);
    }

    /**
     * Called when metadata is ready, possibly from a background callback, so it clears the task
     * references at once and posts all dialog work to the main-thread handler. The posted step
     * closes the progress dialog (3), fills the track-info fields from the item and its metadata,
     * and opens the info dialog (2), whose onPrepareDialog copies those fields into its views.
     */
    void showTrackInfo(final AudioItem first,
                               final TrackMetadata second) {
        metadataTask = null;
        pendingItem = null;
        if (handler
                != null) {
            handler.post(
                    new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(
                                    3);
                            // The platform line separator, used between the title and the song
                            // title and between the metadata lines.
                            final String eoln
                                    = System.getProperty("line.separator");
                            // TrackMetadata.empty() is compared by reference. Any other instance
                            // counts as real metadata.
                            if (second
                                    == null
                                    || second
                                    == TrackMetadata.empty()) {
                                trackInfoTitle
                                        = first.title;
                                trackInfoShoutcast
                                        = "";
                            } else {
                                // When the stream has a song title, it is added under the item
                                // title after one blank line. Example: title "Radio" and song
                                // "Song" give "Radio", newline, newline, "Song".
                                if (second.getSongTitle().length()
                                        > 0) {
                                    trackInfoTitle
                                            = first.title
                                            + eoln
                                            + eoln
                                            + second.getSongTitle();
                                } else {
                                    trackInfoTitle = first.title;
                                }
                                // online is treated as a flag: any non-zero value picks the online
                                // string.
                                final String status
                                        = (second.online
                                        != 0)
                                        ? getString(
                                                R.string.metadata_status_online)
                                        : getString(
                                                R.string.metadata_status_offline);
                                // Five lines: status, current and unique listeners, peak
                                // listeners, maximum listeners and bitrate, each from its own
                                // formatted resource string.
                                trackInfoShoutcast
                                        = status
                                        + eoln
                                        + getString(
                                                R.string.metadata_current_listeners,
                                                second.currentListeners,
                                                second.uniqueListeners)
                                        + eoln
                                        + getString(
                                                R.string.metadata_peak_listeners,
                                                second.peakListeners)
                                        + eoln
                                        + getString(
                                                R.string.metadata_max_listeners,
                                                second.maxListeners)
                                        + eoln
                                        + getString(
                                                R.string.metadata_bitrate,
                                                second.bitrate);
                            }
                            trackInfoArtist
                                    = "";
                            trackInfoAlbum
                                    = "";
                            trackInfoYear
                                    = "";
                            trackInfoDescription
                                    = first.description;
                            // A new track starts at the top of the dialog; only a restored state
                            // brings back a non-zero offset.
                            trackInfoScrollY
                                    = 0;
                            showingTrackInfo
                                    = true;
                            showDialog(
                                    2);
                            isNewStatus(
                                    first.url);
                        }
                    });
        }
    }

    /**
     * SEQUENTIAL and any other value reset the shuffle drawable and give it the inactive tint,
     * while SHUFFLE keeps the current drawable and only applies the active tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton icon
                = (ImageButton) findViewById(
                        R.id.indicator_shuffle);
        if (icon
                != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(
                            inactiveTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(
                            activeTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(
                            inactiveTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the mode in three places: the activity's list, the service's list and the
     * "PLAYLIST_MODE" preference. It then refreshes the icon and shows msg if that is non-empty.
     * Switching to SHUFFLE reshuffles the lists; switching to SEQUENTIAL only changes the flag
     * here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity list the service's list is always reshuffled; otherwise it is
                // reshuffled only when hasSameOrder reports that the two orders differ.
                final boolean shuffle
                        = ((playlist == null)
                        ? true
                        : !serviceList.hasSameOrder(
                                playlist));
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        /*
         * Set the icon
         */
        updateShuffleIcon(
                mode);
        // The same preferences file that getShuffleMode and the repeat-mode code use; commit
        // writes the change before returning.
        final SharedPreferences settings
                = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (settings
                != null) {
            final SharedPreferences.Editor editor
                    = settings.edit();
            if (editor
                    != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (msg != null
                && msg.length()
                > 0) {
            showToast(
                    msg);
        }
    }

    /**
     * OFF and any other value use the plain repeat drawable with the inactive tint; ALL_TRACKS
     * uses that drawable with the active tint, and ONE_TRACK switches to the repeat-one drawable
     * with the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView icon
                = (ImageView) findViewById(
                        R.id.indicator_repeat);
        if (icon
                != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(
                            inactiveTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(
                            ThemeUtils.getAttrColor(
                            this,
                            R.attr.colorPrimary));
                    icon.setColorFilter(
                            activeTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(
                            activeTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(
                            inactiveTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity's list and the "REPEAT_MODE"
     * preference. The service always receives the new mode, whatever list it holds.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(
                    mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        /*
         * Set the icon
         */
        updateRepeatIcon(
                mode);
        final SharedPreferences settings
                = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (settings
                != null) {
            final SharedPreferences.Editor editor
                    = settings.edit();
            if (editor
                    != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (msg != null
                && msg.length()
                > 0) {
            showToast(
                    msg);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the back key
     * or a tap outside goes to cancelListener. Both callers use that cancel path to clear the
     * pending request pair.
     */
    private void showChoiceDialog(final String message,
                                  final DialogInterface.OnClickListener listener,
                                  final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when it is requested and this
     * activity's list is the service's list; otherwise play shows, even while another list is
     * playing. Example: usePauseButton true with a list the service does not hold shows play.
     */
    private void updatePlayPauseButtons(final boolean usePauseButton) {
        final boolean pauseVisible
                = usePauseButton
                && isPlaylistPlaying();
        /*
         * Play button
         */
        if (playButton
                == null) {
            playButton
                    = (ImageButton) findViewById(
                            R.id.play);
        }
        if (playButton
                != null) {
            if (pauseVisible) {
                playButton.setVisibility(
                        View.GONE);
            } else {
                playButton.setVisibility(
                        View.VISIBLE);
            }
        }
        /*
         * Pause button
         */
        if (pauseButton
                == null) {
            pauseButton
                    = (ImageButton) findViewById(
                            R.id.pause);
        }
        if (pauseButton
                != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(
                        View.VISIBLE);
            } else {
                pauseButton.setVisibility(
                        View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty URI; otherwise checks that a file
     * exists at the path the cache service maps the URI to.
     */
    private boolean isCachedFilePresent(final String uri) {
        return cacheService != null
                && uri != null
                && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null value that differs from lastStatusHtml. Example: lastStatusHtml null and
     * URL u give true, and onPrepareDialog then fetches the stream metadata; false shows the info
     * without a fetch.
     */
    private boolean isNewStatus(final String html) {
        boolean isNew
                = html
                != null
                && !html.equals(lastStatusHtml);
        return isNew;
    }

    /**
     * Always shows the explanation dialog first. The positive button opens the system
     * write-settings screen for this package. Its return arrives in onActivityResult with request
     * code 50, and that step needs pendingRequestCode and pendingTrackIndex to still hold their
     * values, which this path leaves in place.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int position) {
        // Stored before the dialog opens, so onActivityResult can resume the same request once the
        // settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog,
                                      final int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        final Intent intent
                                = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        // Request code 50 is the code onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are dropped without a Toast being created.
     */
    private void showToast(final String message) {
        if (message
                != null
                && message.length()
                > 0) {
            if (toast
                    == null) {
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast
                    != null) {
                toast.setText(
                        message);
                toast.show();
            }
        }
    }

    /**
     * -1 means "derive the active tint from the toolbar theme"; any other value is used directly.
     * inactiveTint starts equal to activeTint and is replaced by the theme's inactive colour when
     * a toolbar theme exists. The tints then go onto the control strip: the active tint for play,
     * pause, previous, next and the texts, the inactive tint for shuffle and repeat.
     */
    private void applyThemeColors(int newColor) {
        if (newColor
                == -1) {
            // With newColor -1 and no toolbar theme attribute, activeTint keeps its previous
            // value, initially 0xdfffffff.
            final int toolbarTheme
                    = ThemeUtils.getAttrResourceId(
                            this,
                            R.attr.toolbar_theme);
            if (toolbarTheme
                    != 0) {
                activeTint
                        = ThemeUtils.getPrimaryColor(
                                ThemeUtils.getThemedContext(
                                        this,
                                        toolbarTheme));
            }
        } else {
            activeTint
                    = newColor;
        }
        inactiveTint
                = activeTint;
        final int toolbarTheme
                = ThemeUtils.getAttrResourceId(
                        this,
                        R.attr.toolbar_theme);
        if (toolbarTheme
                != 0) {
            final int inactiveColor
                    = ThemeUtils.getInactiveColor(
                            ThemeUtils.getThemedContext(
                                    this,
                                    toolbarTheme),
                            activeTint);
            inactiveTint
                    = inactiveColor;
        }
        final ImageView playIcon
                = (ImageView) findViewById(
                        R.id.play);
        if (playIcon
                != null) {
            playIcon.setColorFilter(
                    activeTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon
                = (ImageView) findViewById(
                        R.id.pause);
        if (pauseIcon
                != null) {
            pauseIcon.setColorFilter(
                    activeTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText
                = (TextView) findViewById(
                        R.id.track_title);
        if (titleText
                != null) {
            titleText.setTextColor(
                    activeTint);
        }
        final TextView currentTime
                = (TextView) findViewById(
                        R.id.time_current);
        if (currentTime
                != null) {
            currentTime.setTextColor(
                    activeTint);
        }
        final ImageView prevIcon
                = (ImageView) findViewById(
                        R.id.prev);
        if (prevIcon
                != null) {
            prevIcon.setColorFilter(
                    activeTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon
                = (ImageView) findViewById(
                        R.id.next);
        if (nextIcon
                != null) {
            nextIcon.setColorFilter(
                    activeTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon
                = (ImageView) findViewById(
                        R.id.indicator_shuffle);
        if (shuffleIcon
                != null) {
            shuffleIcon.setColorFilter(
                    inactiveTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon
                = (ImageView) findViewById(
                        R.id.indicator_repeat);
        if (repeatIcon
                != null) {
            repeatIcon.setColorFilter(
                    inactiveTint,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime
                = (TextView) findViewById(
                        R.id.time_total);
        if (totalTime
                != null) {
            totalTime.setTextColor(
                    activeTint);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream, and that a ringtone is only set on a
     * device with telephony. The first failure shows a long toast and ends the method through
     * break; when every check passes, SetRingtoneService is started with the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(final int position,
                            final int ringtoneType) {
        do {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage,
                                getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                break;
            }
            if (playlist == null) {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                break;
            }
            AudioItem selection;
            // An out-of-range position, such as -1, yields null and the "could not get selected
            // item" toast.
            if (playlist.isValidIndex(position)) {
                selection = playlist.getItem(position);
            } else {
                selection = null;
            }
            if (selection == null) {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                break;
            }
            if (selection.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                break;
            }
            // Only the ringtone type needs a phone radio; notification and alarm sounds can still
            // be set on devices without one.
            if (!hasTelephony()
                    && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                break;
            }
            // SetRingtoneReceiver is registered for this service's RINGTONE_SET and ERROR actions.
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                    selection);
            intent.putExtra(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);
            startService(intent);
        } while (false);
    }

    /**
     * Looks up the total-time view once and caches it; does nothing if the layout has no such
     * view.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView
                == null) {
            totalTimeView
                    = (TextView) findViewById(
                            R.id.time_total);
        }
        if (totalTimeView
                != null) {
            totalTimeView.setText(
                    text);
        }
    }

    /**
     * Marks the row as current in the activity's list, hands that list to the service with
     * autoplay off, and sends the play action with the index as TRACK_INDEX. The adapter lookup
     * only guards against an index it cannot resolve; with no service reference, only the current
     * index changes.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter
                = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track
                = (adapter != null)
                ? adapter.getItem(
                        index)
                : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent requestIntent
                        = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                requestIntent.putExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                        index);
                startService(requestIntent);
                // Nulling the cached title view makes the next updateSeekBar reload the title,
                // because updateSeekBar sets the title only when trackTitleView is null.
                trackTitleView = null;
                // When the service is not yet bound, binding with the same play intent lets
                // onServiceConnected update the seek bar once the service can be reached, and
                // serviceStarting keeps onStart from binding a second time meanwhile.
                if (serviceBound) {
                    updateSeekBar();
                } else {
                    serviceStarting = true;
                    bindService(
                            requestIntent,
                            audioConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * The same lazy lookup, for the current-time view that the blink Runnable also toggles.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView
                == null) {
            currentTimeView
                    = (TextView) findViewById(
                            R.id.time_current);
        }
        if (currentTimeView
                != null) {
            currentTimeView.setText(
                    text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162587_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Produces "audio_event": "Audio" lower-cased plus "_event".
     */
    private static String getEventName() {
        final String eventName
                = ("Audio".toLowerCase()
                + "_event");
        return eventName;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers may pass only the three sound types.
     */
    private String getSoundTypeName(final int ringtoneType) {
        final String typeString;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: "
                                + ringtoneType);
        }
        return typeString;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Activity class names read from R.array.activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final String[] parentClasses
                = getResources().getStringArray(
                        R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        final boolean is_parent_reachable
                = parentHelper.isReachable(
                        this,
                        "material");
        return is_parent_reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If that permission is now granted and
     * both pending values are set, the flow continues with the storage-permission step; if it is
     * not granted, the pending pair is cleared. The result is passed to super in every case.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1) {
                    requestWriteAndSetSound(
                            pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop need a service reference. Previous
     * and next go through the service only while it holds this activity's list and otherwise move
     * the list pointer locally. The shuffle and repeat buttons cycle the stored modes.
     */
    @Override
    public void onClick(final View v) {
        if (v
                != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // This list is handed to the service first, so the play action targets it,
                    // starting from its current index, or from 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent requestIntent
                            = new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    final int current
                            = (playlist
                            != null)
                            ? playlist.getCurrentIndex()
                            : 0;
                    requestIntent.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            current);
                    requestIntent.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                            0);
                    startService(
                            requestIntent);
                    final String event
                            = getEventName();
                    final String label
                            = getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        final Intent requestIntent
                                = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(
                                requestIntent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            final Intent requestIntent
                                    = new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(
                                    requestIntent);
                        }
                    } else {
                        if (id == R.id.prev) {
                            // When the service holds this list, the service moves back and plays;
                            // otherwise only the list pointer moves and the rows are redrawn, with
                            // no playback started.
                            if (isPlaylistPlaying()) {
                                final Intent requestIntent
                                        = new Intent(
                                                audioService.getPreviousAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                                startService(
                                        requestIntent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    final RecyclerView.Adapter adapter
                                            = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                // The same split as for previous: the service's next action when
                                // it holds this list, otherwise Playlist.advance with reason
                                // MANUAL and a row refresh.
                                if (isPlaylistPlaying()) {
                                    final Intent requestIntent
                                            = new Intent(
                                                    audioService.getNextAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                                    startService(
                                            requestIntent);
                                } else {
                                    if (playlist != null) {
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                                        final RecyclerView.Adapter adapter
                                                = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    final Playlist.ShuffleMode current
                                            = getShuffleMode();
                                    // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other
                                    // stored mode becomes SEQUENTIAL.
                                    if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(
                                                Playlist.ShuffleMode.SHUFFLE,
                                                getString(
                                                        R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(
                                                Playlist.ShuffleMode.SEQUENTIAL,
                                                getString(
                                                        R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        final Playlist.RepeatMode current
                                                = getRepeatMode();
                                        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                                        // each step with its own toast. Example: a stored
                                        // ALL_TRACKS turns repeat off.
                                        switch (current) {
                                            case OFF:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.ONE_TRACK,
                                                        getString(
                                                                R.string.repeating_current_song));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.OFF,
                                                        getString(
                                                                R.string.repeat_is_off));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.ALL_TRACKS,
                                                        getString(
                                                                R.string.repeating_all_songs));
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id carries the playlist position, because onCreateContextMenu passes it as itemId,
     * and the group id selects the action. Every handled group returns true, even when its action
     * was skipped because of a disabled flag or a missing playlist; unknown groups and id -1 go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean processed = false;
        do {
            final int index = item.getItemId();
            if (index == -1) {
                processed = super.onContextItemSelected(
                        item);
                break;
            }
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (ringtoneEnabled) {
                        // WRITE_SETTINGS is checked first. If it is already granted, the
                        // storage-permission step runs; otherwise the settings-screen flow runs
                        // and resumes from onActivityResult.
                        if (canWriteSettings()) {
                            requestWriteAndSetSound(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    processed = true;
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSetSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    processed = true;
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSetSound(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    processed = true;
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem
                                    = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText
                                        = describeItem(
                                                audioItem);
                                // A zero-length description falls back to the listening_to text
                                // with the theme name.
                                if (shareText.length()
                                        == 0) {
                                    shareText
                                            = getString(
                                                    R.string.listening_to,
                                                    ThemeHelper.getThemeName(
                                                            this,
                                                            themeColor));
                                }
                                shareIntent
                                        = new Intent(
                                                Intent.ACTION_SEND);
                                shareIntent.setType(
                                        "text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(
                                    shareIntent);
                        }
                    }
                    processed = true;
                    break;
                case 6:
                    // Track info
                    do {
                        if (playlist == null) {
                            break;
                        }
                        final AudioItem audioItem
                                = playlist.getItem(index);
                        if (audioItem == null) {
                            break;
                        }
                        final boolean isLive
                                = audioItem.type.isLiveStream();
                        // The item is parked in pendingItem and the progress dialog opens;
                        // onPrepareDialog for dialog 3 reads pendingItem and starts the metadata
                        // fetch.
                        pendingItem = audioItem;
                        showDialog(
                                3);
                    } while (false);
                    processed = true;
                    break;
                case 11:
                    // Download to the cache and play
                    do {
                        if (playlist == null) {
                            break;
                        }
                        final AudioItem audioItem
                                = playlist.getItem(index);
                        // Live streams and items that are not cacheable cannot be downloaded, so
                        // the request is ignored for them.
                        if ((audioItem == null)
                                || !audioItem.isCacheable()
                                || audioItem.type.isLiveStream()) {
                            break;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with FROM_URI and AUTOPLAY true, and
                        // startService starts the cache service if it is not running.
                        if (cacheService
                                != null) {
                            cacheService.download(
                                    audioItem.url,
                                    false,
                                    true);
                        } else {
                            final Intent requestIntent
                                    = new Intent(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            requestIntent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                    audioItem.url);
                            requestIntent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                    true);
                            startService(
                                    requestIntent);
                        }
                        final String event
                                = getEventName();
                        final String label
                                = getActivityTitleForAnalytics();
                    } while (false);
                    processed = true;
                    break;
                case 12:
                    // Download to the cache
                    do {
                        if (playlist == null) {
                            break;
                        }
                        final AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem == null)
                                || !audioItem.isCacheable()
                                || audioItem.type.isLiveStream()) {
                            break;
                        }
                        if (cacheService
                                != null) {
                            // The same as the group above, but with the third argument and
                            // AUTOPLAY set to false.
                            cacheService.download(
                                    audioItem.url,
                                    false,
                                    false);
                        } else {
                            final Intent requestIntent
                                    = new Intent(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            requestIntent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                    audioItem.url);
                            requestIntent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                    false);
                            startService(
                                    requestIntent);
                        }
                    } while (false);
                    processed = true;
                    break;
                case 13:
                    // Cancel the download
                    do {
                        // Cancelling needs a bound cache service; no intent path exists for it.
                        if (playlist == null
                                || (cacheService == null)) {
                            break;
                        }
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            break;
                        }
                        cacheService.cancelDownload(
                                audioItem.url);
                    } while (false);
                    processed = true;
                    break;
                case 14:
                    // Play
                    playTrack(
                            index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;
                case 15:
                    // Play
                    playTrack(
                            index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;
                case 16:
                    // Pause
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        // Pause and stop act only on the row that is the current item of the list
                        // the service holds; for any other row nothing is sent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent requestIntent
                                = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(
                                requestIntent);
                    }
                    processed = true;
                    break;
                case 17:
                    // Stop
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent requestIntent
                                = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(
                                requestIntent);
                    }
                    processed = true;
                    break;
                case 18:
                    // Reset the saved position
                    if (audioService != null
                            && playlist != null) {
                        boolean haveSelectedItem;
                        // On the playing row the player seeks to 0 and the cached resume position
                        // is zeroed. On any other row only the cached position is zeroed, and
                        // without a cache service nothing changes and no refresh happens.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(index),
                                        0);
                            }
                            haveSelectedItem = true;
                        } else if (cacheService
                                != null) {
                            cacheService.setProgress(
                                    playlist.getUri(index),
                                    0);
                            haveSelectedItem = true;
                        } else {
                            haveSelectedItem = false;
                        }
                        if (haveSelectedItem) {
                            final RecyclerView.Adapter adapter
                                    = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;
                case 19:
                    // Delete from the cache
                    do {
                        if (playlist == null) {
                            break;
                        }
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            break;
                        }
                        if (cacheService
                                != null) {
                            // A bound cache service deletes the entry directly; otherwise a DELETE
                            // intent with FROM_URI does it.
                            cacheService.deleteItem(
                                    audioItem.url);
                        } else {
                            final Intent requestIntent
                                    = new Intent(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            requestIntent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                    audioItem.url);
                            startService(
                                    requestIntent);
                        }
                    } while (false);
                    processed = true;
                    break;
                default:
                    processed = super.onContextItemSelected(
                            item);
                    break;
            }
        } while (false);
        return processed;
    }


    /**
     * Sets up the control strip and the list, restores saved fields, then decides where the
     * playlist comes from. A non-expandable list is built from resource arrays at once. An
     * expandable one is loaded through the playlist manager, unless the manager is already busy,
     * in which case its broadcast delivers the list. Finally it routes volume keys to the music
     * stream, attaches ads, records the rotation and applies the theme colours.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(
                savedInstanceState);
        setToolbarTitle(
                R.string.Audio162587_activity_title);
        final ViewStub controlStub
                = (ViewStub) findViewById(
                        R.id.music_controls);
        if (controlStub
                != null) {
            controlStub.setLayoutResource(
                    R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id; if
            // inflation returns nothing, the stub is hidden.
            controlStub.setInflatedId(View.NO_ID);
            final View inflated = controlStub.inflate();
            if (inflated
                    == null) {
                controlStub.setVisibility(
                        View.GONE);
            }
        }
        if (playButton
                == null) {
            playButton
                    = (ImageButton) findViewById(
                            R.id.play);
        }
        if (playButton
                != null) {
            // Each control gets this activity as its listener, and onClick dispatches on the view
            // id.
            playButton.setOnClickListener(
                    this);
        }
        if (pauseButton
                == null) {
            pauseButton
                    = (ImageButton) findViewById(
                            R.id.pause);
        }
        if (pauseButton
                != null) {
            pauseButton.setOnClickListener(
                    this);
        }
        final ImageButton prevButton
                = (ImageButton) findViewById(
                        R.id.prev);
        if (prevButton
                != null) {
            prevButton.setOnClickListener(
                    this);
        }
        final ImageButton nextButton
                = (ImageButton) findViewById(
                        R.id.next);
        if (nextButton
                != null) {
            nextButton.setOnClickListener(
                    this);
        }
        final ImageButton shuffleButton
                = (ImageButton) findViewById(
                        R.id.indicator_shuffle);
        if (shuffleButton
                != null) {
            shuffleButton.setOnClickListener(
                    this);
        }
        final ImageButton repeatButton
                = (ImageButton) findViewById(
                        R.id.indicator_repeat);
        if (repeatButton
                != null) {
            repeatButton.setOnClickListener(
                    this);
        }
        recyclerView
                = (RecyclerView) findViewById(
                        R.id.recycler);
        // Tells RecyclerView that changes to the adapter's contents do not change the
        // RecyclerView's own size.
        recyclerView.setHasFixedSize(
                true);
        layoutManager
                = new LinearLayoutManager(
                        this);
        recyclerView.setLayoutManager(
                layoutManager);
        if (themeColor
                == -1) {
            themeColor
                    = ThemeHelper.getThemeId(
                            this);
        }
        // True when a track-info fetch was pending or the info dialog was showing; it forces a max
        // age of 0 for the playlist load below.
        boolean apply_progress = false;
        if (savedInstanceState
                != null) {
            showingTrackInfo
                    = savedInstanceState.getBoolean(
                            "ShowingTrackInfo");
            lastStatusHtml
                    = savedInstanceState.getString(
                            "LastBad7Html");
            // The item whose metadata was being fetched, restored so that onPrepareDialog for
            // dialog 3 can work with it again.
            pendingItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingItem != null) {
                apply_progress
                        = true;
            } else {
                apply_progress
                        = showingTrackInfo;
            }
            trackInfoTitle
                    = savedInstanceState.getString(
                            "TrackInfoTitle");
            trackInfoAlbum
                    = savedInstanceState.getString(
                            "TrackInfoAlbum");
            trackInfoArtist
                    = savedInstanceState.getString(
                            "TrackInfoArtist");
            trackInfoYear
                    = savedInstanceState.getString(
                            "TrackInfoYear");
            trackInfoShoutcast
                    = savedInstanceState.getString(
                            "TrackInfoShoutcast");
            trackInfoDescription
                    = savedInstanceState.getString(
                            "TrackInfoDescription");
            trackInfoScrollY
                    = savedInstanceState.getInt(
                            "TrackInfoScrollY",
                            0);
            statusText
                    = savedInstanceState.getString(
                            "StatusText");
            if (statusText
                    != null) {
                setTrackTitle(
                        statusText);
            }
            progressWhenReady
                    = savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady");
            needRefreshAction
                    = savedInstanceState.getBoolean(
                            "NeedRefreshAction");
            playlistExpandable
                    = savedInstanceState.getBoolean(
                            "PlaylistIsExpandable");
            // Restores the pending sound request, so a permission result that arrives after
            // recreation can still finish. The track index uses the "PendingRingtoneType" key
            // written in onSaveInstanceState.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        }
        refreshPending
                = false;
        // The manager is checked first, so a load or expansion already in flight is not started
        // twice; its completion broadcast installs the list instead.
        if (!Audio162587_PlaylistManager.isLoadingOrExpanding(
                this)) {
            playlistExpandable
                    = Playlist.isExpandable(
                            this,
                            R.array.Audio162587_track_types,
                            R.array.Audio162587_track_files);
            if (playlistExpandable) {
                needRefreshAction
                        = true;
                // 0 when a track-info dialog is involved, otherwise one day: 1000 × 60 × 60 × 24 =
                // 86,400,000 ms.
                final long maxAge
                        = (showingTrackInfo || apply_progress)
                        ? 0L
                        : 1000 * 60 * 60 * 24;
                loadPlaylistFile(
                        maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // AUTOMATIC source, the stored modes and this class name, and shown at once.
                final Playlist.PlaylistExpander builder
                        = new Playlist.PlaylistExpander(
                                this);
                // The same id that expandPlaylist gives its builder.
                builder.id
                        = "Audio162587/playlist_593566_417767_162587";
                final Playlist.PlaylistExpander expander
                        = builder.fromResources(
                                this,
                                R.array.Audio162587_track_files,
                                R.array.Audio162587_track_titles,
                                R.array.Audio162587_track_descriptions,
                                R.array.Audio162587_track_types);
                expander.source
                        = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode
                        = getShuffleMode();
                expander.repeatMode
                        = getRepeatMode();
                expander.className
                        = getClass().getName();
                playlist
                        = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start works out expandability here; on recreation the saved
            // "PlaylistIsExpandable" and "NeedRefreshAction" values are kept.
            if (savedInstanceState
                    == null) {
                playlistExpandable
                        = Playlist.isExpandable(
                                this,
                                R.array.Audio162587_track_types,
                                R.array.Audio162587_track_files);
                needRefreshAction
                        = playlistExpandable;
            }
            // While the manager is still expanding, the refresh indicator is shown, or deferred
            // through progressWhenReady until the menu exists.
            if (Audio162587_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        /*
         * Cause the volume controls to control the audio stream the player will
         * use
         */
        setVolumeControlStream(
                AudioManager.STREAM_MUSIC);
        // Ads go into the contentAdLayout container.
        AdManager.attach(
                this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));
        final WindowManager windowManager
                = (WindowManager) getSystemService(
                        Context.WINDOW_SERVICE);
        // The rotation at creation time, kept in lastRotation.
        final Display display = windowManager.getDefaultDisplay();
        if (display
                != null) {
            lastRotation
                    = display.getRotation();
        }
        // -1 selects the toolbar-theme tint; onToolbarSwatchReady applies the colours again with
        // its own value.
        applyThemeColors(
                -1);
    }

    /**
     * Creates the managed dialogs. Dialog 3 is an indeterminate progress dialog shown while
     * metadata is fetched, and dialog 2 is the track-info dialog built on the audio_track_info
     * layout. onPrepareDialog starts or fills both of them; any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                final ProgressDialog progressDialog
                        = new ProgressDialog(
                                this);
                progressDialog.setMessage(
                        getString(
                                R.string.getting_track_info));
                progressDialog.setIndeterminate(
                        true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // Cancelling stops the running fetch with interruption and drops
                                // pendingItem, so the item is no longer saved; without a task, the
                                // dialog simply closes.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(
                                            3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            case 2:
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView
                        = LayoutInflater.from(
                                this).inflate(
                                R.layout.audio_track_info,
                                null);
                final Dialog dialog2
                        = new AlertDialog.Builder(
                                this)
                        .setCancelable(true)
                        .setView(
                                trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                                        final int which) {
                                        // Closing the dialog either way clears the flag, so the
                                        // saved state no longer asks for the dialog.
                                        showingTrackInfo
                                                = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        showingTrackInfo
                                                = false;
                                    }
                                })
                        .create();
                dialog = dialog2;
                break;
            default:
                dialog = super.onCreateDialog(
                        id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. The share item is either pinned to the toolbar with its icon or
     * removed, and the refresh item is kept and remembered only when needRefreshAction is set. A
     * refresh indicator requested earlier is shown at this point.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.audio_list_options_menu,
                menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem
                    = menu.findItem(
                            R.id.share);
            if (shareItem
                    != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem
                        != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(
                    R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem
                    = menu.findItem(
                            R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem
                    = null;
            menu.removeItem(
                    R.id.refresh);
        }
        final boolean handled
                = super.onCreateOptionsMenu(
                        inflater,
                        menu,
                        false);
        return handled;
    }

    /**
     * Stops the blink, cancels any metadata fetch and drops the service reference; unbinding is
     * done in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            // Only shows the "no current track" toast.
            case R.id.goto_current_track:
                do {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } while (false);
                break;
            // Saves the scroll position first, so refreshList scrolls the rebuilt list back to it,
            // and then starts a full expansion.
            case R.id.refresh:
                do {
                    saveListPosition();
                    expandPlaylist();
                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                } while (false);
                break;
            // The repeat items need a playlist; without one they go on to super as unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    break;
                }
                processed = false;
                break;
            case R.id.share:
                String shareText = "";
                // Prefers the service's now-playing text, ignoring the "no track" placeholder, and
                // appends the URL of a remote current item. When the service has no track, it
                // describes the current row of this list instead. Example: now playing "T" with
                // remote URL u gives listening_to("T") + " " + u.
                if (audioService != null && audioService.hasTrack()) {
                    final String trackName
                            = audioService.getNowPlayingText();
                    if (trackName
                            != null
                            && trackName.length()
                            > 0
                            && !trackName.equals(
                                    getString(
                                            R.string.no_track))) {
                        shareText
                                = getString(
                                        R.string.listening_to,
                                        trackName);
                    }
                    final AudioItem trackItem
                            = audioService.getCurrentItem();
                    if (trackItem != null
                            && trackItem.isRemote()) {
                        if (shareText.length()
                                > 0) {
                            shareText
                                    = shareText
                                    + " ";
                        }
                        shareText
                                = shareText
                                + trackItem.url;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex()
                        != -1) {
                    shareText
                            = describeItem(
                                    playlist.getCurrentItem());
                }
                // Falls back to the theme name when neither source produced any text.
                if (shareText.length()
                        == 0) {
                    shareText
                            = getString(
                                    R.string.listening_to,
                                    ThemeHelper.getThemeName(
                                            this,
                                            themeColor));
                }
                final Intent shareIntent
                        = new Intent(
                                Intent.ACTION_SEND);
                shareIntent.setType(
                        "text/plain");
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        shareText);
                startActivity(
                        shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                // processed stays false, so after the mode change the item also reaches
                // super.onOptionsItemSelected.
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                processed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent requestIntent
                            = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(
                            requestIntent);
                }
                break;
            default:
                processed = false;
                break;
        }
        // super is called only for items that were not handled above.
        boolean superProcessed
                = processed
                || super.onOptionsItemSelected(
                        item);
        return superProcessed;
    }

    /**
     * Saves the scroll position, the playback state and the current index on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id,
                                   final Dialog dialog) {
        super.onPrepareDialog(
                id,
                dialog);
        switch (id) {
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream fetches its stream metadata only when isNewStatus accepts the
                    // URL; otherwise the info is shown at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewStatus(
                                item.url)) {
                            pendingItem = item;
                            final MetadataFetchTask.DownloadListener callback
                                    = new Audio162587MetadataDownloadListener(this, item);
                            final MetadataFetchTask fetchTask
                                    = new MetadataFetchTask(
                                            callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(
                                    new String[]{item.url});
                        } else {
                            showTrackInfo(
                                    item,
                                    TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // The file's tags are not shown: the dialog gets no stream metadata.
                        final TrackInfoListener callback
                                = new TrackInfoListener() {

                                    @Override
                                    public void onTrackInfo(final TrackInfo info) {
                                        showTrackInfo(
                                                item,
                                                TrackMetadata.empty());
                                    }
                                };
                        // Bundled assets are read through a file descriptor from the assets
                        // folder; any other item goes to RemoteMetadataTask with its URL.
                        if (item.isAsset()) {
                            final AssetMetadataTask assetTask
                                    = new AssetMetadataTask(
                                            callback);
                            metadataTask = assetTask;
                            try {
                                final String uri = item.url;
                                final String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the folder and the item URL with "/" when a
                                // folder is set. Example: folder "audio" and URL "a.mp3" give
                                // "audio/a.mp3"; a null or empty folder gives "a.mp3".
                                final String path
                                        = folder != null && !"".equals(folder)
                                        ? folder + "/" + uri
                                        : uri;
                                assetTask.execute(
                                        new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // A missing or unreadable asset still gets its dialog: the task is
                                // dropped and showTrackInfo is posted with empty metadata, which
                                // still shows the item's title and description.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler
                                        != null) {
                                    handler.post(
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    showTrackInfo(
                                                            item,
                                                            TrackMetadata.empty());
                                                }
                                            });
                                }
                            }
                        } else {
                            final RemoteMetadataTask remoteTask
                                    = new RemoteMetadataTask(
                                            callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(
                                    new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so dialog 3 is removed;
                    // posting the removal defers it until this prepare call has returned.
                    if (handler
                            != null) {
                        handler.post(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(
                                                3);
                                    }
                                });
                    }
                }
                break;
            case 2:
                // Fills the info dialog only while showingTrackInfo is set. Each section (artist,
                // album, year, ShoutCast, description) shows with its heading and divider when its
                // value is non-empty and is set to GONE otherwise; the title falls back to
                // track_has_no_title.
                if (showingTrackInfo
                        && (trackInfoView != null)) {
                    /*
                     * Title
                     */
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            titleText.setText(
                                    trackInfoTitle);
                        } else {
                            titleText.setText(
                                    getString(
                                            R.string.track_has_no_title));
                        }
                    }

                    /*
                     * Artist
                     */
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistHeading
                                != null) {
                            artistHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (artistLine
                                != null) {
                            artistLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (artistText
                                != null) {
                            artistText.setText(
                                    trackInfoArtist);
                            artistText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (artistHeading
                                != null) {
                            artistHeading.setVisibility(
                                    View.GONE);
                        }
                        if (artistLine
                                != null) {
                            artistLine.setVisibility(
                                    View.GONE);
                        }
                        if (artistText
                                != null) {
                            artistText.setVisibility(
                                    View.GONE);
                        }
                    }

                    /*
                     * Album
                     */
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (albumHeading
                                != null) {
                            albumHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (albumLine
                                != null) {
                            albumLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (albumText
                                != null) {
                            albumText.setText(
                                    trackInfoAlbum);
                            albumText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (albumHeading
                                != null) {
                            albumHeading.setVisibility(
                                    View.GONE);
                        }
                        if (albumLine
                                != null) {
                            albumLine.setVisibility(
                                    View.GONE);
                        }
                        if (albumText
                                != null) {
                            albumText.setVisibility(
                                    View.GONE);
                        }
                    }

                    /*
                     * Year
                     */
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (yearHeading
                                != null) {
                            yearHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (yearLine
                                != null) {
                            yearLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (yearText
                                != null) {
                            yearText.setText(
                                    trackInfoYear);
                            yearText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (yearHeading
                                != null) {
                            yearHeading.setVisibility(
                                    View.GONE);
                        }
                        if (yearLine
                                != null) {
                            yearLine.setVisibility(
                                    View.GONE);
                        }
                        if (yearText
                                != null) {
                            yearText.setVisibility(
                                    View.GONE);
                        }
                    }

                    /*
                     * ShoutCast
                     */
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading
                                != null) {
                            shoutcastHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (shoutcastLine
                                != null) {
                            shoutcastLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (shoutcastText
                                != null) {
                            shoutcastText.setText(
                                    trackInfoShoutcast);
                            shoutcastText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading
                                != null) {
                            shoutcastHeading.setVisibility(
                                    View.GONE);
                        }
                        if (shoutcastLine
                                != null) {
                            shoutcastLine.setVisibility(
                                    View.GONE);
                        }
                        if (shoutcastText
                                != null) {
                            shoutcastText.setVisibility(
                                    View.GONE);
                        }
                    }

                    /*
                     * Description
                     */
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading
                                != null) {
                            descriptionHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (descriptionLine
                                != null) {
                            descriptionLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (descriptionText
                                != null) {
                            descriptionText.setText(
                                    trackInfoDescription);
                            descriptionText.setVisibility(
                                    View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog's views are
                            // laid out; trackInfoScrollY is read when the posted Runnable runs.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView
                                    != null) {
                                scrollView.post(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(
                                                        0,
                                                        trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (descriptionHeading
                                != null) {
                            descriptionHeading.setVisibility(
                                    View.GONE);
                        }
                        if (descriptionLine
                                != null) {
                            descriptionLine.setVisibility(
                                    View.GONE);
                        }
                        if (descriptionText
                                != null) {
                            descriptionText.setVisibility(
                                    View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the modes stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        /*
         * Shuffle
         */
        final MenuItem shuffleItem
                = menu.findItem(
                        R.id.shuffle_mode);
        if (shuffleItem
                != null) {
            final SubMenu shuffleMenu
                    = shuffleItem.getSubMenu();
            if (shuffleMenu
                    != null) {
                final int id
                        = (getShuffleMode()
                        == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                final MenuItem item
                        = shuffleMenu.findItem(
                                id);
                if (item != null) {
                    item.setChecked(
                            true);
                }
            }
        }
        /*
         * Repeat
         */
        final MenuItem repeatItem
                = menu.findItem(
                        R.id.repeat_mode);
        if (repeatItem
                != null) {
            final SubMenu repeatMenu
                    = repeatItem.getSubMenu();
            if (repeatMenu
                    != null) {
                final Playlist.RepeatMode mode
                        = getRepeatMode();
                // Defaults to the off entry if the mode matches none of the three cases.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                final MenuItem item
                        = repeatMenu.findItem(
                                id);
                if (item != null) {
                    item.setChecked(
                            true);
                }
            }
        }
        final boolean handled
                = super.onPrepareOptionsMenu(
                        menu);
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Codes 1, 2 and 3 come from requestWriteAndSetSound. Here pendingTrackIndex holds the
        // list position, and the RingtoneManager type is taken from the code. grantResults can be
        // empty when the request is interrupted, which is why the length is checked.
        switch (requestCode) {
            case 1:
                if (grantResults.length
                        > 0
                        && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length
                        > 0
                        && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length
                        > 0
                        && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }
        // Cleared after every request code, including those passed to super, so a finished or
        // refused request never resumes later.
        pendingRequestCode
                = -1;
        pendingTrackIndex
                = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart: status EXPANDED starts a new expansion,
     * SAVED reloads the file with a one-day age limit, and any other status does nothing. Ads are
     * refreshed only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status
                    = Audio162587_PlaylistManager.readStatus(
                            this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    final long maxAge = 1000 * 60 * 60 * 24;
                    loadPlaylistFile(
                            maxAge);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(
                state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the framework is keeping a non-configuration instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance
                = true;
        final Object result
                = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is captured only while the info
     * dialog is open; otherwise onCreate falls back to its default of 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(
                outState);
        // AudioItem is stored as a Parcelable, and only while a fetch is pending.
        if (pendingItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo",
                    pendingItem);
        }
        outState.putString(
                "LastBad7Html",
                lastStatusHtml);
        outState.putBoolean(
                "ShowingTrackInfo",
                showingTrackInfo);
        if (showingTrackInfo
                && (trackInfoView != null)) {
            final View scrollView
                    = trackInfoView.findViewById(
                            R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY
                        = scrollView.getScrollY();
                outState.putInt(
                        "TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString(
                "TrackInfoTitle",
                trackInfoTitle);
        outState.putString(
                "TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString(
                "TrackInfoArtist",
                trackInfoArtist);
        outState.putString(
                "TrackInfoYear",
                trackInfoYear);
        outState.putString(
                "TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString(
                "TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean(
                "StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);
        outState.putString(
                "StatusText",
                statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneType", pendingTrackIndex);
    }

    /**
     * Refreshes the play mode, binds to AudioService with the START action unless a bind is
     * already pending, registers whichever of the three receivers are missing, and updates the
     * seek bar. onStop undoes the bind and the registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType
                = PodcastPreferences.getPlayMode(this);
        if (!serviceBound
                && !serviceStarting) {
            // Set before bindService, so a second onStart or a playTrack call that comes before
            // onServiceConnected does not bind again.
            serviceStarting
                    = true;
            final Intent requestIntent
                    = new Intent(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            requestIntent.putExtra(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                    0);
            bindService(
                    requestIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver
                == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            audioReceiver
                    = new AudioServiceReceiver();
            if (audioReceiver
                    != null) {
                registerAppReceiver(
                        audioReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver
                == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            ringtoneReceiver
                    = new SetRingtoneReceiver();
            if (ringtoneReceiver
                    != null) {
                registerAppReceiver(
                        ringtoneReceiver,
                        filter);
            }
        }
        if (playlistReceiver
                == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            playlistReceiver
                    = new PlaylistManagerReceiver();
            if (playlistReceiver
                    != null) {
                registerAppReceiver(
                        playlistReceiver,
                        filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache check, unbinds the service, unregisters all three receivers, and forgets the views
     * that are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio162587_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // A bind that is still pending is undone as well, because bindService has already been
        // called.
        if (serviceBound || serviceStarting) {
            unbindService(
                    audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        /*
         * Unregister audioReceiver
         */
        if (audioReceiver != null) {
            unregisterReceiver(
                    audioReceiver);
            audioReceiver = null;
        }
        /*
         * Unregister ringtoneReceiver
         */
        if (ringtoneReceiver != null) {
            unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }
        /*
         * Unregister playlistReceiver
         */
        if (playlistReceiver != null) {
            unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so that the next setter or updateSeekBar call looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * -1 means no swatch is available; otherwise the control strip takes the toolbar colour.
     * applyThemeColors then receives the inactive value, where -1 selects the toolbar-theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch,
                                        final int inactive) {
        if (swatch
                != -1) {
            toolbarColor = swatch;
            final LinearLayout control_area
                    = (LinearLayout) findViewById(
                            R.id.music_controls);
            if (control_area
                    != null) {
                control_area.setBackgroundColor(
                        toolbarColor);
            }
        }
        applyThemeColors(
                inactive);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position, and its group id is the action
     * onContextItemSelected runs: 6 info, 1 ringtone (only with telephony), 2 notification, 3
     * alarm and 4 share. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu,
                                               final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives in the saved
     * state and is applied once the view exists.
     */
    private void setTrackTitle(final String title) {
        statusText
                = title;
        if (trackTitleView
                == null) {
            trackTitleView
                    = (TextView) findViewById(
                            R.id.track_title);
        }
        if (trackTitleView
                != null) {
            trackTitleView.setText(
                    title);
        }
    }

    /**
     * Builds a list carrying the shared id, AUTOMATIC source, the stored modes and this class
     * name, puts it in the manager's static slot, and asks the manager to expand it from the four
     * resource arrays and to save it afterwards. The finished list arrives through
     * PLAYLIST_EXPANDED, and the refresh indicator shows until then.
     */
    private void expandPlaylist() {
        final Intent requestIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio162587_PlaylistManager.class);
        final Playlist.PlaylistExpander builder
                = new Playlist.PlaylistExpander(
                        this);
        builder.id
                = "Audio162587/playlist_593566_417767_162587";
        builder.source
                = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode
                = getShuffleMode();
        builder.repeatMode
                = getRepeatMode();
        builder.className
                = getClass().getName();
        final Playlist newPlaylist
                = builder.build();
        Audio162587_PlaylistManager.setCurrentPlaylist(
                newPlaylist);
        requestIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio162587_track_files);
        requestIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio162587_track_titles);
        requestIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio162587_track_descriptions);
        requestIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio162587_track_types);
        requestIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162587_playlist.json");
        requestIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(
                requestIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the list into it, then scrolls to the
     * saved "listIndex" (0 if none is stored). A pending refresh plays track 0 when the player is
     * stopped, or when it is paused on another list; a player that is playing, or is paused on
     * this list, is left alone.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio162587));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences settings
                    = getPreferences(MODE_PRIVATE);
            if (settings
                    != null) {
                final int selectionIndex = settings.getInt(
                        "listIndex",
                        0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selectionIndex);
                }
            }
            /*
             * If a refresh is pending, start playing the first track of the
             * list when the player is idle.
             */
            if (refreshPending
                    && (playlist != null)
                    && (audioService != null)) {
                final boolean isCurrent
                        = playlist.matches(
                                audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isCurrent)) {
                    playTrack(
                            0);
                }
                refreshPending
                        = false;
            }
        }
    }

    /**
     * Reads "REPEAT_MODE" from the shared AudioActivity preferences, with OFF as the default;
     * Enum.valueOf throws if the stored name matches no constant. The playlist, service and OFF
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences settings
                = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (settings
                != null) {
            final String modeName
                    = settings.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            mode
                    = Playlist.RepeatMode.valueOf(
                            modeName);
        }
        if (mode
                == null) {
            if (playlist
                    != null) {
                mode
                        = playlist.repeatMode;
            } else {
                if (audioService
                        != null) {
                    mode
                            = audioService.getRepeatMode();
                } else {
                    mode
                            = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * The same lookup as getRepeatMode, using "PLAYLIST_MODE" with a SEQUENTIAL default and the
     * same fallback chain.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences settings
                = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (settings
                != null) {
            final String modeName
                    = settings.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode
                    = Playlist.ShuffleMode.valueOf(
                            modeName);
        }
        if (mode
                == null) {
            if (playlist
                    != null) {
                mode
                        = playlist.shuffleMode;
            } else {
                if (audioService
                        != null) {
                    mode
                            = audioService.getShuffleMode();
                } else {
                    mode
                            = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) as "listIndex" in the
     * activity's own preferences, which are separate from the AudioActivity file, together with
     * the list's playback state and current index. refreshList reads "listIndex" back to restore
     * the scroll position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            final int selectionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int itemIndex = (selectionIndex
                    == -1)
                    ? 0
                    : selectionIndex;
            final SharedPreferences settings
                    = getPreferences(MODE_PRIVATE);
            if (settings
                    != null) {
                final SharedPreferences.Editor editor
                        = settings.edit();
                if (editor
                        != null) {
                    editor.putInt(
                            "listIndex",
                            itemIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that matches this one, whatever the player is doing:
     * a stopped or paused player counts too. Most UI updates in this class are gated on this
     * check.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if ((audioService
                != null)
                && (playlist
                != null)) {
            playing
                    = playlist.matches(
                            audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * WRITE_SETTINGS is a runtime grant only from API 23 (M); on earlier versions it is reported
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.M) {
            allowed
                    = Settings.System.canWrite(this);
        } else {
            allowed
                    = true;
        }
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean result;
        final TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager
                == null) {
            result
                    = true;
        } else {
            final int phoneType
                    = telephonyManager.getPhoneType();
            result
                    = (phoneType
                    != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(
                    refreshMenuItem);
            progressWhenReady
                    = false;
        } else {
            progressWhenReady
                    = true;
        }
    }

    /**
     * Clears the deferred request in every case, even when there is no menu item.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(
                    refreshMenuItem);
        }
        progressWhenReady
                = false;
    }

    /**
     * Finds the seek bar again on each call. When the service holds this list, it enables the bar,
     * sets its maximum, position and time labels from the service (an unknown value of -1 shows
     * 0:00), schedules progressUpdater while playing, installs the drag listener and sets the
     * buttons; otherwise it disables the bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            final boolean isPlaylistPlaying = audioService != null && isPlaylistPlaying();
            if (isPlaylistPlaying) {
                seekBar.setEnabled(
                        true);
                boolean isPrepared = audioService.hasTrack();
                if (isPrepared) {
                    seekBar.setMax(
                            audioService.getDuration());
                    // The title is filled in only when the cached view is null, which playTrack
                    // and onStop arrange; otherwise the title on screen is kept.
                    if (trackTitleView
                            == null) {
                        setTrackTitle(
                                audioService.getNowPlayingText());
                    }
                    final int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(
                                currentPos);
                        setCurrentTimeText(
                                TimeFormatter.format(
                                        currentPos));
                    } else {
                        seekBar.setProgress(
                                0);
                        setCurrentTimeText(
                                "0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(
                                TimeFormatter.format(
                                        totalTime));
                    } else {
                        setTotalTimeText(
                                "0:00");
                    }
                    if (audioService.isPlaying()) {
                        // One-second updates start here and continue from progressUpdater for as
                        // long as the player keeps playing.
                        seekBar.postDelayed(
                                progressUpdater,
                                1000);
                    }
                } else {
                    seekBar.setProgress(
                            0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar,
                                                        final int progress,
                                                        final boolean fromUser) {
                        // Only a user drag seeks the player, and only while this list is the one
                        // playing; the time label follows the thumb either way.
                        if (fromUser
                                && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(
                                        progress);
                            }
                            final String text = TimeFormatter.format(progress);
                            setCurrentTimeText(
                                    text);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(
                        audioService.isPlaying());
            } else {
                seekBar.setEnabled(
                        false);
            }
        }
    }

    /**
     * Puts this list into the manager's static slot before starting the SAVE request, so the
     * manager's SAVE handling finds this list there.
     */
    private void savePlaylist() {
        final Intent requestIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162587.PlaylistManager.action.SAVE",
                null,
                this,
                Audio162587_PlaylistManager.class);
        requestIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162587_playlist.json");
        Audio162587_PlaylistManager.setCurrentPlaylist(
                playlist);
        startService(
                requestIntent);
    }
    /*
     * Updates the seek bar and the current time while playing
     */
    private Runnable progressUpdater = new Runnable() {

        // Reads the position on each tick; a position of -1 sets progress -1 and the 0:00 label.
        // It reposts itself every 1000 ms only while the player reports playing, so a pause or
        // stop ends the chain until updateSeekBar starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(
                                pos);
                        final String text = TimeFormatter.format(pos);
                        setCurrentTimeText(
                                text);
                    } else {
                        seekBar.setProgress(
                                pos);
                        setCurrentTimeText(
                                "0:00");
                    }
                    final boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(
                                progressUpdater,
                                1000);
                    }
                }
            }
        }
    };
    /*
     * AudioService service connection
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the AudioService from the binder, updates the seek bar and restarts the blink for
        // a paused player. It then reconciles the lists: a service with no list or an empty list
        // receives this activity's list with autoplay off, while a service holding a matching list
        // becomes the source, and the activity and the adapter switch to the service's object.
        // Finally a pending refresh plays track 0 and the icons are refreshed.
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            /*
             * Update the seekBar
             */
            updateSeekBar();
            /*
             * Start blinking the time if it's paused
             */
            if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer
                        != null) {
                    blinkTimer.start();
                }
            }
            do {
                if (playlist == null
                        || (audioService == null)) {
                    break;
                }
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList
                        == null)
                        || (serviceList.size()
                        == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    /*
                     * If the service is playing the same playlist, use the
                     * service's copy so the list shows its state.
                     */
                    boolean isEquivalent = playlist.matches(
                            serviceList);
                    if (isEquivalent) {
                        // From here on, playlist and the service's list are one object, so a
                        // change made through either reference is seen through both.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                /*
                 * If a refresh is pending, play the first track of the list.
                 */
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            } while (false);
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is asked to load "Audio162587_cache.dat"; on disconnection
     * cacheBound and metadataLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className,
                final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad(
                    "Audio162587_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            metadataLoader = null;
        }
    };
}
