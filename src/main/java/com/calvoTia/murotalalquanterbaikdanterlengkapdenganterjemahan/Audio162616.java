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
 * Activity for one fixed playlist, built from the Audio162616 resource arrays. It shows the tracks
 * in a RecyclerView and drives AudioService through start commands. The list is loaded, expanded
 * and saved through Audio162616_PlaylistManager. Tracks can be set as ringtone, notification or
 * alarm sound through SetRingtoneService. Shuffle and repeat modes live in the shared
 * AUDIO_PREFERENCES_NAME file and override a loaded playlist's own modes.
 */
public class Audio162616 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener
{

// ------------------------------------------------------------------------
// Public methods
// ------------------------------------------------------------------------

    /**
     * onClick implements View.OnClickListener.  It handles clicks on action buttons.
     * @param v The clicked view.
     */
    @Override
    public void onClick(
            View v
    ) {
        // A null view does nothing.
        if (v != null) {
            RecyclerView.Adapter adapter;
            Intent intent;

            int id = v.getId();
            if (id == R.id.play) {
                // User clicked the Play button.
                if (audioService != null) {
                    // Hand the service this playlist and start playback at its current track.
                    audioService.setPlaylist(playlist);
                    // startIndex is reset before the play command. The command carries the
                    // playlist's current index, or 0 without a playlist.
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() :
                                    0
                    );
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev and next go to the service so it changes
                // tracks. Otherwise only the local cursor moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist() == true) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            Audio162616.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist() == true) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            Audio162616.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Sequential mode is the default
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button is a
                    // two-state toggle.
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; any other value leaves the
                // mode unchanged.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        // Repeat off becomes repeat one track
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        // Repeat one track becomes repeat all tracks
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        // Repeat all tracks becomes repeat off
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * onCreate is called when the activity is first created.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        // Set the activity's title.
        setToolbarTitle(R.string.Audio162616_activity_title);

        // Inflate the music controls and clear the inflated view's ID.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID. For that value, ViewStub leaves the inflated root with
            // whatever ID the music_controls layout gives it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get view references and hook up the click listeners.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the RecyclerView's own size doesn't depend on its contents, so adapter
        // changes don't force a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentIndex == -1) {
            accentIndex = ThemeHelper.getThemeId(this);
        }

        // Get any saved state.
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM_KEY);
            // A pending lookup counts as track info in progress even when the dialog itself wasn't
            // showing. The playlist load below is then given 0 instead of the usual age.
            if (trackInfoItem != null) {
                getTrackInfo = true;
            } else {
                getTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // Defaults to 0 because onSaveInstanceState writes the offset only while the track
            // info dialog is showing.
            trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The status line is restored only when one was saved; setTrackTitle also stores it
            // back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        }

        pendingRestore = false;
        // While the manager is still loading or expanding, no second request is sent. The result
        // arrives as PLAYLIST_LOADED or PLAYLIST_EXPANDED through the receiver registered in
        // onStart.
        if (Audio162616_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Query whether this activity has playlist resources that need expanding.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio162616_track_types, R.array.Audio162616_track_files);
            if (playlistExpandable == true) {
                // This activity has playlist resources.  Try to load the playlist.
                needRefreshAction = true;
                // The usual age limit is 86,400,000 ms, i.e. 24 h (86,400 s × 1,000). When track
                // info is being restored, 0 is passed instead. needRefreshAction is set first so
                // the menu built afterwards keeps the refresh item.
                loadPlaylist(
                        (showingTrackInfo == false && getTrackInfo == false) ?
                                86400000L :
                                0L
                );
            } else {
                // Build the playlist right now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This key must equal the one built in expandPlaylist: "Audio162616" + "/" +
                // "playlist_" + "593566_417767_162616" concatenates to the same string. A list
                // built here and one expanded by the manager then carry the same key.
                expander.id = "Audio162616/playlist_593566_417767_162616";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio162616_track_files,
                        R.array.Audio162616_track_titles,
                        R.array.Audio162616_track_descriptions,
                        R.array.Audio162616_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the shared preferences, so a list built here starts with the
                // shuffle and repeat choices last saved by setShuffleMode and setRepeatMode.
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                // Refresh the visible list of track titles to show them.
                refreshList();
            }
        } else {
            // The playlist manager is busy; on a cold start, work out whether the
            // playlist is expandable from the resources.
            if (savedInstanceState == null) {
                // Done only on a cold start; after recreation, the expandable and refresh flags
                // restored from the bundle are kept.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio162616_track_types, R.array.Audio162616_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the playlist manager is expanding, show the refresh action.
            if (Audio162616_PlaylistManager.isExpanding(this) == true) {
                showRefreshAction();
            }
        }

        // Make sure that volume control affects the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into its layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        // Get the display.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // If we found the display, get its current orientation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }
    /**
     * onCreateDialog is called once, the first time the dialog indicated
     * by the id parameter is requested.
     * @param id The id of the requested dialog.
     * @return An instance of the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        AlertDialog.Builder builder;
        LayoutInflater inflater;
        ProgressDialog progressDialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the button and a cancel clear showingTrackInfo.
                                // onSaveInstanceState stores this flag, and onPrepareDialog checks
                                // it before filling the view.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                ;
                result = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the task and clears both fields.
                        // removeDialog then makes the next request build and prepare a fresh
                        // dialog. With no task left, nothing is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * onCreateOptionsMenu implements the onCreateOptionsMenu callback.
     * @param menu The menu being created.
     * @return true to display the menu, false to prevent its display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share item on the action bar, or remove it from the menu.
        if (shareOnActionBar) {
            // Find the share item on the menu.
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

        // Save a reference to the refresh action's item so we can control
        // a progress indicator when a playlist is being refreshed.
        if (needRefreshAction == true) {
            refreshItem = menu.findItem(R.id.refresh);
            // The progress may have been requested before the menu existed, when showRefreshAction
            // could only set startProgressWhenReady. Now that refreshItem exists, it is started.
            if (startProgressWhenReady == true) {
                showRefreshAction();
            }
        } else {
            // Without a refresh item, refreshItem stays null, so showRefreshAction and
            // hideRefreshAction only update startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * onDestroy implements the onDestroy callback.  It cleans up the track info
     * task and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();

        // Cancel any still-executing track info task and discard it.
        if (trackInfoTask != null) {
            // A running lookup is cancelled, and its task, item and the service reference are
            // dropped with the activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * onOptionsItemSelected implements the onOptionsItemSelected menu.
     * @param item The selected menu item.
     * @return true if the item was handled, false if not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        Intent intent;

        // See which item was selected.
        switch (item.getItemId()) {
            // This item always answers with the no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(
                        Audio162616.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                consumed = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items act only with a playlist; without one they fall through to the
                // base class. A null message means no toast here, unlike the control bar button.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            // The list position and current track are saved before the manager rebuilds the
            // playlist, so refreshList can scroll back to the saved row once PLAYLIST_EXPANDED
            // arrives.
            case R.id.refresh:
                // Save the list position and have the playlist manager expand the playlist again.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            case R.id.share:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String shareString = "";
                String temp;

                // If playback is active, use the service's now playing text.  If it's not,
                // but there is a playlist that has a current index set, use the formatted
                // current track info.
                if ((audioService != null) && (audioService.hasTrack() == true)) {
                    // Sharing prefers what the service is playing, whichever playlist it comes
                    // from. The no-track placeholder text is never shared.
                    temp = audioService.getNowPlayingText();
                    if ((temp != null) && (temp.length() > 0) && (!temp.equals(getString(R.string.no_track)))) {
                        shareString = getString(R.string.listening_to, temp);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    // For a remote item, the URL is appended after a space, or stands alone when
                    // there was no text.
                    if ((ai != null) && (ai.isRemote() == true)) {
                        // The current track is remote.  Add the URL to the share string.
                        if (shareString.length() > 0) {
                            shareString = shareString + " ";
                        }
                        shareString = shareString + ai.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the playlist's own current index is used; -1 means
                    // none is selected.
                    shareString = formatTrackLabel(playlist.getCurrentItem());
                }

                // No matter what, make sure the string is non-zero length.
                if (shareString.length() == 0) {
                    // Some text is always shared. With nothing else, listening_to is filled from
                    // ThemeHelper.getName for the accent index.
                    shareString = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentIndex));
                }

                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);

                startActivity(intent);

                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items change the mode without setting consumed, so the base class's
                // onOptionsItemSelected is called for them as well.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Send intent to stop the audio service if there is one.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

            default:
                break;
        }

        // The base class receives every item not consumed here.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * onPause is called when the activity is about to be paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The list position and track state are written on every pause, so they are kept even if
        // the activity is stopped and destroyed in the background.
        savePlaybackState();

        configRetained = false;
    }

    /**
     * onPrepareDialog prepares the contents of dialogs before they are displayed.
     *
     * @param id     The id of the dialog being prepared.
     * @param dialog A reference to the dialog's instance.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is filled only while showingTrackInfo is set and onCreateDialog has
                // inflated trackInfoView.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider and text together, or hides
                    // all three. setTrackInfo sets artist, album and year to "", so after a lookup
                    // those rows are always hidden.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the dialog's scroll position once the view has been laid out.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The lookup is started here rather than from the context menu, so each showDialog of
            // the progress dialog starts one task. The paths below end either in
            // showTrackInfoDialog or in a posted removeDialog. Because the dialog is removed, the
            // next request builds and prepares it again.
            case GETTING_TRACK_INFO_DIALOG_ID: {
                // Copied into a final local because the listeners below run later, after
                // trackInfoItem may have been cleared or replaced. Each listener then reports the
                // item it was started for.
                final AudioItem item = trackInfoItem;
                // If the track info item is valid,
                if (item != null) {
                    // If the track is live audio, query the stream's metadata.
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when its URL differs from lastBadHtml. A
                        // URL equal to it, or a null URL, goes straight to the dialog with empty
                        // metadata instead of starting another request.
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;
                            MetadataFetchTask.DownloadListener liveListener = new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfoDialog(item, metadata);
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(liveListener);
                            // Kept in trackInfoTask so that cancelling the progress dialog, or
                            // destroying the activity, can cancel it.
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener fileListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                showTrackInfoDialog(item, TrackMetadata.empty());
                            }
                        };
                        // If the item is an asset, read the metadata from the asset file.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                            trackInfoTask = assetTask;
                            try {
                                // Account for any subdirectory in which the asset resides.
                                String filename = item.url;
                                // Assets sit under playlist.folder when it is set: folder "audio"
                                // and URL "a.mp3" open "audio/a.mp3". With a null or empty folder,
                                // the URL is used as it is.
                                if ((playlist != null) && (playlist.folder != null) && ("".equals(playlist.folder) == false)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // openFd throws for an asset that doesn't exist or is stored
                                // compressed. The task and pending item are then dropped and the
                                // progress dialog removed, without any track info shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Posted rather than called directly, because this code runs while
                                // the dialog is being prepared for showing. The removal happens on
                                // a later pass of the main looper.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(fileListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    // Without an item nothing can be looked up. The progress dialog is taken down
                    // and a toast shown, again from a posted runnable.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            Toast.makeText(
                                    Audio162616.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * onPrepareOptionsMenu implements the onPrepareOptionsMenu callback.
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu
    ) {
        MenuItem item;
        boolean result;

        // Check the item of the shuffle_mode submenu that matches the current mode.
        item = menu.findItem(R.id.shuffle_mode);
        // The checked submenu items follow the preferences, the same source the icons use, rather
        // than the playlist.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(
                        (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on
                );
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Check the item of the repeat_mode submenu that matches the current mode.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                Playlist.RepeatMode mode = loadRepeatMode();
                // Any other repeat value checks the OFF item, matching how updateRepeatIcon draws
                // it.
                int id = R.id.repeat_mode_off;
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
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * onRequestPermissionsResult implements the callback for runtime permission requests.
     * @param requestCode The request code that started the process.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults
    ) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // grantResults is empty when the permission request was interrupted, so only a
                // non-empty array with a grant in slot 0 counts. The index comes from
                // pendingItemIndex, parked before the request was made.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // Cleared for every request code, including ones passed to the base class, so a parked
        // index never outlives one permission round.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * onRestart is called after the activity is stopped but before
     * it is started again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is re-read on restart. EXPANDED asks the manager to expand
        // again, and SAVED reloads with the same 24 h limit as onCreate. Any other status leaves
        // the list as it is.
        if (playlistExpandable == true) {
            AdManager.refresh();
            PlaylistStatus status = Audio162616_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * onRestoreInstanceState restores any saved state.
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState
    ) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * onResume is called when the activity is about to resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * onRetainCustomNonConfigurationInstance retains state when the
     * activity is about to be recreated for a runtime configuration
     * change like screen rotation.
     *
     * @return
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Save off the fact that we are about to be recreated.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info state and the activity's flags.
     * @param savedInstanceState
     */
    @Override
    public void onSaveInstanceState(
            Bundle savedInstanceState
    ) {
        // The base state is saved first. The keys below are this class's own constants, and
        // onCreate reads them back.
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info item, if any.
        if (trackInfoItem != null) {
            // Only a pending lookup item is stored. When it is absent, onCreate uses
            // showingTrackInfo to decide whether track info is in progress.
            savedInstanceState.putParcelable(TRACK_INFO_ITEM_KEY, trackInfoItem);
        }

        // Save whether the track info dialog is showing.
        savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is written and onCreate restores 0.
        if ((showingTrackInfo == true) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
        savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
        savedInstanceState.putInt("PendingItemIndex", pendingItemIndex);

    }

    /**
     * onStart is called when the activity is about to start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read the player type from the preferences.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service.
        if ((serviceBound == false) && (serviceBindRequested == false)) {
            // Marked before bindService, so a later onStart doesn't bind again while the
            // connection is pending. onStop clears it only after a completed bind.
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Create an audio broadcast receiver and register it.
        if (audioServiceReceiver == null) {
            // The receivers are registered in onStart and unregistered and nulled in onStop. The
            // null checks keep each one registered at most once per start.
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

        // Create a ringtone broadcast receiver and register it.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create a playlist manager receiver and register it.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }

        // Called here because onStop nulls seekBar and titleView. This call finds the bar again
        // and, when this playlist is playing, rewrites the title and times.
        updateSeekBar();
    }
    /**
     * onStop is called when the activity is about to stop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Ask the playlist manager to save the playlist.
        if ((playlistExpandable == true) &&
                (Audio162616_PlaylistManager.isSavingOrExpanding(this) == false)) {
            // Saving is skipped while the manager is already saving or expanding, so no save
            // request is queued on top of that work.
            savePlaylist();
        }

        // Stop the cache sync background task.
        if (cacheSyncTask != null) {
            // Cancelling stops the background loop, which checks isCancelled before each item, and
            // then onPostExecute is not delivered.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service.
        if (serviceBound == true || serviceBindRequested == true) {
            // Unbinding also covers a bind still waiting for onServiceConnected. Both flags are
            // cleared so the next onStart binds again, while audioService itself is kept until
            // onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Destroy the audio broadcast receiver.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Destroy the ringtone broadcast receiver.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Destroy the playlist manager broadcast receiver.
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop the title and seek bar references and hide the refresh progress.
        titleView = null;
        // Nulling the views makes updateSeekBar, setTrackTitle and the receivers look them up
        // again after the next start.
        seekBar = null;
        // The progress is stopped and startProgressWhenReady cleared, so a refresh still in flight
        // doesn't restart the progress after the next start.
        hideRefreshAction();
    }

    /**
     * onToolbarSwatchReady applies the toolbar colors to the music controls.
     * @param swatchRgb The RGB color of the selected swatch.
     * @param swatchTitleRgb The RGB color of the swatch's title text.
     */
    @Override
    protected void onToolbarSwatchReady(
            int swatchRgb,
            int swatchTitleRgb
    ) {
        // -1 marks "no swatch". As ARGB it equals 0xFFFFFFFF, opaque white, so that one color
        // never reaches the control bar background through this path.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // applyThemeColor treats -1 the same way and then takes the tint from the toolbar theme.
        applyThemeColor(swatchTitleRgb);
    }

    /**
     * onUserLeaveHint is called when the activity is about to go into the background
     * as the result of a user choice.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * setAsRingtone calls the SetRingtone service to set the
     * ringtone, alarm sound, or notification sound to the indexed track.
     * @param index The item index to set into the given setting.
     * @param type One of the RingtoneManager.TYPE_* ringtone types.
     */
    private void setAsRingtone(
            int index,
            int type
    ) {
        // Check whether external storage is mounted.
        String state = Environment.getExternalStorageState();
        // Storage is checked first. Without mounted external storage, no other check runs, and the
        // toast names the requested setting through getSetAsLabel.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get a reference to the indexed item.
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                // If the item is valid,
                if (item != null) {
                    // If the item is a live stream, don't try to set it as anything.
                    if (item.type.isLiveStream() == true) {
                        // Live items are refused for every ringtone type.
                        Toast.makeText(
                                Audio162616.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSetAsLabel(type)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // A ringtone can only be set on a device with telephony.
                        if ((hasTelephony() == false) &&
                                (type == RingtoneManager.TYPE_RINGTONE)) {
                            // Only TYPE_RINGTONE needs telephony; notification and alarm sounds
                            // can be set on any device.
                            Toast.makeText(
                                    Audio162616.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            // Hand the item, its folder and the type to the SetRingtone service.
                            Intent intent = new Intent(Audio162616.this, SetRingtoneService.class);
                            // The item, the playlist folder and the type go as three separate
                            // extras. The folder is included because asset URLs are relative to
                            // it, as the asset lookup in onPrepareDialog shows.
                            intent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                    item
                            );
                            intent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder
                            );
                            intent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                    type
                            );
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            Audio162616.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        Audio162616.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            // External storage isn't mounted.
            Toast.makeText(
                    Audio162616.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetAsLabel(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * setAsWithPermission makes sure the storage permission is granted, then sets the
     * ringtone, alarm sound, or notification sound to the indexed track.
     * @param permissionType 1 for ringtone, 2 for notification, 3 for alarm.
     * @param index The item index to set into the given setting.
     */
    private void setAsWithPermission(
            int permissionType,
            int index
    ) {
        // Parked first, because both the rationale dialog and the permission request answer later
        // through callbacks that carry no item index.
        pendingPermissionType = permissionType;
        pendingItemIndex = index;

        // WRITE_EXTERNAL_STORAGE is checked on every call. When it is already granted, the
        // ringtone is set at once and the pending pair is cleared below.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // We don't have the permission yet.

            // See whether we need to show a rationale before requesting the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // shouldShowRequestPermissionRationale is true after an earlier refusal. The
                // explanation is shown first, and the system request is made only from its
                // positive button.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is read when the button is
                                        // pressed, not when the dialog was built. It becomes the
                                        // request code that onRequestPermissionsResult switches
                                        // on.
                                        ActivityCompat.requestPermissions(Audio162616.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than positive counts as a refusal and
                                        // drops the parked request.
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(
                                    DialogInterface dialog
                            ) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // We already have the permission.  Go ahead and set the ringtone.
            switch (permissionType) {
                // The types are also the request codes handed to requestPermissions.
                // onRequestPermissionsResult maps a result back to the ringtone type by those
                // same codes. Any other type does nothing here but still clears the pending state.
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * setContentView sets the activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

// ------------------------------------------------------------------------
// ContextMenu interface methods
// ------------------------------------------------------------------------

    /**
     * onCreateContextMenu implements the ContextMenuListener interface.
     * @param menu The context menu to be built.
     * @param index The playlist index of the selected item.
     */
    @Override
    public final void onCreateContextMenu(
            ContextMenu menu,
            int index
    ) {
        // Build the context menu only if it has a valid playlist and index.
        if ((playlist != null) && (playlist.isValidIndex(index) == true)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The arguments are group, item ID, order and title. The playlist index rides in
                // the item ID so onContextItemSelected can recover which row was pressed. Every
                // entry uses order 0, so the entries appear in the order they are added.
                menu.add(
                        CONTEXT_MENU_GROUP_TRACK_INFO,
                        index,
                        0,
                        R.string.audio_context_menu_track_info
                );

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled == true) && (hasTelephony() == true)) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled == true) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled == true) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * onContextItemSelected implements the onContextItemSelected callback.
     * @param item The selected menu item.
     * @return true if the selection was handled.
     */
    @Override
    public boolean onContextItemSelected(
            MenuItem item
    ) {
        boolean consumed;

        // onCreateContextMenu stores the playlist index as the item ID and the action as the group
        // ID. Here the ID is read back as an index, and the group picks the action. -1 is not an
        // index, so such items go straight to the base class.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled == true) {
                        // Check whether we have the WRITE_SETTINGS permission.
                        if (canWriteSettings() == true) {
                            setAsWithPermission(REQUEST_PERMISSION_RINGTONE, index);
                            // Leaving the switch here skips the write-settings request; consumed
                            // is still set to true after the switch.
                            break;
                        }
                        // Without write-settings access, the index and type are parked and the
                        // system settings screen is offered. The request resumes from
                        // onActivityResult once access has been granted.
                        requestWriteSettingsThenSet(REQUEST_PERMISSION_RINGTONE, index);
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled == true) {
                        // Check whether we have the WRITE_SETTINGS permission.
                        if (canWriteSettings() == true) {
                            setAsWithPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                            break;
                        }
                        requestWriteSettingsThenSet(REQUEST_PERMISSION_NOTIFICATION, index);
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmEnabled == true) {
                        // Check whether we have the WRITE_SETTINGS permission.
                        if (canWriteSettings() == true) {
                            setAsWithPermission(REQUEST_PERMISSION_ALARM, index);
                            break;
                        }
                        requestWriteSettingsThenSet(REQUEST_PERMISSION_ALARM, index);
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled == true) {
                        if (playlist != null) {
                            // Get the indexed item's data and create a share string.
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // formatTrackLabel already wraps a non-empty label in listening_to;
                                // the empty check falls back the same way as the options menu share.
                                String shareString = formatTrackLabel(audioItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(
                                            R.string.listening_to,
                                            ThemeHelper.getThemeName(this, accentIndex)
                                    );
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                            } else {
                                // The item is not valid.
                                Toast.makeText(
                                        Audio162616.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                                intent = null;
                            }
                        } else {
                            // The playlist, and hence the item, is not valid.
                            Toast.makeText(
                                    Audio162616.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    // Show the GETTING_TRACK_INFO_DIALOG_ID dialog and have its
                    // onPrepareDialog get the track info asynchronously.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is parked for onPrepareDialog, which reads it when the
                            // progress dialog is prepared and starts the lookup.
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // If the item is downloadable and not live, download it
                        // and autoplay it.
                        if ((audioItem != null) && (audioItem.isCacheable() == true) &&
                                (audioItem.type.isLiveStream() == false)) {
                            // With a bound cache service, the download is requested directly.
                            // Otherwise a DOWNLOAD start command carries the URL and AUTOPLAY
                            // true, matching the last argument here.
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.url,
                                        false,
                                        true
                                );
                            } else {
                                // The service does not exist. Just issue a start
                                // command with the download and autoplay intent.
                                intent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url
                                );
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // If the item is downloadable and not live, download it.
                        // Don't autoplay it.
                        if ((audioItem != null) && (audioItem.isCacheable() == true) &&
                                (audioItem.type.isLiveStream() == false)) {
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.url,
                                        false,
                                        false
                                );
                                // The direct call ends the case. The start command below is used
                                // only without a cache service, and it carries AUTOPLAY false.
                                break;
                            }
                            // The service does not exist. Just issue a start
                            // command with the download intent.
                            intent = new Intent(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                    audioItem.url
                            );
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAY_ITEM_1:
                    // Play the indexed track and let the UI update
                    // happen from the resulting broadcasts.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_PLAY_ITEM_2:
                    // Play the indexed track and let the UI update
                    // happen from the resulting broadcasts.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_PAUSE_ITEM:
                    // If this playlist is playing the indexed track, send PAUSE to the service.
                    if ((audioService != null) && (playlist != null)) {
                        // Pause is sent only when the service holds this playlist and the row is
                        // playable. The command carries no index, so it pauses whatever the
                        // service is playing.
                        boolean needPause = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (needPause == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP_ITEM:
                    // If this playlist is playing the indexed track, send STOP to the service.
                    if ((audioService != null) && (playlist != null)) {
                        boolean needStop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (needStop == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_RESET_ITEM_POSITION:
                    // Reset the playing position of the indexed item to the beginning.
                    if ((audioService != null) && (playlist != null)) {
                        // The player seeks to 0 only when it holds this playlist. The row's cache
                        // progress is reset in either case while a cache service is bound, and the
                        // rows are redrawn only if something was reset.
                        boolean needReset = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean updated;
                        if (needReset == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Reset the current position of the player to the beginning of
                            // the current item.
                            audioService.seekTo(0);

                            // Set the progress position of the related cache item to zero.
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(index),
                                        0
                                );
                            }

                            updated = true;
                        } else if (cacheService != null) {
                            // Set the progress position of the related cache item to zero.
                            cacheService.setProgress(
                                    playlist.getUri(index),
                                    0
                            );

                            updated = true;
                        } else {
                            updated = false;
                        }

                        // Tell the list's adapter to update the playlist's UI.
                        if (updated == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_DELETE_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // The service exists. Have it delete the indicated
                                // item.
                                cacheService.deleteItem(audioItem.url);
                                // The direct delete ends the case; the DELETE start command below
                                // is used only without a cache service.
                                break;
                            }
                            // The service does not exist. Just issue a start
                            // command with the delete intent.
                            intent = new Intent(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                    audioItem.url
                            );
                            startService(intent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return the base class's answer directly, bypassing consumed.
                    return super.onContextItemSelected(item);
            }
            // Every handled group counts as consumed, even when a guard inside it did nothing.
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * onItemClick implements the PlaylistItemListener callback.
     * @param index The playlist index of the selected item.
     */
    @Override
    public final void onItemClick(
            int index
    ) {
        // Negative indexes, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (index >= 0) {

            // Play this item and let the UI update happen from the resulting broadcasts.
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

// ------------------------------------------------------------------------
// Protected methods
// ------------------------------------------------------------------------

    /**
     * getActivityTitleForAnalytics returns the activity's title.
     * @return
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162616_activity_title);
    }

    /**
     * getActivityTypeForAnalytics returns the activity's type.
     * @return
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * getHandleCustomWindowColor tells the base class whether this activity
     * handles the custom window color itself.
     * @return false.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * getParentClassNamesArray returns the parent class names from the resources.
     * @return Parent classes array populated from the resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * isDetailActivity tells the base class whether this is a detail activity.
     * @return false.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * isParentReachable returns whether the parent activity is reachable.
     * @return true or false as described above.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * isToolbarEnabled tells the base class to use a toolbar.
     * @return
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * onActivityResult handles the result of any activity started with startActivityForResult().
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        // Only the write-settings screen is handled here; the base class is called afterwards for
        // every result.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings() == true) {
                // Both halves of the pending pair must still be set; a refusal or cancel in the
                // rationale dialog has already reset them to -1, and then nothing is replayed.
                // setAsWithPermission still checks the storage permission before anything is set.
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                    setAsWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onBackPressed defers to the base class.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

// ------------------------------------------------------------------------
// Private constants
// ------------------------------------------------------------------------
    // ContextMenu group constants
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * The group IDs are how onContextItemSelected tells the actions apart, so each value must be
     * unique among them. They are matched only against the menu item's group, never against item
     * IDs, which carry playlist indexes.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_ITEM_1 = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_ITEM_2 = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_ITEM = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_ITEM = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_ITEM_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE_ITEM = 19;


    // Dialog ID constants
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    // Bundle key constants
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    // Shared preferences used for the playlist modes
    private static final String AUDIO_PREFERENCES_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";

    // Intent request and result constants
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * These three values double as permission types in setAsWithPermission and as request codes
     * for requestPermissions, so they must stay 1, 2 and 3 to match the literal cases there.
     * REQUEST_WRITE_SETTINGS is a startActivityForResult code and is the only one onActivityResult
     * looks for.
     */
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Track info dialog ID constant
    static final int TRACK_INFO_DIALOG_ID = 2;


// ------------------------------------------------------------------------
// Private : BroadcastReceiver-derived classes
// ------------------------------------------------------------------------

    /**
     * AudioCacheServiceReceiver receives audio cache service events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
        }
    }

    /**
     * Everything here is gated on isPlayingThisPlaylist, so broadcasts about another playlist
     * never change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * onReceive implements BroadcastReceiver.onReceive().  It responds to events
         * broadcast by the AudioService.
         * @param context The application context.
         * @param intent The intent that caused the onReceive() call.
         */
        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();

            // If this playlist is playing,
            if (isPlayingThisPlaylist() == true) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                            0
                    );
                    // valueOf throws for a null or unknown name. The service must therefore always
                    // send a PlaybackState constant name in the STATE extra of STATE_CHANGED.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            // Show the current track's name and reset the progress.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Preparing already counts as playing, so Pause shows while the track
                            // loads.
                            updatePlayButtons(true);

                            // Stop blinking and make sure the current time view is visible.
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    // The blink timer can stop in its hidden phase, so the time
                                    // view is forced visible after stopping it. The timer is
                                    // touched only when the view exists.
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // onStop may have nulled the bar; it is looked up again so that a stop
                            // still resets it to 0.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            // Indicate the stopped state in the UI.
                            updatePlayButtons(false);

                            // Stop blinking and make sure the current time view is visible.
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // If the status text has anything other than the no-track
                            // message, clear it out.
                            if (statusText != null) {
                                // A stop clears the title unless it already shows the no-track
                                // message, which stays.
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            // Playing re-reads the duration and position from the service and
                            // restarts the progress updater.
                            updateSeekBar();

                            updatePlayButtons(true);

                            // Stop blinking and make sure the current time view is visible.
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            // Paused makes the current time blink; the next Preparing, Stopped or
                            // Playing stops the timer and restores the view.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Tell the list's adapter to update the playlist's UI.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the rows, so the row of the current track follows
                    // the service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions are applied only while the bar exists. They use the same unit as
                    // the duration that updateSeekBar sets as the bar's maximum.
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION",
                                        0
                                );
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(
                                TimeFormatter.format(seekPosition)
                        );
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Set the UI status text to the service's now playing text.
                    String text =
                            intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track message rather than a blank line.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        // When stopped, clear the text unless the status text is the no-track message.
                        if (audioService != null) {
                            // While the service is stopped, a new text clears the line unless the
                            // line shows the no-track message. In that case the new text replaces
                            // it.
                            if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                    (statusText != null) &&
                                    (statusText.equals(getString(R.string.no_track)) == false)) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here.
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    String errorString =
                            intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    // An error without a message leaves the title unchanged.
                    if (errorString != null) {
                        setTrackTitle(errorString);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, with modes taken from the
     * preferences. NOT_LOADED falls back to expanding from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * onReceive implements BroadcastReceiver.onReceive(). It responds to events broadcast
         *  by the playlist manager.
         * @param context The application context.
         * @param intent The intent that caused the onReceive() call.
         */
        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist;
                if (audioService != null) {
                    // samePlaylist has to be worked out before playlist is replaced below, because
                    // it compares the service's list with the list this activity showed until now.
                    // A service with no playlist counts as the same and is handed the new one.
                    // With no service, nothing is handed over here.
                    samePlaylist = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().matches(playlist));
                } else {
                    samePlaylist = false;
                }
                // Modes are read before the swap and overwrite whatever the loaded file held.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the loaded playlist.
                Playlist loadedPlaylist = Audio162616_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The modes from the shared preferences take precedence.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the rows are redrawn, so the carried-over
                    // current index is in place when they are bound.
                    syncServicePlaylist(playlist);

                    // Refresh the list.
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // If the loaded playlist is the one the service is playing, hand it over.
                    if (samePlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seek bar UI.
                    updateSeekBar();

                    // If this playlist is paused, blink the current time.
                    if ((audioService != null) && (isPlayingThisPlaylist() == true)) {
                        // A paused service on this playlist makes the time blink right after the
                        // reload, as onServiceConnected does after a bind.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from the resources instead.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist;
                if (audioService != null) {
                    samePlaylist = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().matches(playlist));
                } else {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the expanded playlist.
                Playlist loadedPlaylist = Audio162616_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The modes from the shared preferences take precedence.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the list.
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // If the expanded playlist is the one the service is playing, hand it over.
                    if (samePlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the refresh progress.
                hideRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Extract the status string.
                String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

                // If the status string is valid, convert it to a PlaylistStatus instance.
                if (statusString != null) {
                    // The manager's STATUS extra must likewise be a PlaylistStatus constant name,
                    // or valueOf throws inside onReceive. A missing extra is skipped by the null
                    // test above. Only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * SetRingtoneReceiver receives the events broadcast by the SetRingtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * onReceive implements BroadcastReceiver.onReceive(). It responds to events broadcast
         *  by the SetRingtone service.
         * @param context The application context.
         * @param intent The intent that caused the onReceive() call.
         */
        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            // Get the action from the intent.
            String action = intent.getAction();

            // The service only sends these two actions; neither needs handling here.
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

// ------------------------------------------------------------------------
// Private inner classes
// ------------------------------------------------------------------------

    /**
     * CacheSyncTask syncs the cache items' states with the cache contents and the
     * playback activity.
     */
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * The background loop reads the playlist and both services through this reference, so it
         * must be set before execute().
         */
        Audio162616 activity;

        /**
         * doInBackground checks each playlist item against the cache service.
         * @param parms Unused.
         * @return A Boolean value set to true if the playlist's user interface needs
         *  to be updated after the task completes, false if not.
         */
        @Override
        protected final Object doInBackground(
                Object[] parms
        ) {
            // The result is true only when some cache entry was changed; onPostExecute uses it to
            // decide whether to redraw.
            int i;
            boolean listChanged;
            boolean autoClean;
            boolean autoResume;
            int listSize;

            // If there is a playlist and a cache service instance,
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run, so a change made during a run takes effect
                // on the next run.
                autoClean = CacheSettings.isCacheEnabled();
                autoResume = CacheSettings.isAutoDownloadEnabled();

                // If there is an audio service instance,
                if (activity.audioService != null) {
                    // Determine whether this is the playlist that's playing, and get the
                    // audio service's current item.
                    boolean playlistPlaying =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem =
                            (playlistPlaying == true) ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    // The size is read once. The loop checks isCancelled before each item, so
                    // onStop's cancel(true) ends it early.
                    listSize = activity.playlist.size();
                    listChanged = false;

                    // Iterate through each list item until cancelled.
                    for (i = 0; (i < listSize) && (isCancelled() == false); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);

                        if (listItem != null) {
                            // Get its URL and whether it is the playing item.
                            String key = listItem.url;
                            boolean nowPlaying = listItem.matches(audioItem);

                            // If the cache service contains the item,
                            if (activity.cacheService.contains(key) == true) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                // Clear the downloaded flag unless auto-clean confirms the file exists.
                                if ((cacheItem.downloaded == true) &&
                                        !((autoClean == true) && activity.isCached(key))) {
                                    activity.cacheService.setDownloaded(key, false);
                                    listChanged = true;
                                }

                                // If the state is Queued for download and autoresume is on,
                                // tell the service to download the item again.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded again only when auto-resume is on,
                                // and only if it is downloadable and not live. With auto-resume
                                // off, it stays queued.
                                if ((autoResume == true) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((listItem.isCacheable() == true) &&
                                            (listItem.type.isLiveStream() == false)) {
                                        activity.cacheService.download(
                                                listItem.url,
                                                false,
                                                false
                                        );
                                    }

                                    // If the state is Playing or Streaming but the item isn't the
                                    // one playing from this playlist, change its state to Stopped.
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        ((playlistPlaying == false) || (nowPlaying == false))) {
                                    // A PLAYING or STREAMING entry that isn't this playlist's
                                    // current track is reset to STOPPED, so only the current row
                                    // keeps a live state.
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // Mirror the audio service's state on the current list item.
                            if ((playlistPlaying == true) && (nowPlaying == true)) {
                                // Only the row matching the service's current track, while this
                                // playlist plays, gets a live state: STREAMING or PLAYING while
                                // playing, PAUSED while paused. A stopped service leaves the row
                                // as the checks above left it.
                                if (activity.audioService.isPlaying() == true) {
                                    if (activity.audioService.isStreaming() == true) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (activity.audioService.isPaused() == true) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are checked; states are
                    // left as they are.
                    listSize = activity.playlist.size();
                    listChanged = false;

                    // Iterate through each list item until cancelled.
                    for (i = 0; (i < listSize) && (isCancelled() == false); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);

                        if (listItem != null) {
                            String key = listItem.url;

                            // Clear the downloaded flag unless auto-clean confirms the file exists.
                            if ((activity.cacheService.contains(key) == true) &&
                                    (activity.cacheService.getItem(key).downloaded == true) &&
                                    !((autoClean == true) && activity.isCached(key))) {
                                activity.cacheService.setDownloaded(key, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            } else {
                listChanged = false;
            }
            return new Boolean(listChanged);
        }

        /**
         * onCancelled implements AsyncTask.onCancelled().
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * onPostExecute notifies the list's adapter if the task changed any cache item.
         *
         * @param result The result of the background part of the task.
         */
        @Override
        protected final void onPostExecute(
                Object result
        ) {
            boolean listChanged = ((Boolean) result).booleanValue();

            // A cancelled task never redraws, and neither does one that changed nothing.
            if ((isCancelled() == false) && (listChanged == true) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

// ------------------------------------------------------------------------
// Private data
// ------------------------------------------------------------------------
    private static boolean controlsEnabled = true;
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private String statusText;
    private AudioCacheService cacheService;
    private int toolbarColor;
    private AudioService audioService;
    private boolean serviceBound;
    private StatusListener cacheListener;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    int accentIndex = -1;
    /**
     * -1 in both pending fields means no ringtone request is waiting. Every exit from the
     * permission and write-settings flows resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * volatile, so a value written on another thread is seen by the next isNewHtml check on the UI
     * thread. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    // Playlist data
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean pendingRestore;
    private boolean configRetained;

    // Infrastructure
    private PlayerType playerType = PlayerType.STREAM;

    // UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // List support
    private Toast toast = null;

    // Color filters define the colors shown for various things.
    private int activeTint = 0xdfffffff;
    /**
     * The 0xdf alpha is 223 of 255, about 87 % opaque white. Both tints start there until
     * applyThemeColor replaces them.
     */
    private int inactiveTint = 0xdfffffff;

    // Service support
    private boolean serviceBindRequested = false;

    // Report options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    // ActionBar Items
    private MenuItem refreshItem;

    // Misc
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private boolean cacheBound = false;
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the activity's main thread.
     * showTrackInfoDialog and the track info failure paths rely on that.
     */
    private final Handler handler = new Handler();

    // Setup and orientation support
    private int displayRotation = -1;

// ------------------------------------------------------------------------
// Private methods for internal use
// ------------------------------------------------------------------------

    /**
     * applyThemeColor applies the given theme color to the music controls.
     *
     * @param themeColor The theme's title color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColor(
            int themeColor
    ) {
        // Buttons, title and times take the active tint. The shuffle and repeat indicators take
        // the inactive tint until updateShuffleIcon and updateRepeatIcon switch an enabled mode to
        // active.
        int theme;

        // If the given color is valid, use it as the tint.
        if (themeColor == -1) {
            // Try to get the color from the toolbar theme.
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // 0 means the theme has no toolbar_theme attribute; the active tint then keeps its
            // previous value.
            if (theme != 0) {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeTint = themeColor;
        }

        // The inactive tint starts as the active tint.
        inactiveTint = activeTint;

        // Derive the inactive tint from the toolbar theme, if there is one.
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // The inactive tint is derived from the active one when a toolbar theme exists, and equals
        // it otherwise. Without a theme, the indicators therefore look the same on and off.
        if (theme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeTint);
        }

        // Set the music controls colors to the inactive and active tints as appropriate.
        ImageView imageView;
        TextView textView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
        imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * canWriteSettings returns the result of a Settings.System.canWrite() call.
     * @return true if writing is allowed, false if not.
     */
    private boolean canWriteSettings(
    ) {
        // Before Android 6.0 (API 23), Settings.System.canWrite doesn't exist and write-settings
        // access needs no runtime grant, so the answer there is always true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * expandPlaylist tells the playlist manager to expand the playlist from the
     * activity's resources.
     */
    private void expandPlaylist(
    ) {
        // Create an intent and an expander for the playlist.
        Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio162616_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must stay identical to the key set in onCreate; see the concatenation example there.
        expander.id = "Audio162616" + "/" + "playlist_" + "593566_417767_162616";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        // The built list reaches the manager through setCurrentPlaylist. The intent carries only
        // resource IDs, the file name and the save flag.
        Audio162616_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the playlist's resource IDs to the playlist manager.
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio162616_track_files
        );
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio162616_track_titles
        );
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio162616_track_descriptions
        );
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio162616_track_types
        );
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162616_playlist.json"
        );
        // True, so an expanded playlist is written to the same JSON file without a separate SAVE.
        // The receiver's LOADED branch, by contrast, sends its own save.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service to do the work.
        startService(intent);

        // Display the "refresh" progress action.
        showRefreshAction();
    }

    /**
     * formatTrackLabel returns a "listening to" label for the item: its title followed
     * by whichever of artist, album and year are present in parentheses, plus the URL
     * of a remote item.  Without a title, the item's URL is used.
     *
     * @param audioItem The audio item from which the label is to be formatted.
     * @return A formatted string.
     */
    private String formatTrackLabel(
            AudioItem audioItem
    ) {
        String tempString;

        // Examples: title "T" with artist "A" and year "Y" gives "T (A, Y)". Album "B" alone gives
        // "T (B)". No title but URL "u" gives "u". A non-empty result is wrapped in the
        // listening_to string; an empty one, as for a null item, is returned as it is.
        if (audioItem != null) {
            if ((audioItem.title == null) ||
                    (audioItem.title.length() <= 0)) {
                if ((audioItem.url == null) ||
                        (audioItem.url.length() <= 0)) {
                    tempString = "";
                } else {
                    tempString = audioItem.url;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean gotArtist =
                        ((artist != null) &&
                                (artist.length() > 0));
                boolean gotAlbum =
                        ((album != null) &&
                                (album.length() > 0));
                boolean gotYear =
                        ((year != null) &&
                                (year.length() > 0));
                tempString = audioItem.title;
                if ((gotArtist == true) || (gotAlbum == true) || (gotYear == true)) {
                    tempString += " (";
                    if (gotArtist == true) {
                        tempString += artist;
                        if (gotAlbum == true) {
                            tempString += ", " + album;
                        }
                        if (gotYear == true) {
                            tempString += ", " + year;
                        }
                    } else if (gotAlbum == true) {
                        tempString += album;
                        if (gotYear == true) {
                            tempString += ", " + year;
                        }
                    } else if (gotYear == true) {
                        tempString += year;
                    }
                    tempString += ")";
                }
                // A remote item's URL follows the label after a single space.
                if (audioItem.isRemote() == true) {
                    if (tempString.length() > 0) {
                        tempString = tempString + " ";
                    }
                    tempString = tempString + audioItem.url;
                }
            }
        } else {
            tempString = "";
        }

        return tempString.length() > 0 ? getString(R.string.listening_to, tempString) : "";
    }

    /**
     * getEventName returns the current event's name.
     * @return The event name string.
     */
    private static String getEventName(
    ) {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * getSetAsLabel returns the label of the given ringtone type.
     * @param type One of the RingtoneManager.TYPE_* ringtone types.
     * @return The label string.
     */
    private String getSetAsLabel(
            int type
    ) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types have labels and anything else throws, so
                // callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. setAsRingtone
                // needs the label only on its refusal paths.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * hasTelephony returns whether the device has a phone radio.
     * @return true if there is telephony or the service can't be queried.
     */
    private boolean hasTelephony(
    ) {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so the ringtone option stays available
        // when the service can't be queried.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * hideRefreshAction stops the refresh action's progress.
     */
    private void hideRefreshAction(
    ) {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in both cases, so a progress requested before the menu existed isn't started
        // later.
        startProgressWhenReady = false;
    }

    /**
     * isCached returns whether the cache service has the given item's file on disk.
     * @param url The item's URL.
     * @return true if the cached file exists.
     */
    boolean isCached(
            String url
    ) {
        // Checks only that a file exists at the cache service's path for the URL. No cache
        // service, or a null or empty URL, means not cached.
        return (cacheService != null) && (url != null) && (url.length() > 0) &&
                new File(cacheService.getFilePath(url)).exists();
    }

    /**
     *
     * @param requestType
     * @param index
     */
    private void requestWriteSettingsThenSet(
            int requestType,
            int index
    ) {
        // The pending pair is what onActivityResult reads when the settings screen returns, since
        // the intent carries neither value. Both are reset to -1 on refusal or cancel, so a stale
        // pair is never replayed.
        pendingPermissionType = requestType;
        pendingItemIndex = index;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which
                    ) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen that grants the write-settings permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Must name this app's package. The system screen changes
                                // write-settings access for whichever package the URI names, while
                                // canWriteSettings() checks only this app on return.
                                intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(
                            DialogInterface dialog
                    ) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }

                });
    }

    /**
     * isNewHtml returns true if the given value differs from the last bad metadata page.
     * @param html The value of the latest metadata request attempt.
     * @return false if equal to the last bad value, true otherwise.
     */
    private boolean isNewHtml(
            String html
    ) {
        // Null never counts as new, so an item without a URL is never queried. While lastBadHtml
        // is null, every non-null URL is new.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * isPlayingThisPlaylist returns a Boolean indicating whether the audio service
     * is playing this list's playlist.
     *
     * @return The described Boolean.
     */
    private boolean isPlayingThisPlaylist(
    ) {
        // False whenever the service or the playlist is missing. Most controls use it to choose
        // between commanding the service and moving the local playlist.
        return ((audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * loadPlaylist tells the playlist manager to load the saved playlist.
     *
     * @param loadMaxAge The maximum age in milliseconds of a saved playlist to be loaded.
     */
    private void loadPlaylist(long loadMaxAge) {
        Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.action.LOAD",
                null,
                this,
                Audio162616_PlaylistManager.class
        );
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162616_playlist.json"
        );
        // The age limit reaches the manager in milliseconds; callers pass 86,400,000 (24 h) or 0.
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                loadMaxAge
        );

        startService(intent);
    }

    /**
     * loadRepeatMode loads the saved repeat mode, falling back to the playlist's, the
     * service's, or OFF.
     *
     * @return One of the RepeatMode enum values.
     */
    private Playlist.RepeatMode loadRepeatMode(
    ) {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences(
                AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            // Enum.valueOf never returns null. It throws IllegalArgumentException for a stored
            // name that isn't a RepeatMode constant, so the stored string has to stay a constant
            // name: renaming a constant makes an existing preference fail here. The fallback below
            // is reached only when prefs is null.
            result =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()
                            )
                    );
        }

        // If the result is still null, get it from the playlist, if possible, or
        // from the service if possible, or fall back to OFF.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * loadShuffleMode loads the saved shuffle mode, falling back to the playlist's, the
     * service's, or SEQUENTIAL.
     *
     * @return One of the ShuffleMode enum values.
     */
    private Playlist.ShuffleMode loadShuffleMode(
    ) {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences(
                AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            // Same rule as loadRepeatMode: "PLAYLIST_MODE" holds a ShuffleMode name written by
            // setShuffleMode, and an unknown name throws here instead of falling back.
            result =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()
                            )
                    );
        }

        // If the result is still null, get it from the playlist, if possible, or
        // from the service if possible, or fall back to SEQUENTIAL.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * playTrack hands the playlist to the audio service and starts the indexed track.
     * @param index The playlist index of the track.
     */
    private void playTrack(
            int index
    ) {
        // The index is set on the playlist before the service gets it, so the list's current row
        // is right even when no service is there.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter, so an index outside the shown list starts
        // nothing.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar call rewrite the title from the
            // service's now playing text.
            titleView = null;
            // When not bound, the play intent doubles as the bind intent, and onServiceConnected
            // then refreshes the bar. When bound, the bar is refreshed at once.
            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * refreshList attaches the playlist to the list's adapter, restores the list
     * position and starts a pending restore.
     */
    private void refreshList(
    ) {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only given the new playlist, so the list
            // keeps one adapter across reloads.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio162616));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // "listIndex" is written by savePlaybackState in the same activity preferences; a
                // missing value scrolls to the top.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRestore && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). A stopped service always gets track 0 started. A paused one is
                // restarted only when it holds some other playlist, so a paused service on this
                // playlist keeps its position.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingRestore = false;
            }
        }
    }

    /**
     * savePlaybackState saves the list position and the playlist's playback state.
     */
    private void savePlaybackState(
    ) {
        // Use the first completely visible item as the list position.
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // getPreferences is private to this activity, unlike the shared AUDIO_PREFERENCES_NAME
            // file that holds the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * savePlaylist tells the playlist manager to save the current playlist.
     */
    private void savePlaylist(
    ) {
        Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162616.PlaylistManager.action.SAVE",
                null,
                this,
                Audio162616_PlaylistManager.class
        );
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162616_playlist.json"
        );
        // The list is handed over through setCurrentPlaylist. The file name must match the one
        // used for LOAD and EXPAND, or later loads read a different file.
        Audio162616_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * setCurrentTime sets the given text into the current time view.
     * @param text
     */
    private void setCurrentTime(
            String text
    ) {
        // If the view instance is not valid, find it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * setRepeatMode sets the repeat mode and saves it.
     * @param mode One of the RepeatMode enum values.
     * @param message A message to be displayed, or null if none is to be displayed.
     */
    private void setRepeatMode(
            Playlist.RepeatMode mode,
            String message
    ) {
        // If there is an audio service, set its repeat mode.
        if (audioService != null) {
            // The mode goes to the service, the playlist, the icon and the preferences.
            // loadRepeatMode reads the preferences back, and they win over a loaded playlist's own
            // mode.
            audioService.setRepeatMode(mode);
        }

        // If there is a playlist, set its repeat mode.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the repeat mode UI element.
        updateRepeatIcon(mode);

        // Save the new repeat mode.
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the message for a short while, if provided.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * setShuffleMode sets the shuffle mode and saves it.
     * @param mode One of the ShuffleMode enum values.
     * @param message A message to be displayed, or null if none is to be displayed.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode mode,
            String message
    ) {
        // If there is a playlist, set its shuffle mode and shuffle it if needed.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to shuffle reshuffles at once; switching to sequential changes only the
            // mode and keeps the current order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If the audio service has a playlist, set its shuffle mode too.
        Playlist storedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's list gets the mode whether or not it is this playlist. It is shuffled only
        // when its order differs from this playlist's, so a list already in that order isn't
        // shuffled a second time.
        if (storedPlaylist != null) {
            storedPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle it unless it already has this playlist's order.
                if ((playlist == null) || (storedPlaylist.hasSameOrder(playlist) == false)) {
                    storedPlaylist.shuffle();
                }
            }
        }

        // Update the shuffle mode UI element.
        updateShuffleIcon(mode);

        // Save the new shuffle mode.
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, which loadShuffleMode reads back through valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the message for a short while, if provided.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * setTotalTime sets the given text into the total time view.
     * @param text
     */
    private void setTotalTime(
            String text
    ) {
        // If the view instance is not valid, find it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * setTrackInfo fills the track info fields from the item and its stream metadata.
     * @param trackItem The AudioItem instance that defines the base data.
     * @param metadata The stream metadata, or null or empty if there is none.
     */
    private void setTrackInfo(
            AudioItem trackItem,
            TrackMetadata metadata
    ) {
        // Null and the TrackMetadata.empty() result, compared by reference, both mean "no
        // metadata". The title is then the item's own, and the empty stream text hides that row.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a stream title, the item title and the stream title are separated by two line
            // separators, i.e. one blank line. For example "Radio" and "Song" show as "Radio", an
            // empty line, then "Song".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            // Any non-zero online value counts as online. The listener, peak, maximum and bitrate
            // lines follow, each ending in a line separator except the bitrate.
            trackInfoShoutcast = (metadata.online != 0) ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_bitrate,
                    metadata.bitrate);

        } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied, which hides their rows in onPrepareDialog.
        // Only the title, description and stream details come from the item and its metadata.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * setTrackTitle sets the given track title into the status text view.
     * @param text The track title to set.
     */
    private void setTrackTitle(
            String text
    ) {
        // statusText keeps the text even when the view isn't found, so it is still saved and
        // restored with the instance state.
        statusText = text;
        // If the view instance is not valid, find it.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * showPermissionRationale shows a dialog explaining a permission request.
     * @param message A message to be shown for the dialog.
     */
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * showRefreshAction shows the refresh action's progress, or remembers to do so
     * once the menu item exists.
     */
    private void showRefreshAction(
    ) {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * showToast displays the given string in a toast as a short-lived popup.
     * @param message
     */
    private void showToast(
            String message
    ) {
        // Null or empty messages are ignored. One Toast is reused, so quick toggles replace its
        // text instead of queueing several toasts.
        if ((message != null) && (message.length() > 0)) {
            // Reuse a single toast.
            if (toast == null) {
                toast = Toast.makeText(Audio162616.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * showTrackInfoDialog drops the finished track info task and, on the UI thread,
     * fills in the track info and shows the track info dialog.
     * @param trackItem The AudioItem instance that defines the base data.
     * @param metadata The stream metadata, if any.
     */
    void showTrackInfoDialog(
            final AudioItem trackItem,
            final TrackMetadata metadata
    ) {
        // The task has finished, so its reference and the pending item are dropped at once. The
        // dialog work is posted so that removeDialog and showDialog run on the handler's thread,
        // whatever thread invokes the listener.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(trackItem, metadata);
                    // A freshly looked-up dialog starts at the top; only a restored dialog scrolls
                    // to a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    if (trackItem.type.isLiveStream() &&
                            ((metadata == null) || (metadata == TrackMetadata.empty())) &&
                            isNewHtml(trackItem.url)) {
                        lastBadHtml = trackItem.url;
                    }
                }
            });
        }
    }

    /**
     * syncServicePlaylist carries the service's current track and state over to the
     * given playlist, then hands the playlist to the service.
     * @param loadedPlaylist The newly loaded or expanded playlist.
     */
    private void syncServicePlaylist(
            Playlist loadedPlaylist
    ) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // By the time callers get here, the playlist field already refers to
                // loadedPlaylist, so this test compares the service's list with the new one. When
                // equals() is true, the index step is skipped and only the playback state is
                // copied. When it is false but matches() holds, the current index is
                // carried over too. Otherwise the method returns before the service is touched.
                if (serviceList.equals(playlist) == false) {
                    if (serviceList.matches(loadedPlaylist) == false) {
                        return;
                    }
                    // Use the service's current index if it still refers to its current track.
                    int newIndex = serviceList.getCurrentIndex();
                    // The service's own index is kept only if it is valid and the item at it is
                    // still the service's current track. Otherwise the current item is looked up
                    // in the loaded list, first as an item and then by URL, so a track that moved
                    // to another row after a reload is still found. If both lookups give -1, the
                    // loaded list's index is left as it was, because isValidIndex rejects -1 below.
                    if ((newIndex == -1) ||
                            (AudioItem.areSame(serviceList.getItem(newIndex),
                                    audioService.getCurrentItem()) == false)) {
                        // Otherwise look the service's current item up in the loaded playlist.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = loadedPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOfUri(serviceItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copied whenever the service had a list and the method didn't return early,
                // including when matches() skipped the index step. The list then reports the same
                // state as the service right after the swap.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all; the service then simply
            // receives the loaded list. startIndex is reset to 0 each time a list is handed
            // over here.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * updatePlayButtons shows the Pause button while this playlist is playing and the
     * Play button otherwise.
     * @param playing The service's playing state.
     */
    private void updatePlayButtons(
            boolean playing
    ) {
        // Pause shows only while this playlist plays; playing another list counts as not playing
        // here. When both buttons exist, exactly one of them is visible.
        playing = ((playing == true) && (isPlayingThisPlaylist() == true));

        // Update the Play button's visibility.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the Pause button's visibility.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * updateRepeatIcon sets the repeat icon's image according to the given mode.
     *
     * @param mode A RepeatMode enum value.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            // OFF and ALL_TRACKS share the plain repeat drawable and differ only in tint;
            // ONE_TRACK has its own drawable. Any other value is drawn as OFF.
            switch (mode) {
                case OFF:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    imageButton.setColorFilter(
                            inactiveTint,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    imageButton.setColorFilter(
                            activeTint,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    imageButton.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary)
                    );
                    imageButton.setColorFilter(
                            activeTint,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    imageButton.setColorFilter(
                            inactiveTint,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * updateSeekBar initializes the seek bar from the audio service's state and hooks
     * up its change listener.
     */
    private void updateSeekBar(
    ) {
        // Looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is enabled only while this playlist is playing.
            if ((audioService != null) && (isPlayingThisPlaylist() == true)) {
                // Enabled only while this playlist plays; with another playlist or no service, the
                // else branch disables it.
                seekBar.setEnabled(true);

                // The bar's maximum is the track duration, in the same unit as the positions the
                // service reports, so positions pass straight through as progress.
                if (audioService.hasTrack() == true) {
                    // Update the seek bar's max value, the track title and the times.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // -1 from the service means no position yet and shows as 0:00; a duration of
                    // -1 is shown the same way.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(
                                TimeFormatter.format(currentPosition)
                        );
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int positionEnd = audioService.getDuration();
                    if (positionEnd != -1) {
                        setTotalTime(
                                TimeFormatter.format(positionEnd)
                        );
                    } else {
                        setTotalTime("0:00");
                    }

                    // If the service is playing, start the progress updater.
                    if (audioService.isPlaying() == true) {
                        // The updater starts only while playing. It reposts itself every 1,000 ms
                        // until isPlaying turns false.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The fromUser test in onProgressChanged is what stops a feedback loop.
                // setProgress calls from progressUpdater, updateSeekBar and the POSITION_CHANGED
                // receiver also reach onProgressChanged, but with fromUser false. Only a drag by
                // the user ever sends seekTo to the service. The time label follows the thumb even
                // while another playlist plays, but no seek is sent then.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser
                    ) {
                        // Seek when the user moved the thumb.
                        if ((fromUser == true) && (audioService != null)) {
                            if (isPlayingThisPlaylist() == true) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(
                            SeekBar seekBar
                    ) {
                    }

                    @Override
                    public void onStopTrackingTouch(
                            SeekBar seekBar
                    ) {
                    }
                });

                // Which of Play and Pause shows follows the service's own playing flag, filtered
                // by isPlayingThisPlaylist.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * updateShuffleIcon sets the shuffle icon's image according to the given mode.
     *
     * @param mode A ShuffleMode enum value.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    imageButton.setColorFilter(
                            inactiveTint,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                // SHUFFLE keeps the drawable already set and changes only the tint to active.
                case SHUFFLE:
                    imageButton.setColorFilter(
                            activeTint,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    imageButton.setColorFilter(
                            inactiveTint,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

// ------------------------------------------------------------------------
// Callback objects
// ------------------------------------------------------------------------
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int progress;

            if (audioService != null) {

                if (seekBar != null) {
                    // Get the playing position from the audio service.
                    progress = audioService.getPosition();
                    // -1 from the service shows 0:00 in the time view.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(
                                TimeFormatter.format(progress)
                        );
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // As long as playback is in progress, update the seek bar UI again
                    if (audioService.isPlaying() == true) {
                        // Reposting only while playing lets the chain end by itself on pause or
                        // stop; Playing in the receiver starts it again.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

// ------------------------------------------------------------------------
// Service connection
// ------------------------------------------------------------------------
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder binder
        ) {
            // Get the audio service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBound is set only here, not at bindService, so onStop unbinds only completed
            // connections.
            serviceBound = true;

            // Update the seek bar UI.
            updateSeekBar();

            // If the audio service is paused, blink the current time.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Give the service this activity's playlist if it has none, or take the
            // service's playlist if it is the same one.
            Playlist currentPlaylist;
            if ((playlist != null) && (audioService != null)) {
                currentPlaylist = audioService.getPlaylist();
                // An empty service list counts as none: the service is given this activity's
                // playlist, with autoplay off.
                if ((currentPlaylist != null) &&
                        (currentPlaylist.size() != 0)) {
                    if (playlist.matches(currentPlaylist)) {
                        // For the same playlist, the activity adopts the service's instance, so
                        // both refer to one object for index and state; the adapter is pointed at
                        // it too.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service receives this list with start position 0 and autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // If the playlist is pending restore, play the first track.
                if (pendingRestore == true) {
                    playTrack(0);
                    pendingRestore = false;
                }
            }

            // Ensure the correct shuffle and repeat icons are shown.
            updateShuffleIcon(loadShuffleMode());
            // The icons are redrawn from the preferences, which can differ from the modes the
            // service held.
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(
                ComponentName componentName
        ) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy or
            // the next connection.
            serviceBound = false;
        }
    };

    /**
     * The cacheConnection connects to the audio cache service and has it load its cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder binder
        ) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file name is fixed for this activity and is loaded on every connection.
            cacheService.requestLoad("Audio162616_cache.dat");

        }

        @Override
        public void onServiceDisconnected(
                ComponentName componentName
        ) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. blinkVisible toggles only while
     * the view exists, so a missing view doesn't shift the phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                /**
                 * run toggles the visibility of the current time view.
                 */
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible == true) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        // Toggle the visibility.
                        blinkVisible = (blinkVisible == false);
                    }
                }
            }
    );
}
