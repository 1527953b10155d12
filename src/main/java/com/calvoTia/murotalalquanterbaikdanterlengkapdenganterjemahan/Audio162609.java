/*
 * Screen that lists the tracks of one audio playlist and drives playback through a bound
 * AudioService. Playlists arrive from Audio162609_PlaylistManager: an intent starts a load, expand
 * or save, the result comes back as a broadcast, and the list object itself passes through the
 * manager's static current-playlist slot. The playlist field is shared with the service when their
 * contents match, so many handlers first ask isPlaylistActive() whether to command the service or
 * only move the local list. onStart binds and registers receivers, and onStop undoes both and
 * saves the list. Shuffle and repeat modes persist in shared preferences.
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
 * The adapter reports row taps through onItemClick and builds row menus through
 * onCreateContextMenu. Both callbacks reach this activity because refreshTrackList passes it as
 * the listener for both.
 */
public class Audio162609 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Holds the last text given to setTrackTitle, even when no title view exists. It is saved
     * under "StatusText", and it is compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item. Otherwise it is null, which is why
     * start and stop of the refresh animation both test it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * onCreate resets this to false. While it is true, refreshTrackList or a fresh service
     * connection starts track 0 and then clears it.
     */
    private boolean refreshPending;
    /**
     * Remembers a refresh animation that was asked for before the options menu existed.
     * onCreateOptionsMenu replays it once the refresh item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It follows playlistExpandable and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the type and file arrays. It chooses between the
     * manager's load and expand round trip and a direct build from resources, and it also gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set true when the framework asks for a non-configuration instance and set false again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Filled by playerConnection when the bind completes and cleared in onDestroy. An unbind in
     * onStop leaves the reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When this is null, the delete and download context actions send intents to AudioCacheService
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * RecyclerView holding one row per playlist item. Its adapter is created lazily by
     * refreshTrackList.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * True while the track information dialog (id 2) is meant to be visible. The dialog's OK and
     * cancel listeners clear it. The flag is saved so the dialog's contents survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description inside the info dialog. It is read from the view when
     * state is saved and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The five trackInfo strings are the text of dialog 2. They are filled by showTrackInfo or by
     * the asset error path, and each empty one hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * -1 means the theme is not resolved yet. onCreate asks ThemeHelper for the id, and the share
     * fallbacks later use the theme's name.
     */
    int themeId = -1;
    /**
     * The item whose information is being fetched while progress dialog 3 is up. It is parcelled
     * into the saved state so the fetch can restart after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task. Cancelling progress dialog 3 and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream shown without metadata. hasChangedHtml compares against it, so
     * asking again for the same stream opens the dialog at once without a new fetch. Being
     * volatile, any thread reading it sees the latest write.
     */
    volatile String lastHtml;

    /**
     * Together with pendingItemIndex, this carries the chosen sound type (1 ringtone, 2
     * notification, 3 alarm) and the row across the confirm dialog, the settings screen, the
     * permission prompt and activity recreation. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Background colour last reported by the toolbar swatch; white is never stored here.
     */
    private int toolbarColor;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast is reused so that rapid messages replace its text instead of queueing behind
     * each other.
     */
    private Toast toast = null;
    private Playlist playlist;

    /**
     * Play and pause sit in the same spot; updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared in onStop and looked up again by updateSeekBar, which also stops progressUpdater
     * from rescheduling while the screen is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * serviceBinding means bindService was called and no connection has arrived yet. onStart binds
     * only when both flags are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries appear in a row's context menu, and they are checked again
     * before the matching action runs.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Icon colour and dimmed colour, both ARGB. They start as the same semi-opaque white and are
     * replaced by applyToolbarColor. Dimmed tint marks the inactive shuffle and repeat states.
     */
    private int iconColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    /**
     * Flipped on each blinkTimer tick to alternate the visibility of the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and the error paths use it for dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Static, so every instance of this screen shares these two values; isParentReachable asks the
     * shared parentChecker.
     */
    private static boolean enabled;
    private static AndromoActivity.ParentChecker parentChecker;

    /**
     * Runs once when the class is loaded, before any instance exists.
     */
    static
    {
        enabled = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Background pass that reconciles cache entries with the player. onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheHandle cacheHandle;

    /**
     * Builds "title (artist, album, year)" from the non-empty fields, then adds the URL when the
     * item shows it. For example, title "A", artist "B", no album and year "2" give "A (B, 2)". An
     * item without a title uses its URL alone. A non-empty result goes through the listening_to
     * format; an empty one is returned as it is.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        // Stays empty for a null item or for one with neither title nor URL, and an empty text is
        // returned without formatting.
        String nowPlayingText = "";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                nowPlayingText = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";

                    if (hasArtist)
                    {
                        nowPlayingText += artist;

                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;

                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasYear)
                        nowPlayingText += year;

                    nowPlayingText += ")";
                }

                // For a remote item the URL follows the parenthesised part after a space, for
                // example "A (B, 2)" then a space and the URL.
                if (audioItem.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";

                    nowPlayingText += audioItem.url;
                }
            }
            else if (audioItem.url != null && audioItem.url.length() > 0)
                nowPlayingText = audioItem.url;
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * First step of setting a sound once write-settings access is settled. The code and row are
     * stored before anything else so the permission callback and the dialog listeners can read
     * them. If storage access is already granted, setAsSound runs at once and the pending pair is
     * cleared. Otherwise the system prompt is shown, preceded by an explanation dialog when the
     * platform says one is due, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermissionForItem(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True after the user has declined once without choosing "don't ask again", so the
            // explanation comes before a second prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String dialogMsg = getString(R.string.file_save_permission_request);

                showConfirmDialog(dialogMsg, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so
                                // onRequestPermissionsResult receives the same code the context
                                // menu chose.
                                ActivityCompat.requestPermissions(Audio162609.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Cancel and any other button drop the pending request, so a later
                            // permission result cannot act on a stale row.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // Request codes map to sound types here and in onRequestPermissionsResult: 1 is
                // ringtone, 2 notification, 3 alarm. Any other code sets nothing but still clears
                // the pending pair.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Audio162609_playlist.json. It answers with a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver. The
     * age limit goes through unchanged: callers pass 86,400,000 ms (24 hours) or 0.
     */
    private void requestPlaylistLoad(long maxExpandedAgeInMs)
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.action.LOAD", null, this, Audio162609_PlaylistManager.class);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162609_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpandedAgeInMs);
        startService(intent);
    }

    /**
     * Final step of every successful info fetch, called from task callbacks. The task and item are
     * cleared first, so a later cancel of dialog 3 does not cancel a finished task. All dialog
     * work is posted to handler, so it runs on the handler's thread whichever thread the callback
     * used.
     */
    void showTrackInfo(final AudioItem sourceAudioItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    // Closes the progress dialog before the information dialog opens, so the two
                    // are never shown together.
                    removeDialog(3);

                    final String newLine = System.getProperty("line.separator");

                    // Compared by reference with the shared empty instance. A stream song title
                    // goes below the item title after a blank line: "Station" and "Song" give
                    // "Station", two separators, then "Song".
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = sourceAudioItem.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = sourceAudioItem.title;

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each formatted by its string resource.
                        trackInfoShoutcast =
                                ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = sourceAudioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those three rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = sourceAudioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Recorded only when no metadata was shown. A second request for the same live
                    // URL then skips the fetch and opens the dialog with empty metadata.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        lastHtml = sourceAudioItem.url;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE tints whatever drawable the button already has with the full icon colour. SEQUENTIAL
     * and any other mode reset the shuffle drawable and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list, then to the service's list. The service's list is
     * shuffled only when it does not match the local list, so a matching list is not shuffled a
     * second time. The mode is then shown on the indicator and stored under PLAYLIST_MODE, where
     * getShuffleMode reads it. The toast appears only for a non-empty message; the options menu
     * passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean matchesMainPlaylist = (playlist != null) ? servicePlaylist.matches(playlist) : false;

                if (!matchesMainPlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences p = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (p != null)
        {
            SharedPreferences.Editor ed = p.edit();

            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new value.
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both at full icon
     * colour. OFF and any other mode show the plain icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local list gets it by field. It is
     * stored under REPEAT_MODE, which getRepeatMode and onPrepareOptionsMenu read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences p = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (p != null)
        {
            SharedPreferences.Editor ed = p.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * One click listener serves both buttons, so callers switch on which. A back press or outside
     * touch goes to cancelHandler instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener confirmHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, confirmHandler)
                .setNegativeButton(android.R.string.cancel, confirmHandler)
                .setOnCancelListener(cancelHandler);

        AlertDialog dlg = alert.create();
        dlg.show();
    }

    /**
     * The pause button shows only when playback is running and the service holds this screen's
     * list. For example, if the service is playing another list, the play button shows even though
     * audio is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playlistActive = (isPlaying && isPlaylistActive());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility((playlistActive) ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility((playlistActive) ? View.VISIBLE : View.GONE);
    }

    /**
     * A null URL counts as unchanged. While lastHtml is still null, any non-null URL counts as
     * changed and triggers a fetch.
     */
    private boolean hasChangedHtml(String url)
    {
        return (url != null && !url.equals(lastHtml));
    }

    /**
     * Checks that the file exists on disk at the path the cache service gives for the URL. It
     * returns false while the cache service is not bound, or for an empty URL.
     */
    private boolean isAudioFileCached(String url)
    {
        return (audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists());
    }

    /**
     * Stores the pair and then explains why the permission is needed. On OK it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * with the storage step. Any other outcome clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI makes the settings screen open on this app's own
                        // entry.
                        writeSettingsIntent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the track the service is
     * on selected. If the service's list matches the new one, the current index is carried over,
     * first by item and then by URI. For example, a service on its item 4 that sits at index 2 of
     * the new list sets index 2. The playback state is copied too, and then the service takes the
     * new list.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
        
                // equals here is stricter than matches. When the service already holds this
                // activity's list object's equal, the index transfer is skipped.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service playing an unrelated list keeps it; returning here means the
                    // service is not given the new list.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int updatedPlaylistIndex = servicePlaylist.getCurrentIndex();

                    // Keep the item the service is playing selected in the new playlist
                    if (updatedPlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(updatedPlaylistIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null)
                        {
                            updatedPlaylistIndex = newPlaylist.indexOf(audioItem);

                            if (updatedPlaylistIndex == -1)
                                updatedPlaylistIndex = newPlaylist.indexOfUri(audioItem.url);
                        }
                        else
                            updatedPlaylistIndex = -1;
                    }

                    // When no valid index was found (-1), the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(updatedPlaylistIndex))
                        newPlaylist.setCurrentIndex(updatedPlaylistIndex);
                }

                // Copied so the rows drawn from the new list show the service's real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // Every hand-off of a list to the service in this class resets startIndex to 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With a white toolbar, the icons take the primary colour of the toolbar theme when that theme
     * resolves; with any other colour, the icons take the given colour. The dimmed colour comes
     * from the theme's inactive colour. Without a theme it equals the icon colour, so on and off
     * indicators look alike. Both colours are then applied to every control present.
     */
    private void applyToolbarColor(int toolbarColor)
    {
        final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarColor == Color.WHITE)
        {
            if (themeResId != 0)
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        }
        else
            iconColor = toolbarColor;

        dimColor = iconColor;

        if (themeResId != 0)
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);

        // Each control is looked up and null-checked, so layouts that lack one still work.
        ImageView playIndicator = (ImageView)findViewById(R.id.play);
        if (playIndicator != null)
            playIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
        if (pauseIndicator != null)
            pauseIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView statusText = (TextView)findViewById(R.id.track_title);
        if (statusText != null)
            statusText.setTextColor(iconColor);

        TextView curTimeText = (TextView)findViewById(R.id.time_current);
        if (curTimeText != null)
            curTimeText.setTextColor(iconColor);

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(iconColor);

        ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
        if (prevIndicator != null)
            prevIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIndicator = (ImageView)findViewById(R.id.next);
        if (nextIndicator != null)
            nextIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream, and, for a ringtone, that the device has telephony. A long toast
     * reports the first check that fails. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the sound type; its results arrive as broadcasts for
     * SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType)
    {
        final String extStoragePath = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStoragePath))
        {
            if (playlist != null)
            {
                final AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Only ringtones need telephony; notification and alarm sounds go ahead on
                        // such devices.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            // Start the set ringtone service
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                            setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                    else
                    {
                        // getSoundTypeName throws for types other than the three sound types, so
                        // only those may reach this message.
                        String unableToSetText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));

                        Toast.makeText(this, unableToSetText, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String unableToSetText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));

            Toast.makeText(this, unableToSetText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached.
     */
    private void setTotalTime(String timeStr)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeStr);
    }

    /**
     * Moves the local list to the row, gives the list to the service and sends the play action
     * with the row index through startService. If the adapter or service is missing, only the
     * local index changes. When the service is not bound yet, the same intent is also used to
     * bind, and the connection callback refreshes the seek bar; when it is bound, the seek bar
     * refreshes now.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem currentAudioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (currentAudioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            // Auto-play is switched off before the play intent; the explicit track index decides
            // what plays.
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);

            startService(startIntent);
            // Dropping the cached view makes the next updateSeekBar fetch the now-playing text
            // again, because it refreshes the title only when titleView is null.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private void setCurrentTime(String timeStr)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeStr);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName()
    {
        final String result = "Audio".toLowerCase() + "_" + "event";
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException; the callers in this class pass only the three sound types.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                break;
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * The text is stored even when the view is missing, so the saved state still carries it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Starts a rebuild of the list from the resource arrays in the playlist manager service. The
     * list passed through the static slot carries only identity and settings (id, modes, class
     * name); the four array ids in the intent supply the tracks. The manager saves after expanding
     * and replies with PLAYLIST_EXPANDED or ERROR, which stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162609_PlaylistManager.class);

        // Prepare the playlist for transfer
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same id as the list built directly in onCreate, so both builds describe the same
        // playlist.
        expander.id = "Audio162609/playlist_593566_417767_162609";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        final Playlist result = expander.build();
        Audio162609_PlaylistManager.setCurrentPlaylist(result);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162609_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162609_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162609_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162609_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162609_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as both listener arguments, and on
     * later calls just swaps in the current list. The scroll position comes back from the
     * "listIndex" that saveListState wrote. With refreshPending set, track 0 starts when the
     * service is stopped, or paused on a different list, and the flag is cleared even when nothing
     * starts.
     */
    private void refreshTrackList()
    {
        if (trackList != null)
        {
            if (trackList.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio162609);

                trackList.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);

            if (p != null)
            {
                // 0, the top row, when nothing has been saved yet.
                int listIndex = p.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean matchesService = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchesService))
                    playTrack(0);

                refreshPending = false;
            }
        }
    }

    /**
     * The stored preference comes first; a missing key reads as OFF. The fallback chain (local
     * list, then service, then OFF) applies when the lookup yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences p = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (p != null)
            mode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL, then
     * the local list, the service, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences p = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (p != null)
            mode = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row; NO_POSITION, for an empty list or when no row is fully
     * visible, becomes 0. The playback state name and current index are stored with it when a list
     * exists. Nothing is stored before the layout manager is set.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);

            if (p != null)
            {
                SharedPreferences.Editor ed = p.edit();

                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its list matches this screen's list.
     */
    private boolean isPlaylistActive()
    {
        boolean result = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));

        return result;
    }

    /**
     * From API 23 (M) changing system sounds needs the user-granted write-settings permission;
     * earlier releases grant it at install, so the check is skipped.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means the
        // device cannot take calls.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows its progress indicator. Without the item the
     * request is recorded and replayed when the menu is built.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * The flag is cleared even without a menu item, so a later menu build does not start a spinner
     * that is no longer wanted.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call, because onStop clears it. The bar is enabled only
     * while the service plays this list. Then the maximum becomes the track duration, position and
     * times are shown, with -1 read as "0:00", and progressUpdater is scheduled every 1000 ms
     * while audio plays. A fresh change listener is attached and the play or pause button is
     * chosen.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    final int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; the progress set by code does not reach seekTo. A
                        // drag while another list plays only moves the time label.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * The list goes to the manager through its static slot before the SAVE intent, which names the
     * same file that loads read. The manager confirms with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.action.SAVE", null, this, Audio162609_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162609_playlist.json");
        Audio162609_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes from the adapter are ignored.
        if (index >= 0)
        {
            playTrack(index);

            final String eventNameKey = getEventName();
            final String eventValue = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id is the action code that onContextItemSelected switches on, and its
     * item id is the row index. The ringtone entry needs both ringtoneAllowed and telephony. An
     * invalid row gets no menu entries at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 opens track information; it is offered only when the row has an item.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String result = getString(R.string.Audio162609_activity_title);
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        final String activityType = "Audio";
        return activityType;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        boolean result = false;
        return result;
    }

    /**
     * The parent activity classes come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        final String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        final boolean result = false;
        return result;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker whether the parent is reachable, with "material" as the
        // style argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        final boolean result = true;
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen. If the permission is
        // now granted and a pair is pending, the flow moves on to the storage step with the same
        // sound type and row; otherwise the pair is cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestStoragePermissionForItem(pendingRequestCode, pendingItemIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // Every result, including 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches clicks from the music controls by view id; every button was wired to this method
     * in onCreate.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play hands over the current list and starts its current row; without a
                        // list it sends index 0. PLAYER_TYPE is always 0 here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        final String eventNameKey = getEventName();
                        final String eventValue = getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause:
                {
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
                case R.id.stop:
                {
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
                case R.id.prev:
                {
                    // If the service is playing this playlist, let it change the track
                    if (isPlaylistActive())
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    else if (playlist != null)
                    {
                        // Else, step back in the playlist and have the adapter refresh
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
                case R.id.next:
                {
                    // If the service is playing this playlist, let it change the track
                    if (isPlaylistActive())
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    else if (playlist != null)
                    {
                        // Else, we can just advance the playlist and have the adapter refresh
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
                case R.id.indicator_shuffle:
                {
                    // Toggle the shuffle mode
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
                case R.id.indicator_repeat:
                {
                    // Each click moves repeat one step along the cycle OFF, ONE_TRACK, ALL_TRACKS,
                    // OFF, with a toast naming the new mode.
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
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the playlist row. An item id of -1, or an
     * unknown group, goes to the superclass. Every known group reports the event as handled, even
     * when its checks stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean result = false;
        final int menuGroup = menuItem.getGroupId();
        final int menuItemId = menuItem.getItemId();

        if (menuItemId != -1)
        {
            switch (menuGroup)
            {
                // Cancelling is done only through a bound cache service; without one nothing
                // happens.
                case 13: // Cancel download
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.url);
                    }

                    result = true;
                }
                break;
                case 19: // Delete downloaded file
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null)
                        {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // carries the URL to AudioCacheService.
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(audioItem.url);
                            else
                            {
                                Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }

                    result = true;
                }
                break;
                case 12: // Download and save
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(menuItemId);

                        // Only remote, non-live items can be downloaded. This case passes false as
                        // the last download argument and sends AUTOPLAY false; case 11 passes true
                        // for both.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.url, false, false);
                            else
                            {
                                Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    result = true;
                }
                break;
                case 11: // Download and play
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.url, false, true);
                            else
                            {
                                Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            final String eventNameKey = getEventName();
                            final String eventValue = getActivityTitleForAnalytics();
                        }
                    }

                    result = true;
                }
                break;
                case 4: // Share
                {
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(menuItemId);

                            if (audioItem != null)
                            {
                                // An empty now-playing text, such as for an item with no title and
                                // no URL, is replaced by the listening_to string with the theme
                                // name.
                                String shareText = getNowPlayingText(audioItem);

                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    result = true;
                }
                break;
                // Groups 14 and 15 both play the chosen row.
                case 14: // Play
                {
                    playTrack(menuItemId);

                    final String eventNameKey = getEventName();
                    final String eventValue = getActivityTitleForAnalytics();

                    result = true;
                }
                break;
                case 15: // Play
                {
                    playTrack(menuItemId);

                    final String eventNameKey = getEventName();
                    final String eventValue = getActivityTitleForAnalytics();

                    result = true;
                }
                break;
                case 16: // Pause
                {
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current one; other rows are ignored.
                    if (audioService != null && playlist != null)
                    {
                        boolean pausePlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId));

                        if (pausePlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    result = true;
                }
                break;
                case 17: // Stop
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean stopPlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId));

                        if (stopPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    result = true;
                }
                break;
                // For the current row of an active list, this seeks to the start and, with a cache
                // service, resets the stored progress for the row's URI to 0. For any other row it
                // only resets the stored progress, which needs a bound cache service. The rows are
                // redrawn only when something changed.
                case 18: // Stop and reset the position
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean performedAction = false;
                        boolean stopPlaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId));

                        if (stopPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(menuItemId), 0);

                            performedAction = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
                            performedAction = true;
                        }

                        if (performedAction)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    result = true;
                }
                break;
                case 6: // Track information
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null)
                        {
                            // The item is stored before showDialog so onPrepareDialog for dialog 3
                            // knows which item to fetch.
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }

                    result = true;
                }
                break;
                case 1: // Ringtone
                {
                    // Write-settings access is settled first; when it is already granted the flow
                    // goes straight to the storage-permission step with code 1 and the row. Codes
                    // 2 and 3 follow the same path.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermissionForItem(1, menuItemId);
                        else
                            requestWriteSettingsPermission(1, menuItemId);
                    }

                    result = true;
                }
                break;
                case 2: // Notification sound
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermissionForItem(2, menuItemId);
                        else
                            requestWriteSettingsPermission(2, menuItemId);
                    }

                    result = true;
                }
                break;
                case 3: // Alarm sound
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermissionForItem(3, menuItemId);
                        else
                            requestWriteSettingsPermission(3, menuItemId);
                    }

                    result = true;
                }
                break;
                default:
                {
                    result = super.onContextItemSelected(menuItem);
                }
                break;
            }
        }
        else
            result = super.onContextItemSelected(menuItem);

        return result;
    }

    /**
     * Builds the controls and the list, restores the saved fields, and then obtains a playlist. If
     * the manager is not already loading, an expandable list is requested from disk; otherwise the
     * list is built straight from the resource arrays and shown. If the manager is busy, only the
     * flags are set and any expansion in progress gets its spinner. Volume keys, the ad layout,
     * display rotation and default toolbar colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // This local shadows the field. It becomes true when the info dialog was open or a fetch
        // was under way before recreation, and it is used only to choose the load's age limit.
        boolean showingTrackInfo = false;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio162609_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady looks up later.
            musicControls.setInflatedId(View.NO_ID);

            View inflatedView = musicControls.inflate();

            if (inflatedView == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so the list can skip a full layout pass
        // on changes.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);

        // Restore the state saved before the activity was recreated

        if (savedInstanceState != null)
        {
            // Reads back the keys written by onSaveInstanceState. The field showingTrackInfo gets
            // the saved flag, and the local also counts a pending fetch.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = (gettingTrackInfo != null) || this.showingTrackInfo;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        }

        refreshPending = false;

        // While the manager is already loading, for example after a rotation, no second request is
        // sent; the earlier one will still broadcast its result.
        if (!Audio162609_PlaylistManager.isLoading(this))
        {
            // Not already loading: load the saved playlist or build it from the resources
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio162609_track_types,
                    R.array.Audio162609_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Try to load from disk
                final long maxAgeInMilliseconds = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                requestPlaylistLoad(maxAgeInMilliseconds);
            }
            else
            {
                // A list that is not expandable is built here on the calling thread and shown at
                // once, with no round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio162609/playlist_593566_417767_162609";

                expander = expander
                        .fromResources(this,
                                R.array.Audio162609_track_files,
                                R.array.Audio162609_track_titles,
                                R.array.Audio162609_track_descriptions,
                                R.array.Audio162609_track_types
                        );

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();

                playlist = expander.build();

                refreshTrackList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio162609_track_types,
                        R.array.Audio162609_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio162609_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // White makes applyToolbarColor use the toolbar theme's colours until onToolbarSwatchReady
        // reports the real ones.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Dialog 2 shows track information; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo so it
     * is not reopened after recreation. Dialog 3 is the indeterminate progress shown while the
     * fetch runs. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        LayoutInflater li;
        Dialog dialog;

        switch (dialogId)
        {
            case 2: // Track information
            {
                li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alert = new AlertDialog.Builder(Audio162609.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = alert.create();
            }
            break;
            case 3: // Getting track information
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // A cancel acts only while a task is stored. It then stops the task,
                        // forgets the item and removes the dialog so the next showDialog(3) builds
                        // it fresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * The share item is pinned to the toolbar when shareMenuVisible and removed otherwise. The
     * refresh item stays only when needRefreshAction, and any animation requested earlier starts
     * now that the item exists. The superclass's three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem = null;

        if (shareMenuVisible)
        {
            shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Stops the blinking and cancels a running info fetch. It then drops the item being fetched
     * and the service reference, which the unbind in onStop left in place.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        blinkTimer.stop();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * handled starts as true, so the listed cases consume the event. The branches that set it
     * false, and unknown ids, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = true;

        switch (id)
        {
            case R.id.goto_current_track:
            {
                final String msg = getString(R.string.no_current_track);

                // This entry always answers with the no_current_track message.
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh:
            {
                // Save the current tracklist state, so we can restore it after loading the list
                saveListState();

                expandPlaylist();

                final String eventNameKey = getEventName();
                final String eventValue = getActivityTitleForAnalytics();
            }
            break;
            case R.id.repeat_mode_off:
            {
                // Turn off playlist repeat
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
            }
            break;
            case R.id.repeat_mode_single:
            {
                // Turn on single track repeat
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
            }
            break;
            case R.id.repeat_mode_all:
            {
                // Turn on playlist repeat
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
            }
            break;
            case R.id.shuffle_mode_on:
            {
                // Turn on playlist shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_off:
            {
                // turn off playlist shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            // With a track in the service, the message is the listening_to text for the service's
            // now-playing text, skipped when empty or equal to no_track, plus the URL for a remote
            // item. Otherwise the local list's current item is described by getNowPlayingText.
            // Example: text "T" and a remote URL give the listening_to form of "T", a space, then
            // the URL. An empty result falls back to the theme name.
            case R.id.share:
            {
                String messageToSend = "";

                if (audioService != null && audioService.hasTrack())
                {
                    final String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        messageToSend = getString(R.string.listening_to, trackTitle);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (messageToSend.length() > 0)
                            messageToSend += " ";

                        messageToSend += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    final AudioItem audioItem = playlist.getCurrentItem();

                    messageToSend = getNowPlayingText(audioItem);
                }

                if (messageToSend.length() == 0)
                    messageToSend = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(android.content.Intent.EXTRA_TEXT, messageToSend);

                startActivity(intent);
            }
            break;
            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
            default:
            {
                handled = false;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each pause stores the list position and playback state; retainingInstance goes back to
     * false.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each optional section (artist, album, year, stream details, description) shows
     * its heading, divider and text only when its string is non-empty and hides all three
     * otherwise. The title falls back to track_has_no_title. For dialog 3, this is where the fetch
     * for gettingTrackInfo starts.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)(trackInfoView.findViewById(R.id.title_text));

                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = ((TextView)trackInfoView.findViewById(R.id.artist_text));

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = ((TextView)trackInfoView.findViewById(R.id.album_text));

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = ((TextView)trackInfoView.findViewById(R.id.year_text));

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = ((TextView)trackInfoView.findViewById(R.id.description_text));

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posting waits until the text has been laid out, since scrolling
                            // before measurement would have no content to move.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3)
        {
            // Live streams fetch stream metadata unless the URL equals lastHtml. Other items read
            // their file's track info: assets through AssetMetadataTask with a descriptor,
            // everything else through RemoteMetadataTask by URL. Every success ends in
            // showTrackInfo, and every failure removes dialog 3.
            final AudioItem audioItem = gettingTrackInfo;

            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    if (hasChangedHtml(audioItem.url))
                    {
                        // Set this in case the dialog is cancelled
                        gettingTrackInfo = audioItem;

                        MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public final void onError(String url, int code)
                            {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(3);
                            }
                        });

                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.url});
                    }
                    else
                        showTrackInfo(audioItem, TrackMetadata.empty());
                }
                else
                {
                    // Set this in case the dialog is cancelled
                    gettingTrackInfo = audioItem;

                    TrackInfoListener callback = new TrackInfoListener()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo info)
                        {
                            // A null result means no info could be read, so the progress dialog
                            // closes without a dialog 2.
                            if (info != null)
                            {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                TrackMetadata metadata = TrackMetadata.empty();
                                showTrackInfo(audioItem, metadata);
                            }
                            else
                            {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(3);
                            }
                        }
                    };

                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;

                        try
                        {
                            String urlToPlay = audioItem.url;
                            String playlistFolder = playlist != null ? playlist.folder : null;

                            // A non-empty folder is prefixed, for example folder "audio" and file
                            // "a.mp3" open "audio/a.mp3".
                            if (playlistFolder != null && !"".equals(playlistFolder))
                                urlToPlay = playlistFolder + "/" + urlToPlay;

                            AssetFileDescriptor descriptor = getAssets().openFd(urlToPlay);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }
            }
            else
            {
                // No item to get the information for
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens; anything other than SEQUENTIAL checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();

            if (shuffleModeMenu != null)
            {
                final Playlist.ShuffleMode shuffleMenuId = getShuffleMode();
                final int shuffleSubMenuId = (shuffleMenuId == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentItem = shuffleModeMenu.findItem(shuffleSubMenuId);

                if (currentItem != null)
                    currentItem.setChecked(true);
            }
        }

        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuItemToSelect = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        subMenuItemToSelect = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemToSelect = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        subMenuItemToSelect = R.id.repeat_mode_off;
                        break;
                    default:
                        subMenuItemToSelect = R.id.repeat_mode_off;
                        break;
                }

                MenuItem currentItem = repeatModeMenu.findItem(subMenuItemToSelect);

                if (currentItem != null)
                    currentItem.setChecked(true);
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * A granted first result runs setAsSound for the stored row with the type named by the code.
     * An empty array, from a cancelled prompt, or a denial does nothing. The pending pair is
     * cleared on every path, also after codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on return. The manager's status decides: EXPANDED
        // expands again from resources, SAVED reloads the file with a 24-hour age limit, and any
        // other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus pmStatus = Audio162609_PlaylistManager.readStatus(this);

            if (pmStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (pmStatus == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being carried across a configuration change, until onPause
        // resets the mark.
        retainingInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes every field that onCreate reads back. The scroll position is taken from the live
        // dialog only while it is showing; otherwise no scroll key is written and onCreate reads
        // 0.
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending, so its presence on restore tells
        // onCreate a fetch was under way.
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putInt("PendingItemIndex", pendingItemIndex);
    }

    /**
     * Reads the player type, binds to AudioService with a START intent unless already bound or
     * binding, and registers the three receivers that are not yet present. updateSeekBar runs
     * last, but before the connection arrives it finds no service and disables the bar until
     * onServiceConnected calls it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            // The service's state, now-playing text, position, track and error broadcasts all go
            // to AudioServiceReceiver.
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio162609.SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                registerAppReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // The manager's loaded, not loaded, saved, expanded and error broadcasts all go to
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio162609.PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                registerAppReceiver(playlistManagerReceiver, intentFilter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving one, cancels the cache sync,
     * unbinds, and unregisters each receiver so onStart can register fresh ones. The cached title
     * view and seek bar are dropped so they are found again, and the spinner is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Don't save the file if it's already being saved
            if (!Audio162609_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is included because bindService was already called even when no
        // connection has arrived yet.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A non-white swatch colours the music control bar; the icon colour is always passed to
     * applyToolbarColor, where white picks theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int menuIconColor)
    {
        if (backgroundColor != Color.WHITE)
        {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(menuIconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Once bound, the service comes from the binder's serviceReference. If the service holds a
     * non-empty list that matches, this screen adopts the service's list object, so both see one
     * current index and state. If the service's list is missing or empty, it receives this
     * screen's list. A different non-empty list is left alone. Indicators follow the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Called when we're bound to the service
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service means the time label is not blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.stop();
            }

            // Share the playlist between the activity and the service
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    boolean isSameAs = playlist.matches(servicePlaylist);

                    if (isSameAs)
                    {
                        // Make sure variable playlist is set to the AudioService's playlist
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Make sure the adapter's using the AudioService's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Apply the clientside playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Apply the shuffle and repeat icons to the playlist
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when we're unbound from the service
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when we're bound to the service
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Once bound, the cache service loads its index from Audio162609_cache.dat.
            audioCacheService.requestLoad("Audio162609_cache.dat");
        }

        // Called when we're unbound from the service
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Advances the seek bar and time label from the service position and reposts itself every 1000
     * ms while audio plays, so it stops by itself when playback stops. After onStop clears
     * seekBar, a pending run neither updates nor reposts.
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
                    final int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick toggles the current-time label. AudioServiceReceiver starts the timer on
     * Preparing, Playing and Stopped and stops it on Paused; onDestroy stops it for good.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // The flag flips after it is applied, so consecutive ticks alternate between
                // visible and invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A load or expansion replaces this screen's list with the manager's copy, keeps the stored
     * repeat and shuffle modes, offers the list to the service, and redraws the rows and
     * indicators. A loaded list is saved back, and a seek bar refresh follows. A failed load falls
     * back to expanding from resources. A finished expansion, or an ERROR with status
     * ERROR_EXPANDING, stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean adoptServicePlaylistSettings = true;

                // Evaluated before the list is replaced: the service takes the new list afterwards
                // only when it is bound and its own list is null or matched the old local list.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    adoptServicePlaylistSettings = false;

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio162609_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null)
                {
                    // Make sure the instance variable points to the loaded playlist
                    playlist = updatedPlaylist;

                    // Keep the stored repeat and shuffle modes
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (adoptServicePlaylistSettings)
                    {
                        // Apply the playlist to the service, don't start playing
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Couldn't load, expand the playlist
                expandPlaylist();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean adoptServicePlaylistSettings = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    adoptServicePlaylistSettings = false;

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio162609_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null)
                {
                    // Make sure the instance variable points to the expanded playlist
                    playlist = updatedPlaylist;

                    // Keep the stored repeat and shuffle modes
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (adoptServicePlaylistSettings)
                    {
                        // Apply the playlist to the service, don't start playing
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162609.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status text must be a PlaylistStatus constant name for valueOf.
                final String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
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

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action))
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
     * Every broadcast is ignored unless the service is playing this screen's list. A state change
     * updates the title, buttons, time label and blinking, and then redraws the rows so each row
     * shows the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        AudioServiceReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (isPlaylistActive())
            {
                String action = intent.getAction();

                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
                {
                    final String stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");

                    // The STATE extra holds a PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state)
                    {
                        // A track that is preparing shows its title and the pause button, blinks
                        // the time label and resets the bar to "0:00".
                        case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                        }
                        break;
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                                blinkTimer.stop();
                        }
                        break;
                        // A stop resets the bar and time and shows the play button. The title is
                        // blanked unless it already reads no_track.
                        case Stopped:
                        {
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra reads as 0.
                        final int newSeekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(newSeekPosition);
                        setCurrentTime(TimeFormatter.format(newSeekPosition));
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text shows no_track. While the service is stopped, a real title is
                    // replaced by an empty one; a title already reading no_track stays. For
                    // example, "Song" arriving while stopped, with "Old" on screen, blanks the
                    // title.
                    String newStatus = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

                    if (newStatus == null || newStatus.length() == 0)
                        newStatus = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        // When stopped, clear the text unless it shows no track
                        boolean hasStatus = (statusText != null && !statusText.equals(getString(R.string.no_track)));

                        if (hasStatus)
                            newStatus = "";
                    }

                    setTrackTitle(newStatus);
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
                {
                    final String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

                    // A service error message takes the place of the title.
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's entries in line with the
     * player. The activity field must be set before execute, because doInBackground reads every
     * reference through it. The result reports whether any entry changed, and onPostExecute
     * redraws the rows for it on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        Audio162609 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updateList = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                final boolean autoDelete = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    final boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with the empty item
                    // instead of the service's current one.
                    final AudioItem nowPlayingItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numTracks = activity.playlist.size();

                    for (int i = 0; i < numTracks; i++)
                    {
                        if (isCancelled())
                            break;

                        final AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            final String url = audioItem.url;
                            final boolean isCurrentItem = (audioItem.matches(nowPlayingItem));

                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A downloaded flag survives only when the cache is enabled and
                                // the file exists. With the cache disabled, every downloaded flag
                                // is reset; with the cache enabled and the file gone, it is reset
                                // too.
                                if (cacheItem.downloaded && !(autoDelete && activity.isAudioFileCached(url)))
                                {
                                    // Reset the downloaded flag
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updateList = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when auto-download is on and
                                // the item is remote and not live. Otherwise an entry still marked
                                // playing or streaming goes back to STOPPED unless it is the
                                // service's current item.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The current item's status is set even when the cache index has no
                            // entry for it: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updateList = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updateList = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are checked; playing states are
                    // left as they are.
                    final int numTracks = activity.playlist.size();

                    for (int i = 0; i < numTracks; i++)
                    {
                        // Checked on each item, so a cancel from onStop ends the pass at the next
                        // track.
                        if (isCancelled())
                            break;

                        final AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            final String url = audioItem.url;

                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(autoDelete && activity.isAudioFileCached(url)))
                            {
                                activity.audioCacheService.setDownloaded(url, false);
                                updateList = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updateList);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object objArray)
        {
            Boolean result = (Boolean)objArray;

            // A cancelled task redraws nothing even if it changed entries.
            if (!isCancelled() && result)
            {
                if (activity.trackList != null)
                {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
