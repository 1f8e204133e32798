package teldedor.radioafrique;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Activity that lists the audio tracks of this page and controls their playback.
 */
public class Audio35435 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener, ItemActions.ItemClickListener, ItemActions.ItemLongPressListener {
    /**
     * The same file name goes to the load, save and expand requests and to the reload intent
     * inside download-then-play, so every path reads and writes one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio35435_playlist.json";
    /**
     * Category for every Analytics.logEvent call here and the activity type given to the base
     * class; getAnalyticsEventName lowercases it to "audio_event".
     */
    private static final String MODULE = "Audio";
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();
    // The permission request for accessing external storage.
    private final static int PERMISSION_TO_SAVE_RINGTONE = 1;
    /**
     * The three save request codes (1, 2, 3) are also the keys that
     * requestStoragePermissionThenSave and onRequestPermissionsResult switch on to pick the
     * RingtoneManager type, so they must stay distinct from each other.
     */
    private final static int PERMISSION_TO_SAVE_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_TO_SAVE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; its answer comes back through
     * onActivityResult rather than onRequestPermissionsResult.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Prefix shared by the preferences file name and the extra keys built below.
     */
    private static final String EXTRA_PREFIX = "teldedor.radioafrique";
    // Prefs
    private static final String PREFS_NAME = EXTRA_PREFIX + ".AudioActivity";
    // Extras
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + ".extra.PLAYLIST_LOAD_INTENT";
    /**
     * Key under which the download-then-play intent carries the playlist manager's prefix to
     * AudioService.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * Delay in milliseconds between progressRunnable runs, so the seek bar and current time are
     * refreshed once a second while a track plays.
     */
    private static final int progressRate = 1000; // update progress every 1000 ms
    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog mechanism; PROGRESS_DIALOG is
     * shown while metadata is fetched and showTrackInfo swaps it for TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    private static boolean isFirstRun = true;
    /**
     * -1 means not yet known; onCreate fills it from AppInfo.getAppId, and the share actions pass
     * it to AppInfo.getAppName for their fallback text.
     */
    int stationIndex = -1;
    /**
     * Set by onToolbarSwatchReady and painted as the background of the music controls.
     */
    private int swatchColor; // background color of the music controls
    /**
     * Last text put in the title view; compared against the no_track string to decide whether to
     * fetch a fresh title from the service or blank it on stop, and kept across recreation.
     */
    private String statusText;
    /**
     * Together with permissionTrackIndex this holds a save request across permission dialogs and
     * the settings screen; -1 in both means nothing is pending, and each branch that ends the flow
     * resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop, so a non-null field means it is registered.
     */
    private AudioServiceReceiver audioReceiver; // local broadcast receiver
    private SetRingtoneReceiver ringtoneReceiver; // local broadcast receiver
    private PlaylistManagerReceiver playlistReceiver; // local broadcast receiver
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid toggles replace the text instead of queueing one
     * toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the playback controls and for shuffle or repeat icons that are switched on;
     * iconColor tints them while switched off. Both are recomputed by applyThemeColors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until unbindService in onStop or a disconnect; bindRequested
     * keeps onStart and playTrackAt from asking for a second bind while one is pending.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Feature switches read both when the context menu is built and when one of its items is
     * handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by progressBlinker on each tick to alternate the current time between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted work runs on that thread's looper;
     * showTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track requested through the "AutoPlayTrack" extra; -1 means none. It is consumed once by
     * refreshAdapter or onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayIndex = -1;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onCreate loads, onRestart reloads and onStop saves the playlist.
     */
    private boolean expandablePlaylist;
    /**
     * When set, track 0 is played as soon as a playlist and the service are both available;
     * onCreate starts it at false.
     */
    private boolean pendingAutoPlay;
    // Set while the Activity is being recreated for a configuration change.
    private boolean configChanging;

