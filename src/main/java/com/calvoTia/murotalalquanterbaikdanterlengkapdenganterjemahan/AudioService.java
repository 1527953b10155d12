package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * The player. The screens bind it to hand it their playlist and to read its state, and start it
 * with its actions (play, pause, stop, next, previous) to drive it. It plays the playlist's tracks
 * with a MediaPlayer: asset files (under the playlist's folder), a remote track's downloaded file
 * when the offline cache holds one, and web addresses otherwise. When a track ends it moves on by
 * the playlist's shuffle and repeat rules. It tells about every change by broadcast, and shows a
 * notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Where the player stands; STATE_CHANGED's STATE extra holds the name. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan";
    private static final String ACTION_START = PACKAGE + ".audio.action.START";
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PACKAGE + ".extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The track that START plays when its AUTOPLAY asks for it (TRACK_INDEX sets it), and that the
     * play action plays when its intent names no track. The screens reset it to 0, and autoPlay to
     * false, when they hand over a playlist.
     */
    public int startIndex;
    /** Whether START plays startIndex; its AUTOPLAY extra sets it. */
    private boolean autoPlay;

    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    /** The track the player holds, which stays while the playlist's current index moves. */
    private AudioItem currentItem;
    private boolean streaming;
    /** Where the track being prepared starts, in milliseconds. */
    private int seekPosition;

    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Plays a track that the offline cache was asked to download and play, once it is there. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && playlist != null) {
                final int index = playlist.indexOfUri(intent.getStringExtra(EXTRA_FROM_URI));
                if (index != -1) {
                    play(index, 0);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        final IntentFilter filter = new IntentFilter(PACKAGE + ".AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            readPlayerType(intent);
            if (action.equals(ACTION_START)) {
                startIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
                autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, autoPlay);
                if (autoPlay) {
                    play(startIndex, intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
                }
            } else if (action.equals(ACTION_PLAY)) {
                playOrResume(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
            } else if (action.equals(ACTION_PAUSE)) {
                pause();
            } else if (action.equals(ACTION_STOP)) {
                stop();
            } else if (action.equals(ACTION_NEXT)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex(), 0);
                }
            } else if (action.equals(ACTION_PREVIOUS)) {
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex(), 0);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        stopForeground(true);
        unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void readPlayerType(Intent intent) {
        playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal())];
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist that play, next, previous and the end of a track go by. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the player holds a prepared track: its duration and position are known. */
    public boolean hasTrack() {
        return prepared;
    }

    /** True when the track comes from the web rather than from an asset or a downloaded file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The track the player holds, or null before the first one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track the player holds; empty before the first one. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The position in the track in milliseconds, or -1 without a prepared track. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Moves the prepared track to the given position in milliseconds and broadcasts it. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * Resumes the track at index when it is paused and leaves it when it plays; any other track is
     * played from its start. An index out of range plays the first track in play order.
     */
    private void playOrResume(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        final boolean sameTrack = AudioItem.areSame(currentItem, playlist.getItem(index));
        if (sameTrack && state == PlaybackState.Paused) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else if (!sameTrack || state == PlaybackState.Stopped) {
            play(index, 0);
        }
    }

    /**
     * Makes the track at index current and prepares it, to play from position. A track that can't
     * be opened is reported by ERROR, and the player stops.
     */
    private void play(int index, int position) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        seekPosition = position;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(currentItem);
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            final String folder = playlist.folder;
            final AssetFileDescriptor file = getAssets().openFd(
                    folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            try {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
        } else if (cacheService != null && cacheService.isSaved(item.url)
                && new File(cacheService.getFilePath(item.url)).exists()) {
            player.setDataSource(cacheService.getFilePath(item.url));
        } else {
            streaming = true;
            player.setDataSource(item.url);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekPosition > 0) {
            mp.seekTo(seekPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's rules; past the end of a list that doesn't repeat, it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.track_not_available)));
        stop();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Sets the state, broadcasts it, and shows the notification while playing. */
    private void setState(PlaybackState newState) {
        state = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()).putExtra(EXTRA_CURRENT_ITEM, currentItem));
        if (state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /** The track's title over the playlist's; a tap opens the playlist's screen. */
    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(true);
        if (playlist != null && playlist.className != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, playlist.className),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        return builder.build();
    }
}