    /**
     * Builds the share text for a track. With title "Song", artist "A", no album and year "1999"
     * the text is "Song (A, 1999)"; with only album "B" it is "Song (B)". A remote item then gets
     * its uri appended after a space. A null or empty title falls back to the uri alone, and a
     * null item leaves the text empty. The result is always passed through the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String trackYear = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artistName;
                        if (hasAlbum) {
                            trackTitle += ", " + albumName;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else {
                        // Without an artist the album leads and the year follows it after a comma;
                        // a year alone goes in the parentheses by itself.
                        if (hasAlbum) {
                            trackTitle += albumName;
                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else if (hasYear) trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                itemText = trackTitle;
                // Only remote items get their location appended; local assets and files keep the
                // plain title.
                if (item.isRemote()) {
                    final String location = item.uri;
                    itemText += (itemText.length() > 0) ? (" " + location) : location;
                }
            } else {
                // No usable title: show the uri instead, or leave the text empty when the uri is
                // empty too.
                String itemLocation = item.uri;
                if (itemLocation != null && itemLocation.length() > 0) itemText = item.uri;
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Asks the user for permission to write external storage, then saves the track.
     *
     * @param requestCode The type of permission request to make.
     * @param trackIndex  The location of an audio track on which to operate.
     */
    private void requestStoragePermissionThenSave(final int requestCode, final int trackIndex) {
        // Stored before the permission check so the asynchronous paths, the rationale dialog and
        // onRequestPermissionsResult, can still find which save type and which track were asked
        // for.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Already granted: save at once and clear the pending request, since no permission
        // callback will arrive for it.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_TO_SAVE_RINGTONE:
                    saveTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_TO_SAVE_NOTIFICATION_SOUND:
                    saveTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_TO_SAVE_ALARM_SOUND:
                    saveTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once they confirm.
                final DialogInterface.OnClickListener buttonClickListener = (dialog, which) -> {
                    // The same listener serves both buttons, so it switches on which button was
                    // pressed. Cancel drops the pending request; OK asks the system for the
                    // permission with the stored code, and onRequestPermissionsResult later saves
                    // the track held in permissionTrackIndex.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel button.
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK button.
                            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            return;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                    }
                };
                final String message = getString(R.string.file_save_permission_request);
                // Dismissing the dialog by back press or an outside touch reaches this listener
                // instead of the button listener, so it must also clear the pending request.
                final DialogInterface.OnCancelListener canceListener = (dialog) -> {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                };
                // Shows the rationale first; the system permission request is made only from the
                // OK button.
                showConfirmDialog(message, buttonClickListener, canceListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // The callback method gets the result of the request.
            }
        }
    }

    /**
     * Loads the locally saved playlist.
     *
     * @param timeout The maximum age of the locally saved playlist in milliseconds.
     */
    private void loadPlaylist(long timeout) {
        // Asks the playlist manager to read the saved playlist file no older than timeout; the
        // answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
        // makes PlaylistManagerReceiver expand the playlist from resources.
        Intent playlistIntent = new Intent("teldedor.radioafrique.Audio35435.PlaylistManager.action.LOAD", null, this, Audio35435_PlaylistManager.class);
        playlistIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(playlistIntent);
    }

    /**
     * Loads track information from its associated AudioItem and TrackInfo parameters
     * into fields that will refresh the Track Info Dialog when it becomes visible.
     *
     * @param item      The track information AudioItem
     * @param trackInfo Additional track information from getting 7.html
     */
    private void updateTrackInfoFields(AudioItem item, TrackInfo trackInfo) {
        // The == test compares by reference with whatever TrackInfo.empty() returns; with no extra
        // metadata only the item title is shown and the extra block is left empty, so
        // onPrepareDialog hides it.
        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            // Build some text descriptions from the track info
            String titleText = item.title;
            String streamTitle = trackInfo.getStreamTitle();
            // A non-empty stream title goes under the track title after a blank line, that is two
            // line separators.
            if (streamTitle.length() > 0) titleText += (eol + eol + streamTitle);
            trackInfoTitle = titleText;
            StringBuilder builder = new StringBuilder();
            // A non-zero online value selects the online status string; listener counts, peak,
            // maximum and bitrate follow on separate lines.
            builder.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(eol).append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            builder.append(eol).append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            builder.append(eol).append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            builder.append(eol).append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            trackInfoShoutcast = builder.toString();
        }
        // Artist, album and year are set to empty here, so onPrepareDialog hides those rows for
        // every fetch made through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item itself; a null or empty one hides the description
        // section.
        trackInfoDescription = item.description;
    }

    /**
     * Schedules the display of a Dialog containing Track Info (metadata) on the UI thread.
     *
     * @param item      the AudioItem that contains known metadata about an audio track.
     * @param trackInfo the TrackInfo that has extra metadata.
     */
    private void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        // Cleared at once on the calling thread, so a later cancel or onSaveInstanceState no
        // longer sees a fetch that has already finished.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog swap is posted rather than run inline, so it happens on the handler's
            // thread whichever thread delivered the result.
            handler.post(() -> {
                // Replace the ProgressDialog with the "track info" dialog
                removeDialog(PROGRESS_DIALOG);
                updateTrackInfoFields(item, trackInfo);
                // The scroll position starts at the top for new info, and showingTrackInfo lets
                // onPrepareDialog fill the fields and lets onSaveInstanceState keep the dialog
                // across recreation.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                // isNewBadHtml is true when the uri differs from lastBadHtml, and that result
                // decides the label of the analytics event.
                boolean validHtml = isNewBadHtml(item.uri);
                Analytics.logEvent(MODULE, "Show Track Info", validHtml ? "Valid 7.html" : "Invalid 7.html");
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * value reset the drawable and use iconColor. It does nothing when the controls layout has no
     * shuffle button.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode action) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) return;
        final Resources myResources = getResources();
        int shuffleColor;
        // A switch on a null mode would throw NullPointerException; getShuffleMode never returns
        // null because its last fallback is SEQUENTIAL.
        switch (action) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(myResources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = iconColor;
                break;
            case SHUFFLE:
                shuffleColor = primaryColor;
                break;
            default:
                shuffleButton.setImageDrawable(myResources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = iconColor;
        }
        shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling at once
     * when shuffle is turned on, then updates the icon, stores the mode and shows the message when
     * one is given; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode action, String message) {
        if (playlist != null) {
            playlist.shuffleMode = action;
            // If we are _now_ shuffling, shuffle the playlist straight away
            if (action == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist audioServicePlaylist = (audioService == null) ? null : audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = action;
            // The service's playlist is shuffled only when it is a different object; when it is
            // the same instance it was already shuffled above, and a second shuffle would reorder
            // it again.
            if (action == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist == null) || (!audioServicePlaylist.isSameObject(playlist))))
                audioServicePlaylist.shuffle();
        }
        updateShuffleIcon(action);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored by enum name and read back with valueOf in loadShuffleMode, so a stored
                // name must still match a constant or valueOf throws IllegalArgumentException.
                ed.putString("PLAYLIST_MODE", action.name());
                ed.commit();
            }
        }
        // Only a non-empty message produces a toast.
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and the other modes the plain repeat drawable;
     * ONE_TRACK and ALL_TRACKS are tinted with primaryColor and OFF with iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode action) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView == null) return;
        final Resources myResources = getResources();
        int repeatColor;
        switch (action) {
            case OFF:
                repeatView.setImageDrawable(myResources.getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatColor = iconColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(myResources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatColor = primaryColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(myResources.getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatColor = primaryColor;
                break;
            default:
                repeatView.setImageDrawable(myResources.getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatColor = iconColor;
        }
        // This last setColorFilter decides the tint for every case, including ALL_TRACKS.
        repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service through its setter and to the activity's playlist, updates
     * the icon, stores the mode under "REPEAT_MODE" and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode action, String message) {
        if (audioService != null) audioService.setRepeatMode(action);
        if (playlist != null) playlist.repeatMode = action;
        updateRepeatIcon(action);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", action.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * OK and Cancel share one listener, which has to switch on the button; a back press skips that
     * listener and calls canceListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener canceListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(canceListener)
                .create();
        dialog.show();
    }

    /**
     * Sets the visibility of Play/Pause buttons.
     *
     * @param isPlaying <b>true</b> if the caller wants to hide the Play Button.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button replaces the play button only when the service is playing and its
        // playlist holds the same tracks as this one, so playback from another playlist leaves the
        // play button showing here.
        final boolean shouldAnimate = isPlaying && isPlayingPlaylist();
        // Looked up once and cached; unlike titleView and seekBar these two are not cleared in
        // onStop.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (shouldAnimate) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (shouldAnimate) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false while the cache service is not bound or the name is null or empty; otherwise
     * checks that a file exists at the path the cache service gives for the name. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean isFileCached(String name) {
        if (audioCacheService == null) return false;
        if (name == null || name.length() <= 0) return false;
        // The cache service decides the directory; only the file's existence is tested, not its
        // size or content.
        String path = audioCacheService.getFilePath(name);
        File file = new File(path);
        return file.exists();
    }

    /**
     * Checks to see whether the passed location has been previously discovered to be invalid.
     *
     * @param html The location to compare to the most recently discovered invalid one.
     * @return True if the passed location is not the same as the most recently discovered invalid
     * one, false otherwise.
     */
    private boolean isNewBadHtml(String html) {
        // A null location counts as not new, so it never starts a metadata fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow this app to modify system settings.
     *
     * @param requestCode The type of permission request to make.
     * @param trackIndex  The location of an audio track on which to operate.
     */
    private void requestWriteSettingsThenSave(final int requestCode, final int trackIndex) {
        // Stored first so that onActivityResult can continue the same save once the settings
        // screen closes.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        // Cancel and other buttons drop the pending request; OK opens the system screen where the
        // user allows this package to modify system settings, and REQUEST_WRITE_SETTINGS routes
        // the return to onActivityResult.
        final DialogInterface.OnClickListener buttonClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    // The package in the data uri must name this app so the settings screen opens
                    // on its own entry.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    Uri uri = Uri.parse("package:teldedor.radioafrique");
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    return;
                default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
            }
        };
        final String message = getString(R.string.write_settings_permission_request);
        // A back press or outside touch ends the flow the same way as Cancel.
        final DialogInterface.OnCancelListener canceListener = (dialog) -> {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        };
        showConfirmDialog(message, buttonClickListener, canceListener);
    }

    /**
     * Hands the given playlist to AudioService, keeping the service's current track
     * when the service already plays the same tracks.
     *
     * @param playlist the freshly loaded playlist
     */
    private void syncServicePlaylist(Playlist playlist) {
        // At the call sites in PlaylistManagerReceiver this.playlist has already been replaced by
        // the argument, so the isSameObject test compares the service's playlist with the new one.
        // With no service playlist the new one is simply handed over; with a different object
        // holding other tracks the service is left alone; with the same tracks in another object
        // the service's current track is looked up in the new playlist before the hand-over.
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepareComparison();
                    // The index matching below runs only when the service holds a separate
                    // Playlist object; a shared instance already has the right current index.
                    if (!servicePlaylist.isSameObject(this.playlist)) {
                        // The service plays some other playlist, so neither setPlaylist nor
                        // playerType is touched.
                        if (!servicePlaylist.isSamePlaylist(playlist)) return;
                        // Example: the service is at index 2, but its current item is the one now
                        // at index 5 of the new list; the item test fails, so indexOf and then
                        // indexOfUri find 5, and the new playlist's cursor is set to 5.
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // Index -1 or an item at that index that differs from the service's
                        // current item means the service's cursor cannot be trusted, so the
                        // current item itself is looked up.
                        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                trackIndex = playlist.indexOf(audioItem);
                                if (trackIndex == -1)
                                    trackIndex = playlist.indexOfUri(audioItem.uri);
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // A search that found nothing leaves the new playlist's own current index
                        // unchanged.
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    }
                    // Keep track of changes in the servicePlaylist State
                    playlist.playbackState = audioService.getPlaybackState();
                }
                // The new playlist now carries the service's playback state, which
                // saveListPosition writes under "playerState"; the service is then given the new
                // playlist together with the same player type value this class sets at every
                // hand-off.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single lazily created toast gets the new
     * text and is shown again.
     */
    private void showToast(String message) {
        // Reuse any existing Toast
        if ((message == null) || (message.length() <= 0)) return;
        // Created with empty text and filled below, so one object serves every message.
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A primary of -1 means take the text color of the toolbar theme; when no toolbar theme is
     * set, primaryColor keeps its earlier value, at first 0xDFFFFFFF. Because -1 is also the int
     * for opaque white, an explicit opaque white cannot be passed in. Called from onCreate with -1
     * and again from onToolbarSwatchReady.
     */
    private void applyThemeColors(int primary) {
        // -1 means: take the primary color from the toolbar theme
        if (primary == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = primary;
        }
        // shuffle
        this.iconColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        // Each control is tinted only if the current layout contains it, so a layout without music
        // controls passes through without error.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // title
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.primaryColor);
        }
        // current time text
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }
        // previous
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // next
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // shuffle
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        // repeat
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        // end time text
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG and reused by onPrepareDialog and by
     * onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, restored after layout in onPrepareDialog and saved in
     * the instance state.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content, filled by updateTrackInfoFields and carried
     * through the instance state so a recreated activity shows the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a fetch is under way, and onCreate
     * treats a restored value as a fetch that was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * True while the track info dialog is open; OK and cancel on that dialog clear it.
     */
    boolean showingTrackInfo;

    /**
     * The most recently discovered invalid 7.html location.
     */
    volatile String lastBadHtml;

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a track that is not
     * live, and telephony when a ringtone is asked for; each failure shows its own toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type, and reports back
     * with a RINGTONE_SET or ERROR broadcast. ringtoneType must be one of the three
     * RingtoneManager types because getSoundTypeName throws for any other.
     */
    private void saveTrackAs(final int trackIndex, final int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Notification and alarm sounds may be set without telephony; only a
                        // ringtone needs it, and hasTelephony also returns true when no
                        // TelephonyManager is available.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("teldedor.radioafrique.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("teldedor.radioafrique.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("teldedor.radioafrique.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        // Live streams cannot be saved, so the error names the kind of sound that
                        // was asked for.
                        String ringtoneTypeName = getSoundTypeName(ringtoneType);
                        String errorText = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getSoundTypeName(ringtoneType);
            String errorText = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(
            () -> {
                // blinkVisible starts false, so the first tick hides the time and the next shows
                // it. stopBlinking forces the view visible but leaves blinkVisible as it is, so a
                // later start may begin with either phase.
                if (this.currentTimeView != null) {
                    int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                    this.currentTimeView.setVisibility(vis);
                    blinkVisible = !blinkVisible;
                }
            }
    );

    /**
     * The view is found lazily and cached; it is not reset in onStop.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Moves the activity playlist's cursor, hands the playlist to the service with play-when-ready
     * off and starts it with the play action and the track index. It acts only when the adapter
     * yields an item for the index and a service reference exists.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) this.playlist.setCurrentIndex(index);
        // The item comes from the adapter, not from the playlist, so a missing adapter or an index
        // it does not know means nothing is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 0;
            // Play-when-ready is turned off before the play intent so that the start intent, not
            // the playlist hand-over, triggers playback.
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", index);
            startService(intent);
            // Re-acquire the title view so the title refreshes when the track changes
            titleView = null;
            // Not bound, for example after a disconnect: bind with the same intent, and
            // onServiceConnected refreshes the UI; when bound, refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event", the lowercased MODULE with a suffix.
     */
    private static String getAnalyticsEventName() {
        return (MODULE).toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String msg;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                msg = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msg = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                msg = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return msg;
    }

    /**
     * Records the status text received from the playback service and shows it as the track title.
     *
     * @param text the status text
     */
    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the text still reaches the
        // instance state.
        statusText = text;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Registers a seed playlist with the current modes and the same id as in onCreate as the
     * manager's current playlist, then asks the manager to expand the four resource arrays and
     * save the result. The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, which both
     * stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "teldedor.radioafrique.Audio35435.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio35435_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio35435/playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist p = expander.build();
        // The playlist is passed through this static setter, not inside the intent, so the manager
        // must read it from there.
        Audio35435_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID", R.array.Audio35435_track_files);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio35435_track_titles);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio35435_track_descriptions);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio35435_track_types);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Expansion also saves the result, which is why the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu does not exist yet, the animation is only remembered and started later by
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, otherwise gives
     * the existing adapter the current playlist, then scrolls to the saved position. A pending
     * auto-play is started only when the service is stopped, or paused on other tracks, so a
     * paused track from this list is not replaced.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        // The adapter is created on the first call only, so every later playlist change must go
        // through setPlaylist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio35435
            ));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }
        restoreListPosition();
        // Both a playlist and a service are needed; without the service the auto-play flags wait
        // for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean sameTracks = playlist.isSamePlaylist(audioServicePlaylist);
                // Example: autoPlayIndex 3 while the service is paused on the same tracks; the
                // test fails, nothing plays, and the index is still cleared below.
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrackAt(autoPlayIndex);
                }
                // Cleared whether or not playback started, so a request is tried once.
                autoPlayIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                // Same guard as above, for a request to play the first track.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean sameTracks = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * loadRepeatMode returns the stored mode, or OFF when nothing is stored, whenever getPrefs is
     * non-null, so the playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode action = loadRepeatMode();
        // The fallback order is the activity's playlist, then the service, then OFF.
        if (action == null) {
            if (this.playlist != null) {
                action = this.playlist.repeatMode;
            } else if (audioService != null) {
                action = audioService.getRepeatMode();
            } else {
                action = Playlist.RepeatMode.OFF;
            }
        }
        return action;
    }

    /**
     * Same scheme as getRepeatMode: stored mode or SEQUENTIAL from preferences, and the later
     * fallbacks only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode action = loadShuffleMode();
        if (action == null) {
            if (this.playlist != null) {
                action = this.playlist.shuffleMode;
            } else if (audioService != null) {
                action = audioService.getShuffleMode();
            } else {
                action = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return action;
    }

    /**
     * This file holds the shuffle and repeat modes; the list position lives in the separate file
     * that getPreferences opens for this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The default passed to getString is OFF's name, so a missing key yields OFF.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under "listIndex" by saveListPosition; with nothing saved it
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final String prefKeyIndex = "listIndex";
            // Row 0, the top of the list, is the default when no position was saved.
            int index = prefs.getInt(prefKeyIndex, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state and current
     * index. Called from onPause and before a refresh, so refreshAdapter can scroll back to the
     * same row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible or the list is empty, is stored as row 0.
            index = (index == RecyclerView.NO_POSITION) ? 0 : index;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    final String prefKeyIndex = "listIndex";
                    ed.putInt(prefKeyIndex, index);
                    // playbackState must not be null here, since name() is called on it directly.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when a service is present and its playlist holds the same tracks as this page's;
     * isSamePlaylist compares content, not identity. Most playback UI updates are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API level 23 there is no separate write-settings permission, so it counts as granted;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, a device without a
     * phone radio, hides the ringtone menu item and blocks saving a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Determines whether external storage is mounted.
     *
     * @return True if external storage is in the {@link Environment#MEDIA_MOUNTED} state, false otherwise.
     */
    private static boolean isStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu replays
     * it, and the value survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; set for expandable playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null while the menu does not exist or the refresh item was removed, which is what
     * startRefreshAnimation checks.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created in onCreate; CacheSyncTask and the click handlers read recyclerView without a null
     * check.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Starts the Refresh animation, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        // Expanding the item's action view starts the animation; without the item the request is
        // only remembered.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the Refresh animation if one is playing.
     */
    private void stopRefreshAnimation() {
        // The flag is cleared in every case so a later onCreateOptionsMenu does not restart an
        // animation that was stopped.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * May be built from resources, replaced by the manager's playlist in PlaylistManagerReceiver,
     * or replaced by the service's instance in onServiceConnected; it is null until one of these
     * happens.
     */
    private Playlist playlist;
    private AudioCacheOperations serviceHelper;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
     * and the next connection it keeps its earlier value.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects; paths that need it while it is null fall back to
     * sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Cached view lookups; titleView and seekBar are nulled in onStop and found again on the next
     * use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * With no service or another playlist playing, the seek bar is disabled and reset, the times
     * show 0:00, the title shows no_track and blinking stops. Otherwise the seek bar is enabled;
     * once the service is prepared its maximum is set to the duration, the position and times are
     * shown, polling starts if the track plays, and the seek listener is installed again.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is looked up again on each call, so this method also restores the field
            // after onStop.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                // Before the service is prepared there is no duration, so only the progress is
                // reset.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service title is fetched only when no title is shown or the placeholder
                    // is shown, so a status or error text from a broadcast is not overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int progress = audioService.getPosition();
                    // A position of -1 means the service does not know it, and the UI shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    String text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(text);
                    // Starts the once-a-second polling only while playing; progressRunnable stops
                    // itself once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, progressRate);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; only user drags act, and they seek the
                // service only when it plays this playlist, while the time label follows the thumb
                // in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause buttons follow the service's current playing flag.
                updatePlayButtons(audioService.isPlaying());
            }
        }

    }

    /**
     * Polls the service position every progressRate milliseconds and reschedules itself only while
     * the service is playing; a missing service or seek bar ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // After onStop seekBar is null, so a post still in the queue ends here instead of
            // touching old views.
            if (audioService == null) return;
            if (seekBar == null) return;
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                String text = TimeFormatter.format(progress);
                setCurrentTimeText(text);
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }
            // Rescheduling only while playing lets the loop end on its own after pause or stop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, progressRate);
            }
        }
    };

    /**
     * On connect: keep the service, refresh the UI, blink if paused on this playlist, then
     * reconcile playlists. An empty service playlist receives this one without starting playback;
     * the same tracks make this activity adopt the service's instance; another playlist is left
     * playing untouched. Pending auto-play then starts, and the mode icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; its get() may give null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track of this playlist makes the current time blink as soon as the activity
            // is bound.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) progressBlinker.start();
                }
            }
            // Reconciliation needs both a playlist and the service; a playlist that arrives later
            // is handled by PlaylistManagerReceiver instead.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is replaced by this one, with play-when-ready off so
                // nothing starts by itself.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's instance of the same playlist.
                    playlist = servicePlaylist;
                    // After adopting the service's instance, changes made through the list, such
                    // as cursor moves and modes, affect the playlist the service plays.
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                    // Make sure the adapter points to the playlist we are actually using.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Unlike refreshAdapter, this path starts the requested track without checking
                // whether the service is already playing.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are refreshed here because the service may now supply modes that were not
            // available before.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to the file "audio_cache.dat" and then merges the
     * entries from "Audio35435_cache.dat" into it and deletes that file; switchFile runs first, so
     * the merge happens while the preferred file is active.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service reference is not cleared on disconnect or onStop, only cacheBound
            // is.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            final String preferredFileName = "audio_cache.dat";
            audioCacheService.switchFile(preferredFileName);
            final String incorrectFileName = "Audio35435_cache.dat";
            audioCacheService.mergeAndDelete(incorrectFileName);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Disconnect clears the bound flag and the helper reference.
            cacheBound = false;
            serviceHelper = null;
        }
    };

    /**
     * Registers the current playlist with the manager, then asks it to write the file; completion
     * comes back as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("teldedor.radioafrique.Audio35435.PlaylistManager.action.SAVE", null, this, Audio35435_PlaylistManager.class);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // As with expansion, the playlist travels through this static setter rather than in the
        // intent.
        Audio35435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been found; otherwise it stops the blinking and forces
     * the time visible, so a stop or a new track never leaves it hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the tapped row; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        // Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(MODULE, "Play", "Audio35435");
    }

    /**
     * viewId is the row's track index. The track info entry appears only when the row has an item;
     * the ringtone entry needs telephony as well as its switch; AudioListAdapter.addTrackActions
     * adds the playback and cache entries for the same index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int viewId) {
        // The track index doubles as the item id. The group ids 1 to 4, 6 and 11 to 19 select the
        // actions in onContextItemSelected.
        if ((this.playlist != null) && this.playlist.isValidIndex(viewId)) {
            AudioItem item = this.playlist.getItem(viewId);
            if (item != null) {
                String trackTitle = item.title;
                menu.setHeaderTitle(trackTitle);
                menu.add(6, viewId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add menu items only for supported features
            if (this.ringtoneEnabled && hasTelephony()) {
                // Devices without a phone radio never show this entry, which matches the check in
                // saveTrackAs.
                menu.add(1, viewId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, viewId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, viewId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareContextEnabled) {
                menu.add(4, viewId, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The adapter decides which playback and cache entries fit the track's current state.
            AudioListAdapter.addTrackActions(menu, viewId, this.playlist, audioService, audioCacheService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio35435_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return MODULE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The settings screen's result code is not used; the decision is made by asking
     * canWriteSettings again. If writing is now allowed and a save is pending, the flow moves on
     * to the storage permission step with the stored type and track.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Only the write-settings request is handled here; every result is still passed to the
        // base class below.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both stored values must be set, since a cancel along the way resets them to -1.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    requestStoragePermissionThenSave(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each control first checks that the service or the playlist it needs exists, and otherwise
     * does nothing or shows an error toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist, even when the service was playing another
            // list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", index);
                    intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(MODULE, "Play", "Audio35435");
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
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the list's cursor moves and the rows are redrawn, with no
                // playback.
                if (isPlayingPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    // Moves the highlighted track without starting it.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    // Advances as a manual step, so the playlist's rules for a user skip apply,
                    // not those for the end of a track.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes; any value other than SEQUENTIAL turns
                // shuffle off.
                Playlist.ShuffleMode action = getShuffleMode();
                if (action == Playlist.ShuffleMode.SEQUENTIAL) {
                    action = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(action, message);
                } else {
                    action = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(action, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each
                // step.
                Playlist.RepeatMode action = getRepeatMode();
                switch (action) {
                    case OFF:
                        action = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(action, message);
                        break;
                    case ONE_TRACK:
                        action = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(action, message);
                        break;
                    case ALL_TRACKS:
                        action = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(action, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id the action, as set by
     * onCreateTrackContextMenu and AudioListAdapter.addTrackActions; handled groups return true
     * and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the index of the track the context menu was opened for.
        final int NO_TRACK = -1;
        // The item id carries the track index and the group id selects the action.
        // onCreateTrackContextMenu adds its items this way.
        final int trackIndex = item.getItemId();
        // An item without a track index belongs to another menu and goes to the base class.
        if (trackIndex == NO_TRACK) return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Example for groups 1 to 3 on API level 23 or later without write-settings access:
            // group 2 calls requestWriteSettingsThenSave(2, i), the settings screen returns to
            // onActivityResult, which calls requestStoragePermissionThenSave(2, i); that saves at
            // once or waits for onRequestPermissionsResult(2), which calls saveTrackAs(i,
            // TYPE_NOTIFICATION).
            case 1:
                if (this.ringtoneEnabled) {
                    // Write access to system settings is checked first; storage permission comes
                    // second in both paths.
                    if (canWriteSettings())
                        requestStoragePermissionThenSave(PERMISSION_TO_SAVE_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsThenSave(PERMISSION_TO_SAVE_RINGTONE, trackIndex);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionThenSave(PERMISSION_TO_SAVE_NOTIFICATION_SOUND, trackIndex);
                    else
                        requestWriteSettingsThenSave(PERMISSION_TO_SAVE_NOTIFICATION_SOUND, trackIndex);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionThenSave(PERMISSION_TO_SAVE_ALARM_SOUND, trackIndex);
                    else
                        requestWriteSettingsThenSave(PERMISSION_TO_SAVE_ALARM_SOUND, trackIndex);
                }
                break;
            case 4:
                // Shares the track's now-playing text as plain text; a missing playlist or item
                // shows a toast and no chooser.
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackText = buildNowPlayingText(audioItem);
                            // Empty track text falls back to the app name from stationIndex.
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The send intent is started only when one was built.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Show the track info; the progress dialog starts fetching the metadata.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // onPrepareDialog reads pendingItem to choose how to fetch the metadata,
                        // so it must be set before showDialog.
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:
                // Download the track, then play it
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    // Only remote, non-live tracks can be downloaded; other tracks leave this
                    // group without action.
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLive()) {
                        // Two distinct ids from IdGenerator are used as request codes so the play
                        // PendingIntent and the reload PendingIntent do not match each other or an
                        // earlier one.
                        int downloadPendingIntentId = IdGenerator.next();
                        final Playlist appPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("teldedor.radioafrique.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                        if (appPlaylist != null) {
                            intent.putExtra("teldedor.radioafrique.extra.PLAYLIST_ID", appPlaylist.id);
                        }
                        // The play intent carries what AudioService needs to find and reload this
                        // playlist once the download completes: the playlist id, the manager's
                        // prefix and a PendingIntent that loads the saved file.
                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio35435_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("teldedor.radioafrique.extra.TITLE", trackTitle);
                        }
                        // The reload intent reads PLAYLIST_FILENAME, the same file onStop and
                        // savePlaylist write.
                        Intent loadIntent = Audio35435_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // AudioCacheService fires this PendingIntent to play the track when the
                        // download has finished.
                        PendingIntent pendingIntent = PendingIntent.getService(this, downloadPendingIntentId, intent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service the request goes as an intent that
                            // starts AudioCacheService; otherwise it is passed straight to the
                            // bound service.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(MODULE, "Play", "Audio35435");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads the track again without auto-play, by intent or through the bound service.
            case 12: {
                // Download the track again
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLive()) {
                        // The intent route sets AUTOPLAY false to match the direct call below.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("teldedor.radioafrique.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent route for it.
            case 13: {
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track, with the same analytics as a tap on the row.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(MODULE, "Play", "Audio35435");
                break;
            // Pause and stop act only when the service plays this playlist and this row is its
            // current track; any other row does nothing.
            case 16:
                if ((audioService != null) && (this.playlist != null)) {
                    boolean playlistsMatch = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistsMatch && this.playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (this.playlist != null)) {
                    boolean playlistsMatch = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistsMatch && this.playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track the service seeks to 0 and any cached progress is reset; for
            // another track only the cached progress is reset, and only when the cache service is
            // bound.
            case 18:
                // Seek back to the beginning of the track.
                if ((audioService != null) && (this.playlist != null)) {
                    boolean refresh = false;
                    boolean playlistsMatch = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistsMatch && this.playlist.isCurrentIndex(trackIndex)) {
                        // This item is currently playing.
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    // The rows are redrawn only when something was reset.
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file by direct call when the cache service is bound, otherwise by
            // a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("teldedor.radioafrique.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("teldedor.radioafrique.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group ends here and reports the item as consumed.
        return true;
    }

    /**
     * The music controls stub is inflated before the buttons are looked up, because the buttons
     * live in its layout. Then the list is set up, saved state restored and the auto-play extra
     * read, and the playlist is loaded, expanded or built depending on whether the manager is busy
     * and whether the resources need expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio35435_activity_title);
        // Inflate the optional music controls if the resource is present.
        ViewStub viewStub = findViewById(R.id.music_controls);
        // Layouts without the stub skip the controls, and each button lookup below tolerates null.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id that the inflated layout declares for itself.
            viewStub.setInflatedId(View.NO_ID);
            View content = viewStub.inflate();
            if (content == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // The recycler is required; later code calls it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only an unset index (-1) is replaced by the app id.
        if (this.stationIndex == -1) this.stationIndex = AppInfo.getAppId(this);
        // Restore state saved across recreation, e.g. while track info is being fetched.
        boolean isGettingTrackInfo = false;
        // Restores the dialog, title and refresh flags saved in onSaveInstanceState under the
        // BUNDLE_ keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_DIALOG_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7HTML);
            // Restore data to be displayed in the dialog.
            this.pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A restored pending item means the metadata fetch was running when the activity was
            // recreated.
            isGettingTrackInfo = this.pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACKINFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(BUNDLE_TRACK_STATUS_TEXT);
            // The saved title is shown at once, before the service binds and refreshes it.
            if (this.statusText != null) setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            this.expandablePlaylist = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE_PLAYLIST);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Requested auto-play track; -1 when the extra is absent.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is idle this activity starts the work; when it is busy the activity
        // waits for its broadcast instead.
        if (Audio35435_PlaylistManager.isLoading(this) == false) {
            this.expandablePlaylist = Playlist.isExpandable(this, R.array.Audio35435_track_types, R.array.Audio35435_track_files);
            // An expandable playlist always comes from the manager and keeps the refresh menu
            // item.
            if (this.expandablePlaylist) {
                this.needRefreshAction = true;
                // 0 while track info is shown or being fetched after recreation; otherwise 24 h ×
                // 3600 s × 1000 ms = 86,400,000 ms.
                long timeout = showingTrackInfo || isGettingTrackInfo
                        ? 0
                        : 24 * 3600 * 1000;
                loadPlaylist(timeout);
            } else {
                // A non-expandable playlist is built here from the four resource arrays with the
                // stored modes, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio35435/playlist_12";
                expander = expander.withResources(
                        this,
                        R.array.Audio35435_track_files,
                        R.array.Audio35435_track_titles,
                        R.array.Audio35435_track_descriptions,
                        R.array.Audio35435_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // The playlist exists from here on, so refreshAdapter can fill the list at once;
                // auto-play still waits for the service.
                this.playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The expandable flag is recomputed on a fresh start only; after recreation the
            // restored value is kept.
            if (savedInstanceState == null) {
                this.expandablePlaylist = Playlist.isExpandable(this, R.array.Audio35435_track_types, R.array.Audio35435_track_files);
                this.needRefreshAction = this.expandablePlaylist;
            }
            // If an expansion is in progress, show the refresh animation.
            if (Audio35435_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        // Use the application volume knob to control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once per creation.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // Toolbar theme colors are applied until onToolbarSwatchReady supplies a primary color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; the framework caches them until removeDialog, and
     * onPrepareDialog fills them on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Inflated anew each time the dialog is built and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a closed dialog is not shown again
                // after recreation.
                Dialog.OnClickListener onOkClickListener = (dialog1, which) -> showingTrackInfo = false;
                Dialog.OnCancelListener dialogOnCancelListener = (dialog1) -> showingTrackInfo = false;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onOkClickListener)
                        .setOnCancelListener(dialogOnCancelListener)
                        .create();
                break;
            // An indeterminate spinner shown while the metadata is fetched; showTrackInfo removes
            // it.
            case PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the spinner cancels the fetch with interruption allowed and removes
                // the dialog so it is built anew next time; with no running fetch it does nothing.
                dialog.setOnCancelListener(
                        (dialog1) -> {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(PROGRESS_DIALOG);
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is forced onto the action bar with its icon when sharing is enabled,
     * otherwise removed; the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The same settings are applied twice inside this branch; the effect is that of applying
        // them once.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Storing the refresh item lets the animation calls find it; removing it also clears the
        // field.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays an animation that was requested before the menu existed.
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels a running metadata fetch and clears the references it would use; onSaveInstanceState
     * has already stored pendingItem on a configuration change.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The service reference is dropped here, not in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each case sets consumed; unconsumed items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // The shuffle items leave consumed false, so the base handler also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            // Repeat changes from the menu need a playlist; with none the item falls through to
            // the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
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
            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshAdapter scrolls back to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(MODULE, "Refresh", "Audio35435");
                // A second event without a label is logged for the same refresh.
                Analytics.logEvent(MODULE, "Refresh", null);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // Share text comes from the service when it is prepared, even if it is playing another
            // playlist; otherwise from this playlist's current item; and finally from the app
            // name.
            case R.id.share:
                String trackText = "";
                // A prepared service supplies the title unless it is the no_track placeholder.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    // Append the location when the current track may be shared
                    AudioItem currentItem = audioService.getCurrentItem();
                    // As in buildNowPlayingText, only a remote track's location is appended.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0) trackText += " ";
                        trackText += currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // A current index of -1 skips this, leaving the app-name fallback.
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    trackText = buildNowPlayingText(currentItem);
                }
                if (trackText.length() == 0) {
                    // Fall back to the app name when there is no track text.
                    trackText = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so it is current when the activity stops or is
     * destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Also stores the playback state and the current track.
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * Runs on every showDialog. For track info the title falls back to track_has_no_title and each
     * optional section hides its heading, divider and text together when empty. For the progress
     * dialog it starts the metadata fetch suited to pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // The fields are filled only while the dialog is meant to be shown and its view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                String text = trackInfoTitle;
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (text == null || text.length() <= 0)
                        text = getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each section shows or hides its three views together, so a heading never appears
                // without its text.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                // This section carries the listener and bitrate block built by
                // updateTrackInfoFields.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once laid out
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout; scrolling earlier would
                            // be clipped to content that is not yet measured.
                            scrollView.post(() -> scrollView.scrollTo(0, trackInfoScrollY));
                        }
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // The item is copied to a final local for the callbacks; each fetch ends in
            // showTrackInfo, which clears infoTask and pendingItem.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams read their metadata from their own location with MediaResolver,
                // unless that location matches lastBadHtml, which shows the dialog with no extra
                // info at once.
                if (audioItem.type.isLive()) {
                    // Live streams get their extra metadata from the 7.html page,
                    // unless that location was already found to be invalid.
                    if (isNewBadHtml(audioItem.uri)) {
                        // Reassigned with the same item the field already holds, keeping it for
                        // onSaveInstanceState.
                        this.pendingItem = audioItem;
                        TrackInfoCallback mediaResolverListener = (trackInfo) -> showTrackInfo(audioItem, trackInfo);
                        MediaResolver resolver = new MediaResolver(mediaResolverListener);
                        infoTask = resolver;
                        resolver.execute(audioItem.uri);
                        return;
                    }
                    // The same location as the last invalid one: skip the fetch.
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                // Non-live tracks use either the asset task or the stream task below.
                this.pendingItem = audioItem;
                TrackInfoCallback trackInfoTaskListener = (trackInfo) -> showTrackInfo(audioItem, trackInfo);
                // Check for local asset mode.
                if (audioItem.isAsset()) {
                    // Assets are read through a file descriptor from the app's assets; for example
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty
                    // folder opens "a.mp3".
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoTaskListener);
                    infoTask = assetTask;
                    try {
                        // The asset path is relative to the playlist's folder, if it has one.
                        String location = audioItem.uri;
                        String relativePath = location;
                        if (playlist.folder != null && !"".equals(playlist.folder)) {
                            relativePath = playlist.folder + "/" + location;
                        }
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, which leads to the catch below.
                        AssetFileDescriptor descriptor = getAssets().openFd(relativePath);
                        assetTask.execute(descriptor);
                        return;
                    } catch (IOException ex) {
                        // A failed open still closes the spinner and shows the dialog with no
                        // extra info.
                        ex.printStackTrace();
                        // Cleared here because no task was started.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(() -> showTrackInfo(audioItem, TrackInfo.empty()));
                        }
                        return;
                    }
                }
                // Any other track is read from its location by StreamTrackInfoTask.
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(trackInfoTaskListener);
                infoTask = streamTask;
                String location = audioItem.uri;
                streamTask.execute(location);
            } else {
                // Without an item there is nothing to fetch; the removal is posted so it happens
                // after the dialog has been shown by showDialog.
                if (handler != null) {
                    handler.post(() -> removeDialog(PROGRESS_DIALOG));
                }
                // The failure is logged with its own label.
                Analytics.logEvent(MODULE, "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the current mode in each sub menu so the radio items match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuParentItem;
        MenuItem item;
        SubMenu subMenu;
        // Check the current shuffle and repeat modes in their sub menus.
        {
            int resultId;
            subMenuParentItem = menu.findItem(R.id.shuffle_mode);
            if (subMenuParentItem != null) {
                subMenu = subMenuParentItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // SEQUENTIAL checks the off item; any other mode checks the on item.
                    switch (shuffleMode) {
                        case SEQUENTIAL:
                            resultId = R.id.shuffle_mode_off;
                            break;
                        default:
                            resultId = R.id.shuffle_mode_on;
                            break;
                    }
                    item = subMenu.findItem(resultId);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        {
            // OFF, and any mode not listed, leaves the off item checked.
            int resultId = R.id.repeat_mode_off;
            subMenuParentItem = menu.findItem(R.id.repeat_mode);
            if (subMenuParentItem != null) {
                subMenu = subMenuParentItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case ONE_TRACK:
                            resultId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            resultId = R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }
                    item = subMenu.findItem(resultId);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Empty result arrays mean the request was cancelled. The track index comes from
     * permissionTrackIndex, because the request itself carries only the code, and the pending
     * request is cleared after every result, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_TO_SAVE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denial leaves the track unsaved without a message.
                    saveTrackAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_TO_SAVE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_TO_SAVE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after each result, so a later request starts from -1.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only expandable playlists act on restart: EXPANDED makes the manager expand again, SAVED
     * reloads the file if it is at most 86,400,000 ms (24 h) old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.expandablePlaylist) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio35435_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 h × 3600 s × 1000 ms = 86,400,000 ms.
                final long maxAge = 24 * 3600 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate restores under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending; its presence tells onCreate to load the playlist
        // with a timeout of 0.
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_DIALOG_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt(BUNDLE_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // These strings are saved even when no dialog is open.
        outState.putString(BUNDLE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(BUNDLE_EXPANDABLE_PLAYLIST, this.expandablePlaylist);
        outState.putString(BUNDLE_TRACK_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the player service unless bound or already requested and the cache service unless
     * bound, registers the three local receivers, then refreshes the playback UI from whatever
     * service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        // playerType is read from the podcast preferences on each start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested keeps a bind that is still pending from being repeated; onStop clears it
        // together with serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            String action = "teldedor.radioafrique.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound through the application context intent, and onStop unbinds it
        // with the same connection.
        if (!cacheBound)
            bindService(new Intent("teldedor.radioafrique.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.SetRingtoneService.RINGTONE_SET");
            filter.addAction("teldedor.radioafrique.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connections complete, with the audioService reference kept from the last
        // visible period, if any.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers, drops cached views and stops the refresh
     * animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Non-expandable playlists are rebuilt from resources and are not saved.
        if ((this.expandablePlaylist) && !Audio35435_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }
        // bindRequested is reset only when the bind had completed.
        if (serviceBound) {
            this.unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Force re-acquire GUI elements
        titleView = null;
        // Nulling these forces a new lookup after the next start, and ends progressRunnable at its
        // null check.
        seekBar = null;
        // Collapses the refresh item and clears the remembered request.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means no swatch, so the background is kept; primary is passed on unchanged,
     * and -1 there means the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int primary) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(primary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Instance state keys shared by onSaveInstanceState and onCreate; each must match on both
     * sides.
     */
    private static final String BUNDLE_DIALOG_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String BUNDLE_TRACK_STATUS_TEXT = "StatusText";

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED updates
     * buttons, times, blinking and title for each playback state and then redraws the rows; the
     * other actions update position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A player working on another page's playlist must not change this page's controls.
            if (!isPlayingPlaylist()) return;
            if ("teldedor.radioafrique.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("teldedor.radioafrique.extra.STATE");
                intent.getIntExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws for null or an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes everything, which also restarts progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayButtons(false);
                        // Blink the time to indicate the paused state
                        if (progressBlinker != null) progressBlinker.start();
                        break;
                    // Stopped resets the clocks and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        // Set the clocks back to zero
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn for every state so their indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("teldedor.radioafrique.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates before the seek bar has been found are dropped.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("teldedor.radioafrique.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder; a stopped service blanks the title
                // instead, unless the placeholder is already showing, which matches the Stopped
                // branch.
                String nowPlaying = intent.getStringExtra("teldedor.radioafrique.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("teldedor.radioafrique.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("teldedor.radioafrique.broadcast.ERROR".equals(action)) {
                // The error text replaces the title until the next title update.
                String errorMsg = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with the user's current modes, reconcile it
     * with the service, rebuild the list and icons, and hand it to the service when that service
     * had no playlist or the same tracks. NOT_LOADED starts an expansion; ERROR with
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it is not playing another one.
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep the user's repeat / shuffle modes for the freshly loaded playlist.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Read from the manager's static slot, the same one expandPlaylist and
                // savePlaylist fill.
                Playlist servicePlaylist = Audio35435_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    // Replaces the activity's playlist before syncServicePlaylist, which therefore
                    // compares the service's playlist with this new one.
                    playlist = servicePlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Runs before refreshAdapter so auto-play in refreshAdapter sees the service's
                    // reconciled playlist.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back to the file right away.
                    savePlaylist();
                    // updateService was computed before the playlist was replaced, so it compares
                    // the service with the previous playlist.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    // A paused track of this playlist makes the time blink again after the reload.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) progressBlinker.start();
                        }
                    }
                }
            } else if ("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so the resources are expanded instead.
                expandPlaylist();
            } else if ("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, but without saving, since expansion already saves, and
                // without the UI refresh.
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audio35435_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Stops the animation even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant or valueOf throws; a
                // missing extra is ignored.
                String statusName = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radioafrique.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("teldedor.radioafrique.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * A raw AsyncTask that walks the playlist on a background thread and aligns each track's cache
     * entry with the files on disk and with the service's current track, returning a Boolean
     * telling whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it straight away.
         */
        Audio35435 activity;

        /**
         * Brings the cache states of the playlist's tracks in line with the cached files
         * and the playback service.
         *
         * @return whether any cache state changed
         */
        @Override
        protected Object doInBackground(Object[] ignore) {
            // Becomes true whenever an entry's state changes, so onPostExecute can redraw the
            // rows.
            boolean notifyDataSetChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With offline caching disabled, isFileCached is skipped and every complete entry
                // counts as not downloaded.
                boolean offlineAllowed = CachePolicy.isCacheEnabled();
                boolean autoDownloadAllowed = CachePolicy.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays other tracks, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem serviceItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemsCount = activity.playlist.size();
                    for (int i = 0; i < itemsCount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isServiceTrack = item.isSameItem(serviceItem);
                            // Tracks without a cache entry skip the file checks but may still get
                            // the service state below.
                            if (activity.audioCacheService.hasEntry(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);
                                // Example: an entry marked complete whose file is missing, or with
                                // offline caching off, is marked incomplete.
                                if (cacheItem.complete) {
                                    boolean downloaded = offlineAllowed && activity.isFileCached(cacheItem.fileName);
                                    if (!downloaded) {
                                        activity.audioCacheService.setComplete(location, false);
                                        notifyDataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download with its file present becomes complete;
                                    // without it the entry goes back to NONE. Either way the rows
                                    // are redrawn.
                                    boolean cached = offlineAllowed && activity.isFileCached(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setComplete(location, true);
                                    } else {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    notifyDataSetChanged = true;
                                }
                                // The state is read from the CacheItem fetched above, after the
                                // updates just made.
                                CacheItem.CacheState itemCacheState = cacheItem.state;
                                // Queued tracks start downloading only when auto-download is
                                // allowed and the track is remote and not live.
                                if (autoDownloadAllowed && (itemCacheState == CacheItem.CacheState.QUEUED)) {
                                    // Start the queued download if this track is cacheable and not live.
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((itemCacheState == CacheItem.CacheState.PLAYING) || (itemCacheState == CacheItem.CacheState.STREAMING)) {
                                    // The cache says the item is playing, but the service is not playing it.
                                    if (!serviceHasPlaylist || !isServiceTrack) {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                        notifyDataSetChanged = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, whether or not it has a cache entry.
                            if (serviceHasPlaylist && isServiceTrack) {
                                AudioService service = activity.audioService;
                                // isStreaming chooses between the two playing states.
                                if (service.isPlaying()) {
                                    if (service.isStreaming())
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.PLAYING);
                                    notifyDataSetChanged = true;
                                } else if (service.isPaused()) {
                                    // A stopped service leaves the entry's state as it is.
                                    activity.audioCacheService.setStatus(location, CacheItem.CacheState.PAUSED);
                                    notifyDataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No AudioService: only check the cached files.
                    int length = activity.playlist.size();
                    // Without a service only the file checks run, so playing states are left
                    // unchanged.
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (activity.audioCacheService.hasEntry(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);
                                if (cacheItem.complete) {
                                    boolean downloaded = offlineAllowed && activity.isFileCached(cacheItem.fileName);
                                    if (!downloaded) {
                                        activity.audioCacheService.setComplete(location, false);
                                        notifyDataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = offlineAllowed && activity.isFileCached(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setComplete(location, true);
                                    } else {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    notifyDataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return notifyDataSetChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the task was not cancelled and
         * some entry changed.
         */
        @Override
        protected void onPostExecute(Object returnValue) {
            Boolean notifyDataSetChanged = (Boolean) returnValue;
            // Unboxing a null result would throw, so doInBackground must always return a Boolean,
            // as it does.
            if (!isCancelled() && notifyDataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
